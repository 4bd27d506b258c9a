/*
 * Looks up the account's PFM and uses it to obtain an associate tag from the session factory
 * registry, then passes the tag to the listener. When PFM is null or the lookup throws, the
 * failure is logged and the listener receives null.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

public final class AssociateTagLoader {
   public static void fetchAssociateTag(Context context, OnTagLoadedListener listener) {
      String pfm = MapAccountHelper.getPfm(context);
      if (pfm != null) {
         try {
            String associateTag = SessionFactoryRegistry.getInstance()
                  .obtainSession(context, new OdotSessionFactoryImpl(), pfm);
            listener.onTagResult(associateTag);
            return;
         } catch (Exception e) {
            Log.e("PreloadAssociateTag", "Failed to obtain preload associate tag", e);
         }
      } else {
         Log.e("PreloadAssociateTag", "Can't retrieve preload associate tag: PFM is null");
      }

      // Reached after the null-PFM log or after a caught exception, so the listener still gets an
      // answer, which is null.
      listener.onTagResult(null);
   }

   public interface OnTagLoadedListener {
      void onTagResult(String associateTag);
   }
}
