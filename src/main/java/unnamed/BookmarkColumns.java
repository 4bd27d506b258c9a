/*
 * Names the bookmark table's columns: each enum constant's toString yields its SQL column name,
 * and getColumnNames returns those names in declaration order, which is the projection order the
 * database code reads back by ordinal.
 */
package unnamed;

public final class BookmarkColumns {

   public enum Column {
      ASIN("asin"),
      IS_SAMPLE("is_sample"),
      ACTION("action"),
      START_POSITION("start_position"),
      TEXT_SNIPPET("text_snippet"),
      LAST_MODIFIED_TIME("last_modification_time"),
      CREATION_TIME("creation_time");

      private String text;

      Column(String text) {
         this.text = text;
      }

      @Override
      public final String toString() {
         return text;
      }
   }

   public static String[] getColumnNames() {
      String[] names = new String[Column.values().length];
      int i = 0;
      for (Column value : Column.values()) {
         names[i] = value.toString();
         i++;
      }
      return names;
   }
}
