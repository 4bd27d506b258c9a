/*
 * Lists four book field keys as an enum whose toString returns the key, with names() collecting
 * them in declaration order.
 */
package unnamed;

public final class BookFieldNames {
   /**
    * Walks values() once, so the result is {"id", "asin", "is_sample", "author"}; each call builds
    * a fresh array.
    */
   public static String[] names() {
      String[] names = new String[BookFieldNames.BookField.values().length];
      BookFieldNames.BookField[] fields = BookFieldNames.BookField.values();
      int count = fields.length;
      int fieldIndex = 0;

      int nameIndex;
      for(nameIndex = 0; fieldIndex < count; ++nameIndex) {
         names[nameIndex] = fields[fieldIndex].toString();
         ++fieldIndex;
      }

      return names;
   }

   public static enum BookField {
      ID("id"),
      ASIN("asin"),
      IS_SAMPLE("is_sample"),
      AUTHOR("author");

      private String key;

      private BookField(String key) {
         this.key = key;
      }

      @Override
      public final String toString() {
         return this.key;
      }
   }
}
