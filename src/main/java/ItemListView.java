/*
 * Draws one row of a shop-item grid as a vertical list of button cells, registering each cell as a
 * touch zone and marking items with frames from a soft-key sheet. drawRows first works out how
 * many cells fit, so a call with a null Graphics only updates visibleCount. Labels too wide for
 * their cell are cut short with "...", except for the selected entry, which scrolls back and forth
 * using textScroll, scrollStep and scrollTicks; resetScroll puts that scrolling back at its start.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemListView {
    protected GameScreen canvas;

    protected int[] titleIds;

    public ShopItem[][] grid;

    protected int rowIndex;

    protected int selectedIndex;

    protected int scrollOffset;

    protected int visibleCount;

    private int textScroll;

    private int scrollTicks;

    private int scrollStep;

    protected Image barImage;

    protected Image trackImage;

    protected int softKeyHeight;

    protected int leftPressTicks;

    protected int rightPressTicks;

    protected int upPressTicks;

    protected int downPressTicks;

    protected CommandBuffer zones;

    protected int trackTop;

    protected int trackLength;

    public final static int getTitleId(int code) {
        switch (code) {
        case 1:
            return 37;
        case 2:
            return 44;
        case 3:
            return 47;
        case 4:
            return 51;
        }
        // Any code outside 1 to 4 gives title id 0.
        return 0;
    } // end method getTitleId

    /**
     * Starts the selected label at its left edge, moving left by 2 pixels per step once the
     * 50-tick pause counted in drawRows has passed.
     */
    protected final void resetScroll() {
        textScroll = 0;
        scrollStep = 2;
        scrollTicks = 0;
    } // end method resetScroll

    protected final void drawRows(Graphics g, int x, int y, int w, int h) {
        // The button sheet is read as two columns of three stacked frames, so one cell is a third
        // of the image height; frame 2 is drawn for the selected entry and frame 0 for the rest.
        int btnW = canvas.buttonImage.getWidth() >> 1;
        int cellH = canvas.buttonImage.getHeight() / 3;
        // The unused height is split above and below to centre the list, e.g. h=100 and cellH=30
        // give 3 cells starting 5 pixels below y; the count is then capped at the row's length.
        visibleCount = h / cellH;
        int startY = y + ((h - visibleCount * cellH) >> 1);
        if (visibleCount > grid[rowIndex].length)
            visibleCount = grid[rowIndex].length;
        if (g == null)
            return;
        g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
        boolean isShop = this instanceof ShopScreen;
        int maxCopies = 0;
        // The highest set unlock flag decides how many entries row 3 shows (1 to 3), regardless of
        // visibleCount.
        if (canvas.unlockedFlags[2])
            maxCopies = 3;
        else if (canvas.unlockedFlags[1])
            maxCopies = 2;
        else if (canvas.unlockedFlags[0])
            maxCopies = 1;
        // row 3 only shows as many entries as have been unlocked
        for (int i = 0; i < (rowIndex == 3 ? maxCopies : visibleCount); i++) {
            int idx = scrollOffset + i;
            int cellY = startY + i * cellH;
            GameScreen.drawRepeatRow(g, canvas.buttonImage, x, cellY, w,
                    (idx == selectedIndex) ? 2 : 0, 3);
            // Each drawn cell becomes a touch region whose value is the item's index in the row,
            // not its screen position.
            zones.addRegion(x, cellY, w, cellH, idx);
            if (isShop && canvas.mapScreen.containsItem(grid[rowIndex][idx], rowIndex)) {
                int arrowW = canvas.softKeyImage.getWidth() >> 1;
                int arrowH = canvas.softKeyImage.getHeight() / 5;
                g.setClip(x + 4, cellY + 4, arrowW, arrowH);
                // The soft-key sheet holds five frames stacked vertically; shifting up by two frame
                // heights shows the third frame through the clip, and the new-item marker below
                // shows the second.
                g.drawImage(canvas.softKeyImage, x + 4, cellY + 4 - (arrowH << 1), 20);
            }
            if (isShop && grid[rowIndex][idx].selected
                    && !grid[rowIndex][idx].owned) {
                int arrowW = canvas.softKeyImage.getWidth() >> 1;
                int arrowH = canvas.softKeyImage.getHeight() / 5;
                g.setClip(x + 4, cellY + 4, arrowW, arrowH);
                g.drawImage(canvas.softKeyImage, x + 4, cellY + 4 - arrowH, 20);
            }
            int textY = cellY
                    + ((canvas.buttonImage.getHeight() / 3 - canvas.smallLineHeight) >> 1);
            String label = canvas
                    .str(grid[rowIndex][idx].itemId);
            int textW = canvas.textWidth(label, 0, false);
            int clipped = 0;
            int textClipW;
            // Outside the shop, items of kind 2, 3, 9 and 14 get a stock counter on the right, so
            // the label space shrinks by the width of "999" plus 3 pixels.
            if (isShop || (grid[rowIndex][idx].kind != 3
                    && grid[rowIndex][idx].kind != 14
                    && grid[rowIndex][idx].kind != 2
                    && grid[rowIndex][idx].kind != 9)) {
                textClipW = w - btnW - (btnW / 5);
            } else {
                textClipW = w - btnW - (btnW / 5) - canvas.textWidth("999", 0, false) - 3;
                int statVal = 0;
                switch (grid[rowIndex][idx].kind) {
                case 3:
                    statVal = canvas.ballSupply;
                    break;
                case 9:
                    statVal = canvas.waterSupply;
                    break;
                case 14:
                    statVal = canvas.brushSupply;
                    break;
                case 2:
                    statVal = canvas.foodSupply;
                    break;
                default:
                    break;
                }
                g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
                g.setColor(0x606060);
                g.fillRect(x + btnW + textClipW + 1,
                        startY + i * cellH + 12, 1, 28);
                // The counter is centred within the "999" width, just right of a thin grey
                // divider.
                canvas.drawText(g, "" + statVal, x + btnW + textClipW + 3
                        + ((canvas.textWidth("999", 0, false) - canvas
                                .textWidth("" + statVal, 0, false)) >> 1), textY, 0,
                        8, 0, 0);
            }
            if (textW > textClipW) {
                if (idx == selectedIndex) {
                    clipped = canvas.clipOffset(label, textScroll, 0, 8);
                    label = canvas.clipText(label, textScroll, 0, 8,
                            textClipW);
                    // After more than 50 calls the label moves by scrollStep on each call and
                    // turns back at either end, e.g. textW=120 and textClipW=100: textScroll goes
                    // 0, -2, ... -22, reverses past -20, then climbs back and reverses again above
                    // 0, with the pause counted anew after each turn.
                    if (scrollTicks++ > 50) {
                        textScroll -= scrollStep;
                        if ((scrollStep > 0 && textScroll < -(textW - textClipW))
                                || (scrollStep < 0 && textScroll > 0)) {
                            scrollStep = -scrollStep;
                            scrollTicks = 0;
                        }
                    }
                } else {
                    // Other entries that overflow are cut to leave room for "..." and keep that
                    // suffix.
                    label = canvas.clipText(label, 0, 0, 8, textClipW
                            - canvas.textWidth("...", 0, false))
                            + "...";
                }
            }
            // clipped shifts the drawing start for the scrolled part of the selected label; it
            // stays 0 otherwise.
            canvas.drawText(g, label, x + btnW + clipped,
                    textY, 0, 8, 0, 0);
        }
    } // end method drawRows

} // end class ItemListView
