/*
 * Defines the fixed set of book column keys as an enum whose toString yields each key, and builds
 * an array of every key in declaration order.
 */
package unnamed;

public final class BookColumnNames {
   /**
    * Returns a new array on each call; the two indexes advance together, so names()[i] is the key
    * of the i-th constant, giving 29 entries, for example names()[10] is "content_type" from TYPE.
    */
   public static String[] names() {
      String[] names = new String[BookColumnNames.BookColumn.values().length];
      BookColumnNames.BookColumn[] columns = BookColumnNames.BookColumn.values();
      int count = columns.length;
      int columnIndex = 0;

      int nameIndex;
      for(nameIndex = 0; columnIndex < count; ++nameIndex) {
         names[nameIndex] = columns[columnIndex].toString();
         ++columnIndex;
      }

      return names;
   }

   /**
    * Several keys differ from their constant names, such as IS_IN_LIBRARY giving "in_library" and
    * NEEDS_UPLOAD_ANNOTATIONS giving "needs_annotation_upload"; reordering the constants reorders
    * names().
    */
   public static enum BookColumn {
      ASIN("asin"),
      IS_SAMPLE("is_sample"),
      IS_IN_LIBRARY("in_library"),
      LICENSE_STATE("license_state"),
      SUPPORTED_STATE("supported_state"),
      DOWNLOAD_TYPE("download_type"),
      DOWNLOAD_STATUS("download_status"),
      DOWNLOAD_ERROR("download_error"),
      TITLE("title"),
      LANGUAGE("language"),
      TYPE("content_type"),
      PURCHASE_DATE("purchase_date"),
      START_POSITION("start_position"),
      END_POSITION("end_position"),
      START_PAGE("start_page"),
      END_PAGE("end_page"),
      CURRENT_POSITION("current_position"),
      CURRENT_PAGE("current_page"),
      LAST_OPENED("last_opened"),
      PAGES_CACHED("pages_cached"),
      CACHED_SIZE("cached_size"),
      AUTHORS("authors"),
      UPDATE_POSITION_FROM_WHISPERSYNC("update_position_from_whispersync"),
      UPDATE_ANNOTATIONS("update_annotations"),
      REMOVE_BOOK("remove_book"),
      LAST_OPENED_TEXT_SIZE("last_opened_text_size"),
      LAST_READ("last_read"),
      REMOVED_FROM_DEVICE("removed_from_device"),
      NEEDS_UPLOAD_ANNOTATIONS("needs_annotation_upload");

      private String key;

      private BookColumn(String key) {
         this.key = key;
      }

      @Override
      public final String toString() {
         return this.key;
      }
   }
}
