/*
 * Enum of position field keys whose toString returns the key, so INDEX prints "[index]" rather
 * than its constant name.
 */
package unnamed;

public final class PositionFieldNames {
   public static enum PositionField {
      ASIN("asin"),
      IS_SAMPLE("is_sample"),
      INDEX("[index]"),
      POSITION("position"),
      PAGE("page");

      private String key;

      private PositionField(String key) {
         this.key = key;
      }

      @Override
      public final String toString() {
         return this.key;
      }
   }
}
