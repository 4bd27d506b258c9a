/*
 * Checks the Bundle result of a wrapped account-manager future. It returns the Bundle unchanged
 * unless ResultUtils marks it as an error, and then it throws an AuthException that carries the
 * Bundle.
 */
package unnamed;

import android.accounts.AccountManagerFuture;
import android.os.Bundle;

public final class FutureBundleConverter extends FutureConverter
{
   public FutureBundleConverter(final AccountManagerFuture wrappedFuture)
   {
      super(wrappedFuture);
   }

   @Override
   public final Bundle convert(final Object r) throws AuthException
   {
       final Bundle result = (Bundle)r;
       if (!ResultUtils.isError(result)) {
           return result;
       }
       throw new AuthException(result);
   }
}
