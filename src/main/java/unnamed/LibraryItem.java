/*
 * Base for list rows: subclasses give the item type, while the row type and online flag are set
 * from outside after construction.
 */
package unnamed;

/**
 * One row of the library list: a book, the padded or fleuron header, or the footer. The row type
 * picks the divider drawn under the row, and the online flag tells book rows whether they may
 * stream pages they do not have yet.
 */
public abstract class LibraryItem {
    /**
     * Item type codes start at 1; adapters use the code minus one as the view type.
     */
    public static final class ItemType {
        public static final int BOOK = 1;
        public static final int PADDED_HEADER = 2;
        public static final int FLEURON_HEADER = 3;
        public static final int FOOTER = 4;

        private ItemType() {
        }
    }

    /**
     * Null until set; a row without a type gets no divider.
     */
    LibraryRowType rowType;

    /**
     * Written only through setOnline, which stores the online value here.
     */
    boolean showProgress;

    /**
     * Returns one of the ItemType codes, 1 to 4; FOOTER, for example, is 4 and maps to view type
     * 3.
     */
    public abstract int getItemType();

    /**
     * The row type, which a bound view carries as its tag for the divider decoration.
     */
    public final LibraryRowType getKey() {
        return rowType;
    }

    public final void setRowType(LibraryRowType rowType) {
        this.rowType = rowType;
    }

    public final void setOnline(boolean online) {
        this.showProgress = online;
    }
}
