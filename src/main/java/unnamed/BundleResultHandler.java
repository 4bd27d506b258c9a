/*
 * Handles a successful authentication result by saving the result Bundle with the stored context
 * and then passing it to the callback.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

public final class BundleResultHandler extends CallbackHandler
{
    private final Context context;

   public BundleResultHandler(final AuthCallback authCallback, final Context context)
   {
      super(authCallback);
      this.context = context;
   }

   @Override
   public final void onResult(final AuthCallback authCallback, final Object r)
   {
      final Bundle result = (Bundle)r;
      // The save runs before the send, so the data is stored when the callback gets the result.
      AccountDataStore.save(this.context, result);
      ResultUtils.sendResult(authCallback, result);
   }
}
