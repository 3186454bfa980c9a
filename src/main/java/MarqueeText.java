/*
 * Draws text in a rectangle through a GameScreen host, in one of two layouts. The single-line
 * layout (paged false, as the constructor leaves it) shows one line, and if that line is wider
 * than the box it slides sideways after a pause. The paged layout (switched on by setup) wraps the
 * text into lines and shows a window of visibleCount of them, moved by keys, by pointer taps or by
 * itself depending on mode. setText must run before update or paint, which both read the arrays it
 * builds. Each tick, update moves scrollX, firstLine, subOffset and overshoot, and paint draws
 * from those fields.
 */
import javax.microedition.lcdui.Graphics;

public final class MarqueeText {
    private GameScreen host;
    private String[] lines;
    private int left;
    private int top;
    private int width;
    private int height;
    /**
     * Left x of each line after alignment; lineWidth keeps each line's full, unclipped width.
     */
    private int[] lineX;
    private int[] lineWidth;
    /**
     * Paged behaviour: 0 scrolls by keys or taps and shows blinking markers, 1 scrolls down and
     * back up by itself, 2 rolls the text up off the top and back in from the bottom.
     */
    private int mode;
    private int scrollX;
    /**
     * Shared counter: in the single-line layout it is the wait before sliding, in mode 1 a frame
     * divider and end pause, and in mode 2 the count of whole lines advanced.
     */
    private int pauseCounter;
    private int scrollStep;
    private int textY;
    private int fontHeight;
    private int align;
    private int lineGap;
    private int lineSpan;
    private int visibleCount;
    /**
     * Index of the top visible line; subOffset is the pixel shift within one lineSpan, positive
     * while moving down and negative while moving up.
     */
    private int firstLine;
    private int subOffset;
    private int stepSize;
    private int fontStyle;
    private int spacing;
    private int ellipsisWidth;
    private boolean paged;
    private boolean busy;
    private boolean forward;
    /**
     * Mode 2 only: how many lines have rolled off the top past the last line.
     */
    private int overshoot;
    private boolean bounce;

    public MarqueeText(GameScreen host) {
        this.host = host;
        this.paged = false;
    }

    public final void setup(String text, int x, int y, int w, int h, int fontStyle, int spacing, int align, int mode) {
        this.mode = mode;
        this.paged = true;
        this.forward = true;
        this.overshoot = 0;
        this.lineGap = 10;
        this.left = x;
        this.top = y;
        this.width = w;
        this.height = h;
        this.fontStyle = fontStyle;
        this.spacing = 0;
        this.bounce = false;
        this.align = 1;
        this.setText(text);
    }

    public final void setText(String text) {
        // While busy is set, update and paint return at once, so they never read lines, lineX or
        // lineWidth while these are null or half filled.
        this.busy = true;
        this.lines = null;
        this.lineX = null;
        this.lineWidth = null;
        if (!this.paged) {
            this.lines = new String[1];
            this.lines[0] = text;
            // The width of "W" serves as the right margin when the single line turns back and when
            // it is clipped.
            this.ellipsisWidth = this.host.textWidth("W", this.spacing, this.fontStyle <= 4);
            this.scrollStep = 2;
            this.scrollX = 0;
            this.pauseCounter = 0;
        } else {
            this.forward = true;
            this.overshoot = 0;
            this.subOffset = 0;
            this.lines = this.host.wrapText(text, this.width, this.fontStyle, this.spacing);
        }
        this.lineX = new int[this.lines.length];
        this.lineWidth = new int[this.lines.length];
        int start = 0;
        for (int i = 0; i < this.lines.length; i++) {
            String line = this.lines[i];
            int ellipsisW = this.host.textWidth("...", this.spacing, this.fontStyle <= 4);
            this.lineWidth[i] = this.host.textWidth(line, this.spacing, this.fontStyle < 8);
            // Only the local copy is clipped, to width minus "..." plus "...", so alignment uses
            // the clipped width while lines[i] and lineWidth[i] keep the full text.
            if (!this.paged && this.lineWidth[i] > this.width) {
                line = this.host.clipText(line, 0, this.spacing, this.fontStyle, this.width - ellipsisW) + "...";
            }
            // Any odd align centers, 2 right-aligns, and any other even value left-aligns.
            if ((this.align & 1) != 1 && this.align != 3) {
                if (this.align == 2) {
                    this.lineX[i] = this.left + this.width - this.host.textWidth(line, this.spacing, this.fontStyle < 8);
                } else {
                    this.lineX[i] = this.left;
                }
            } else {
                // Minus binds tighter than shift, so this is (width - textWidth) / 2; a 60 px line
                // in a 100 px box starts at left + 20.
                this.lineX[i] = this.left + (this.width - this.host.textWidth(line, this.spacing, this.fontStyle < 8) >> 1);
            }
        }
        if (this.paged) {
            this.fontHeight = this.fontStyle < 8 ? this.host.bigLineHeight : this.host.smallLineHeight;
            this.lineSpan = this.fontHeight + this.lineGap;
            this.firstLine = 0;
            // Two font heights are kept free for the markers above and below; with height 200,
            // fontHeight 20 and lineGap 10, the span is 30 and (200 - 40) / 30 gives 5 lines.
            this.visibleCount = this.height - (this.fontHeight << 1);
            this.visibleCount /= this.lineSpan;
            this.visibleCount = this.visibleCount >= this.lines.length ? this.lines.length : this.visibleCount;
            this.stepSize = 2;
            // If only one line would stay hidden, all lines are shown, so 6 lines with room for 5
            // show all 6.
            if (this.visibleCount + 1 == this.lines.length) {
                this.visibleCount = this.lines.length;
            }
            // Centers the block, which is visibleCount * lineSpan - lineGap tall; with the numbers
            // above, (200 - 140) / 2 puts textY at top + 30.
            this.textY = this.top + (this.height - this.visibleCount * this.lineSpan + this.lineGap >> 1);
        }
        this.busy = false;
    }

    public final void update() {
        if (this.busy) {
            return;
        }
        if (!this.paged) {
            // The post-increment lets 13 ticks pass before the first step, and again after each
            // turn, because the counter is reset to 0 there.
            if (this.lineWidth[0] > this.width && this.pauseCounter++ > 12) {
                this.scrollX -= this.scrollStep;
                // With bounce, the line re-enters from the right edge once it has moved fully off
                // the left.
                if (this.bounce) {
                    if (this.scrollX < -this.lineWidth[0]) {
                        this.scrollX = this.width;
                        return;
                    }
                } else if (this.scrollStep > 0 && this.scrollX < -(this.lineWidth[0] - this.width - this.ellipsisWidth) || this.scrollStep < 0 && this.scrollX > 0) {
                    this.scrollStep = -this.scrollStep;
                    this.pauseCounter = 0;
                }
            }
            return;
        }
        int upHit = 0;
        int downHit = 0;
        // Taps count only within 15 px either side of the box center, vertically near where paint
        // draws the top marker (textY - fontHeight) or the bottom one.
        if (this.host.pointerDown && this.host.pointerX > this.left + (this.width >> 1) - 15 && this.host.pointerX < this.left + (this.width >> 1) + 15) {
            if (this.host.pointerY > this.textY - this.fontHeight - 5 && this.host.pointerY < this.textY + this.fontHeight) {
                upHit = 1;
            } else if (this.host.pointerY > this.textY + this.visibleCount * this.lineSpan - this.fontHeight && this.host.pointerY < this.textY + this.visibleCount * this.lineSpan - this.lineGap + this.fontHeight + 5) {
                downHit = 1;
            }
        }
        switch (this.mode) {
            case 0:
                if (this.host.upKey || this.host.upRepeat || upHit != 0) {
                    this.subOffset -= this.stepSize;
                    // At firstLine 0 the decrement makes it -1, which the clamp below returns to
                    // 0, so nothing moves past the top.
                    if (this.subOffset < -this.lineSpan || this.firstLine == 0) {
                        this.subOffset = 0;
                        this.firstLine--;
                    }
                    if (this.firstLine < 0) {
                        this.firstLine = 0;
                        return;
                    }
                } else if (this.host.downKey || this.host.downRepeat || downHit != 0) {
                    this.subOffset += this.stepSize;
                    // At the bottom, the increment overshoots by one, and the next check clamps
                    // firstLine back to lines.length - visibleCount.
                    if (this.subOffset > this.lineSpan || this.firstLine + this.visibleCount == this.lines.length) {
                        this.subOffset = 0;
                        this.firstLine++;
                    }
                    if (this.firstLine + this.visibleCount >= this.lines.length) {
                        this.firstLine = this.lines.length - this.visibleCount;
                    }
                    this.firstLine = this.firstLine < 0 ? 0 : this.firstLine;
                    return;
                }
                break;
            case 1:
                // The post-increment makes the text move on every second tick; after an end is
                // reached, the counter starts from -12, which adds 12 still ticks.
                if (this.pauseCounter++ > 0) {
                    this.pauseCounter = 0;
                    if (this.forward) {
                        this.subOffset += this.stepSize;
                        if (this.subOffset > this.lineSpan || this.firstLine + this.visibleCount == this.lines.length) {
                            this.subOffset = 0;
                            this.firstLine++;
                        }
                        // Here it is > rather than >=, because the forced increment above pushes
                        // firstLine one past the last window, which marks the bottom and turns the
                        // scroll back.
                        if (this.firstLine + this.visibleCount > this.lines.length) {
                            this.firstLine = this.lines.length - this.visibleCount;
                            this.forward = false;
                            this.pauseCounter = -12;
                        }
                        this.firstLine = this.firstLine < 0 ? 0 : this.firstLine;
                        return;
                    }
                    this.subOffset -= this.stepSize;
                    if (this.subOffset < -this.lineSpan || this.firstLine == 0) {
                        this.subOffset = 0;
                        this.firstLine--;
                    }
                    if (this.firstLine < 0) {
                        this.firstLine = 0;
                        this.forward = true;
                        this.pauseCounter = -12;
                        return;
                    }
                }
                break;
            case 2:
                if (this.forward) {
                    this.subOffset += this.stepSize;
                    // Each full span advanced is counted in pauseCounter; at the end firstLine is
                    // clamped, but subOffset keeps growing, so the last lines go on moving up.
                    if (this.subOffset > this.lineSpan) {
                        this.subOffset = 0;
                        this.firstLine++;
                        this.pauseCounter++;
                    }
                    if (this.firstLine + this.visibleCount >= this.lines.length) {
                        this.firstLine = this.lines.length - this.visibleCount;
                        // Once more lines have been advanced than are hidden, each completed span
                        // at the end rolls one more line off the top.
                        if (this.subOffset == 0 && this.pauseCounter > this.lines.length - this.visibleCount) {
                            this.overshoot++;
                        }
                        if (this.overshoot >= this.visibleCount) {
                            // When every visible line has rolled off, the back phase starts with
                            // firstLine at -overshoot, so that firstLine + overshoot is 0 and
                            // paint draws no rows yet.
                            this.firstLine = -this.overshoot;
                            this.forward = false;
                            this.pauseCounter = this.visibleCount + 1;
                            return;
                        }
                    }
                    this.firstLine = this.firstLine < 0 ? 0 : this.firstLine;
                    return;
                }
                this.subOffset += this.stepSize;
                if (this.subOffset > this.lineSpan) {
                    this.subOffset = 0;
                    this.overshoot--;
                    this.firstLine++;
                }
                if (this.overshoot < 0) {
                    this.overshoot = 0;
                    this.forward = true;
                }
                return;
        }
    }

    /**
     * Returns the y of the text; half a font height higher when the text scrolls. The argument is
     * not used.
     */
    public final int getTextY(boolean z) {
        if (this.visibleCount < this.lines.length) {
            return this.textY - (this.fontHeight >> 1);
        }
        return this.textY;
    }

    public final void paint(Graphics g) {
        if (this.busy) {
            return;
        }
        String text = this.lines[0];
        int clippedWidth = 0;
        if (!this.paged) {
            if (this.lineWidth[0] > this.width) {
                // When scrollX is positive, the text starts scrollX px into the box, so less width
                // is left for it.
                int clipWidth = this.scrollX > 0 ? this.width - this.scrollX - this.ellipsisWidth : this.width - this.ellipsisWidth;
                clippedWidth = this.host.clipOffset(this.lines[0], this.scrollX, this.spacing, this.fontStyle);
                text = this.host.clipText(this.lines[0], this.scrollX, this.spacing, this.fontStyle, clipWidth);
            }
            // A line that fits is drawn whole.
            this.host.drawText(g, text, this.lineX[0] + clippedWidth, this.top, this.spacing, this.fontStyle, 0, 0);
            return;
        }
        switch (this.mode) {
            case 0:
                // stateTimer & 7 above 3 shows the markers in ticks 4 to 7 of every 8, which makes
                // them blink; the top one appears only when lines lie above.
                if ((this.firstLine > 0 || this.subOffset > 0) && (this.host.stateTimer & 7) > 3) {
                    this.host.drawText(g, "{", this.left + (this.width - this.host.textWidth("{", this.spacing, this.fontStyle <= 4) >> 1), this.textY - this.fontHeight, 0, this.fontStyle, 0, 0);
                }
                // The bottom marker is skipped when the last line is shown and the text is not
                // moving up, or during the off half of the blink.
                if (this.firstLine + this.visibleCount >= this.lines.length && this.subOffset >= 0 || (this.host.stateTimer & 7) <= 3) {
                    break;
                }
                this.host.drawText(g, "}", this.left + (this.width - this.host.textWidth("}", this.spacing, this.fontStyle <= 4) >> 1), this.textY + this.visibleCount * this.lineSpan - this.lineGap, 0, this.fontStyle, 0, 0);
                break;
            // Mode 1 draws no markers and goes on to the shared row loop below.
            case 1:
                break;
            case 2:
                // Rows are taken from firstLine + overshoot, so lines rolled off the top are left
                // out, and in the back phase they are pushed down by overshoot spans.
                for (int row = 0; row < this.visibleCount - this.overshoot; row++) {
                    int index = this.firstLine + this.overshoot + row;
                    this.host.drawText(g, this.lines[index], this.lineX[index], this.textY + row * this.lineSpan - this.subOffset + (!this.forward ? this.overshoot * this.lineSpan : 0) + this.fontHeight, this.spacing, this.fontStyle, 0, 0);
                }
                return;
            default:
                return;
        }
        // While moving down, row 0, which slides above textY, is skipped, and while moving up the
        // last row is skipped, so during motion one fewer line is drawn.
        int first = this.subOffset > 0 ? 1 : 0;
        int last = this.subOffset < 0 ? this.visibleCount - 1 : this.visibleCount;
        for (int r = first; r < last; r++) {
            int lineIndex = this.firstLine + r;
            int drawY = this.textY + r * this.lineSpan - this.subOffset;
            // On screens 43 and 45 a line starting with a char >= 0xF0 stands for an image instead of text
            if (this.host.state != 43 && this.host.state != 45 || this.lines[lineIndex] == "" || this.lines[lineIndex].charAt(0) < '\u00f0') {
                this.host.drawText(g, this.lines[lineIndex], this.lineX[lineIndex], drawY, this.spacing, this.fontStyle, 0, 0);
            } else {
                // Y of the bottom marker; an image is drawn only if its bottom stays at or above
                // it.
                int arrowY = this.textY + this.visibleCount * this.lineSpan - this.lineGap;
                // Chars from 0xF0 upward give image codes 0, 1, 2 and so on.
                int code = this.lines[lineIndex].charAt(0) - 240;
                if (this.host.state == 43) {
                    switch (code) {
                        case 0:
                        case 7: {
                            int iconIndex = code == 0 ? 0 : 2;
                            if (drawY + this.host.iconImages[iconIndex].getHeight() <= arrowY) {
                                // The clip is widened to the whole screen before a whole image is
                                // drawn; anchor 20 is Graphics.TOP | Graphics.LEFT.
                                g.setClip(0, 0, this.host.screenWidth, this.host.screenHeight);
                                g.drawImage(this.host.iconImages[iconIndex], this.host.screenWidth - this.host.iconImages[iconIndex].getWidth() >> 1, drawY, 20);
                            }
                            break;
                        }
                        case 1:
                        case 2:
                        case 3: {
                            // iconImages[1] is a strip of three equal frames; shifting it left by
                            // (code - 1) cell widths under a one-cell clip shows one frame, so
                            // with 20 px cells code 3 draws at cellX - 40.
                            int cellWidth = this.host.iconImages[1].getWidth() / 3;
                            int cellHeight = this.host.iconImages[1].getHeight();
                            int cellX = this.host.screenWidth - cellWidth >> 1;
                            if (drawY + cellHeight <= arrowY) {
                                g.setClip(cellX, drawY, cellWidth, cellHeight);
                                g.drawImage(this.host.iconImages[1], cellX - (code - 1) * cellWidth, drawY, 20);
                            }
                            break;
                        }
                        case 4:
                        case 5:
                        case 6: {
                            int cellWidth = this.host.softKeyImage.getWidth() >> 1;
                            int cellHeight = this.host.softKeyImage.getHeight() / 5;
                            int cellX = this.host.screenWidth - cellWidth >> 1;
                            if (drawY + cellHeight <= arrowY) {
                                g.setClip(cellX, drawY, cellWidth, cellHeight);
                                // The soft-key sheet is 2 columns by 5 rows; codes 4, 5, 6 pick
                                // rows 0, 3 and 4 of the left column.
                                int frameIndex = code == 4 ? 0 : (code == 5 ? 3 : 4);
                                // Shifting the sheet up by frameIndex cell heights brings that row
                                // into the clip; code 5 draws it 3 cell heights higher.
                                g.drawImage(this.host.softKeyImage, cellX, drawY - frameIndex * cellHeight, 20);
                            }
                            break;
                        }
                    }
                } else {
                    switch (code) {
                        case 0: {
                            // On screen 45, code 0 shows the first of three frames of
                            // iconImages[0], and codes 1 and 2 draw those icon images whole and
                            // centered.
                            int cellWidth = this.host.iconImages[0].getWidth() / 3;
                            int cellHeight = this.host.iconImages[0].getHeight();
                            int cellX = this.host.screenWidth - cellWidth >> 1;
                            if (drawY + cellHeight <= arrowY) {
                                g.setClip(cellX, drawY, cellWidth, cellHeight);
                                g.drawImage(this.host.iconImages[0], cellX, drawY, 20);
                            }
                            break;
                        }
                        case 1:
                        case 2: {
                            if (drawY + this.host.iconImages[code].getHeight() <= arrowY) {
                                g.setClip(0, 0, this.host.screenWidth, this.host.screenHeight);
                                g.drawImage(this.host.iconImages[code], this.host.screenWidth - this.host.iconImages[code].getWidth() >> 1, drawY, 20);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }
}
