/*
 * Takes an associate tag delivered by the loader and, when it passes the empty check, queues it on
 * the shared OdotMessageProcessor under the key "Redding.AssociateTag" with Wi-Fi transport. The
 * encoding and queuing run on the AsyncTask thread pool, off the caller's thread.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import java.nio.charset.StandardCharsets;

public final class AssociateTagSaveListener implements AssociateTagLoader.OnTagLoadedListener {
   final Context context;

   public AssociateTagSaveListener(Context context) {
      this.context = context;
   }

   @Override
   public final void onTagResult(final String associateTag) {
      // A tag rejected by the empty check, including the null sent after a failed load, is dropped
      // and nothing is queued.
      if (!StringUtils2.isEmpty(associateTag)) {
         AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public final void run() {
               // The store receives the tag as UTF-8 bytes, not as a String.
               byte[] data = associateTag.getBytes(StandardCharsets.UTF_8);
               OdotMessageProcessor store =
                     PreferenceStoreProvider.getStore(context);
               store.enqueue("Redding.AssociateTag", data, OdotMessageProcessor.Transport.WIFI);
            }
         });
      }
   }
}
