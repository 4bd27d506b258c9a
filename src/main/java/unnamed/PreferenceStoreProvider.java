/*
 * Lazily creates one process-wide OdotMessageProcessor named "odot" in online mode. Creation
 * happens under the class lock with a second null check, so only one instance is built. Later
 * calls ignore their context.
 */
package unnamed;

import android.content.Context;

public class PreferenceStoreProvider {
   private static OdotMessageProcessor mStore;

   public static OdotMessageProcessor getStore(Context context) {
      if (mStore == null) {
         synchronized (PreferenceStoreProvider.class) {
            if (mStore == null) {
               mStore = OdotMessageProcessor
                     .create(context, "odot",
                             OdotMessageProcessor.Mode.TYPE_ONLINE);
            }
         }
      }

      return mStore;
   }
}
