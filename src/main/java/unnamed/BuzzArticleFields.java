/*
 * Gives each article attribute a lowercase snake_case name, and getFieldNames returns those names
 * as an array.
 */
package unnamed;

public final class BuzzArticleFields {
    /**
     * The array follows the enum's declaration order: index 0 is "asin" and index 13 is
     * "unique_views". Reordering the constants changes the positions.
     */
    public static String[] getFieldNames() {
        String[] fieldNames = new String[BuzzArticleField.values().length];
        int i = 0;
        for (BuzzArticleField field : BuzzArticleField.values()) {
            fieldNames[i] = field.toString();
            i++;
        }

        return fieldNames;
    }

    public enum BuzzArticleField {
        ASIN("asin"),
        TITLE("title"),
        CATEGORY("category"),
        PUBLISHER("publisher"),
        CONTENT_LENGTH("content_length"),
        IS_BOOKMARKED("is_bookmarked"),
        CREATION_DATE("creation_date"),
        LAST_MODIFIED_DATE("last_modified_date"),
        LAST_OPENED_DATE("last_opened_date"),
        LAST_READ_DATE("last_read_date"),
        BATCH_ID("batch_id"),
        BOOKMARKED_DATE("bookmarked_date"),
        IS_READING_SYNCED("is_reading_synced"),
        UNIQUE_VIEWS("unique_views");

        /**
         * toString returns this value, while name() still returns the constant's own name, such as
         * BATCH_ID.
         */
        private String value;

        BuzzArticleField(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
