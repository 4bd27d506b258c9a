/*
 * Maps each book_layouts column to its SQL name through DownloadKey. Queries take the name from
 * toString and the column's place in a result row from the ordinal, so inserting or reordering
 * constants shifts every ordinal read.
 */
package unnamed;

/**
 * Column names of the book_layouts table of the book cache database. Each constant's toString
 * returns the SQL column name; the declaration order is the column order that queries read by
 * ordinal.
 */
public final class BookLayoutsTable {
    public enum DownloadKey {
        ID("id"),
        BOOK_ID("book_id"),
        COMPLETED("completed"),
        DOWNLOAD_TYPE("download_type"),
        PAGE_WIDTH("page_width"),
        PAGE_HEIGHT("page_height"),
        FONT_SIZE("font_size"),
        MARGIN_LEFT("margin_left"),
        MARGIN_RIGHT("margin_right"),
        MARGIN_TOP("margin_top"),
        MARGIN_BOTTOM("margin_bottom"),
        LINE_HEIGHT("line_height"),
        DPI("dpi");

        /**
         * Set once by the constructor. toString gives this name, such as page_width, while name()
         * still gives the Java constant name, such as PAGE_WIDTH.
         */
        private String columnName;

        DownloadKey(String columnName) {
            this.columnName = columnName;
        }

        @Override
        public final String toString() {
            return columnName;
        }
    }
}
