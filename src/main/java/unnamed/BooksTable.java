/*
 * Maps each books table column to its SQL name through RendererMetadataKey. toString supplies the
 * name and the ordinal supplies the column's position in a row. Inserting a constant before
 * INITIAL_MRPR, for example, moves the position of every constant after it.
 */
package unnamed;

/**
 * Column names of the books table of the book cache database. Each constant's toString returns the
 * SQL column name; the declaration order is the column order that queries read by ordinal.
 */
public final class BooksTable {
    public enum RendererMetadataKey {
        ID("id"),
        ASIN("asin"),
        IS_SAMPLE("is_sample"),
        CONTENT_GUID("content_guid"),
        YJR_VERSION("yjr_version"),
        ACR("acr"),
        RENDERER_METADATA_PRESENT("renderer_metadata_present"),
        BOOK_TITLE("book_title"),
        AUTHORS("authors"),
        LANGUAGE("language"),
        SRL("srl"),
        ERL("erl"),
        COVER_POSITION("cover_position"),
        INITIAL_MRPR("initial_mrpr"),
        INITIAL_MRPR_TIMESTAMP("initial_mrpr_timestamp");

        /**
         * Fixed by the constructor and returned unchanged by toString. name() keeps giving the
         * Java constant name instead.
         */
        private String columnName;

        RendererMetadataKey(String columnName) {
            this.columnName = columnName;
        }

        @Override
        public final String toString() {
            return columnName;
        }
    }
}
