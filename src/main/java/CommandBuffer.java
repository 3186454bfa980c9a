/**
 * Holds up to 256 rectangular hit regions, each with a return code.
 */
public final class CommandBuffer {
    
    CommandBuffer() {
        for (int i=0; i<256; i++) regions[i]=null;
        regionCount=0;
    }
    public final void clear() {
        for (int i=0; i<256; i++) regions[i]=null;
        regionCount=0;
    }
    /**
     * Exact duplicates are skipped. A 257th distinct region overflows the array.
     */
    public final void addRegion(int xMin, int yMin, int width, int height, int rCode) {
        int i;
        boolean existsAlready = false;
        for (i=0; i<regionCount; i++) {
            if (regions[i]!=null && regions[i].first==xMin && regions[i].second==yMin && regions[i].third==width && regions[i].fourth==height && regions[i].fifth==rCode) {
                existsAlready = true;
                break;
            }
        }
        if (!existsAlready) {
            regions[regionCount]=new Counters(this);
            regions[regionCount].first=xMin;
            regions[regionCount].second=yMin;
            regions[regionCount].third=width;
            regions[regionCount].fourth=height;
            regions[regionCount].fifth=rCode;
            regionCount++;
        }
    }
    /**
     * Edges are inclusive, so a region covers width+1 columns. The first region added wins, and
     * -100 means no hit.
     */
    public final int hitTest(int x, int y) {
        for (int i=0; i<regionCount; i++) {
            if (regions[i].first<=x && regions[i].first+regions[i].third>=x &&
                regions[i].second<=y && regions[i].second+regions[i].fourth>=y)
            return regions[i].fifth;
        }
        return -100;
    }
    private int regionCount;
    private Counters[] regions = new Counters[256];
}
