/*
 * An enum of book_resources column names in which each constant carries its SQL name, so callers
 * can use the constant directly when they build queries.
 */
package unnamed;

public final class BookResourceContract {
    public enum BookResourceColumns {
        ID("id"),
        BOOK_ID("book_id"),
        NAME("name"),
        URL("url"),
        OPTIMAL_URL("optimal_url"),
        OPTIMAL_URL_EXPIRATION("optimal_url_expiration"),
        OPTIMAL_URL_RETRIEVAL_TIMESTAMP("optimal_url_retrieval_timestamp"),
        SIZE("size"),
        TYPE("type"),
        IS_DOWNLOADED("is_downloaded"),
        DOWNLOAD_TIMESTAMP("download_timestamp"),
        DOWNLOAD_SIZE("download_size"),
        LAST_REQUEST_TIMESTAMP("last_request_timestamp"),
        REQUEST_COUNT("request_count");

        private String columnName;

        BookResourceColumns(String columnName) {
            this.columnName = columnName;
        }

        /**
         * Returns the SQL name instead of the constant's own name, so REQUEST_COUNT concatenates
         * as request_count.
         */
        @Override
        public final String toString() {
            return columnName;
        }
    }
}
