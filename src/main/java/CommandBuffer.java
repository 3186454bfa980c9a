/**
 * Keeps a list of up to 256 rectangular regions, each tagged with an integer code, and maps a
 * point to the code of the region that contains it. addRegion skips a region whose position, size
 * and code all match one already stored. clear empties the list for reuse.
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
    public final void addRegion(int xMin, int yMin, int width, int height, int rCode) {
        int i;
        boolean existsAlready = false;
        for (i=0; i<regionCount; i++) {
            if (regions[i]!=null && regions[i].x==xMin && regions[i].y==yMin && regions[i].width==width && regions[i].height==height && regions[i].code==rCode) {
                existsAlready = true;
                break;
            }
        }
        if (!existsAlready) {
            regions[regionCount]=new Counters(this);
            regions[regionCount].x=xMin;
            regions[regionCount].y=yMin;
            regions[regionCount].width=width;
            regions[regionCount].height=height;
            regions[regionCount].code=rCode;
            regionCount++;
        }
    }
    /**
     * Edges count as inside, so a region with x=10 and width=20 matches any x from 10 through 30.
     * Regions are tested in the order they were added, so an earlier overlapping region wins. The
     * method returns -100 when no region contains the point.
     */
    public final int hitTest(int x, int y) {
        for (int i=0; i<regionCount; i++) {
            if (regions[i].x<=x && regions[i].x+regions[i].width>=x &&
                regions[i].y<=y && regions[i].y+regions[i].height>=y)
            return regions[i].code;
        }
        return -100;
    }
    private int regionCount;
    private Counters[] regions = new Counters[256];
}
