/*
 * A value pairing an ASIN with a credit amount. Equality compares both fields in a null-tolerant
 * way and requires exactly the same class, so a subclass instance is never equal.
 */
package unnamed;

import java.util.Objects;

public final class PromotionKey {
   String asin;
   Long amount;

   public PromotionKey(String asin, Long amount) {
      this.asin = asin;
      this.amount = amount;
   }

   @Override
   public final boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (o != null && this.getClass() == o.getClass()) {
         PromotionKey that = (PromotionKey) o;
         // Two keys whose asin and amount are both null are equal.
         return Objects.equals(this.amount, that.amount) &&
               Objects.equals(this.asin, that.asin);
      } else {
         return false;
      }
   }
}
