/**
 * One shop or map entry as read from the "SH" data.
 */
public final class ShopItem {
    /** text id of the item's name: the row's id base plus the stored offset */
    public int itemId;
    public int value;
    /**
     * level and price are shorts, so each holds only -32768 to 32767.
     */
    public short level;
    public short price;
    public int kind;
    /** engine slot holding the item, or -1 */
    public int slot;
    public int tag;
    public boolean selected;
    public boolean owned;
}
