/*
 * Maps each book_pieces column to its SQL name through ContentKey. Queries take the name from
 * toString and the column's position from the ordinal. Adding or moving a constant therefore
 * shifts the position that every later column is read from.
 */
package unnamed;

/**
 * Column names of the book_pieces table of the book cache database. Each constant's toString
 * returns the SQL column name; the declaration order is the column order that queries read by
 * ordinal.
 */
public final class BookPiecesTable {
    public enum ContentKey {
        ID("id"),
        BOOK_LAYOUT_ID("book_layout_id"),
        URL("url"),
        OPTIMAL_URL("optimal_url"),
        OPTIMAL_URL_EXPIRATION("optimal_url_expiration"),
        OPTIMAL_URL_RETRIEVAL_TIMESTAMP("optimal_url_retrieval_timestamp"),
        SIZE("size"),
        START_PAGE("start_page"),
        END_PAGE("end_page"),
        START_POSITION("start_position"),
        END_POSITION("end_position"),
        IS_DOWNLOADED("is_downloaded"),
        DOWNLOAD_TIMESTAMP("download_timestamp"),
        DOWNLOAD_SIZE("download_size"),
        LAST_REQUEST_TIMESTAMP("last_request_timestamp"),
        REQUEST_COUNT("request_count");

        /**
         * Set once by the constructor and returned by toString. name() still yields the Java
         * constant, such as START_PAGE, while toString yields start_page.
         */
        private String columnName;

        ContentKey(String columnName) {
            this.columnName = columnName;
        }

        @Override
        public final String toString() {
            return columnName;
        }
    }
}
