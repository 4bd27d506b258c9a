/*
 * Asks a remote URL whether a named feature is enabled. fetchRemoteSwitch sends a GET with no
 * headers to the switch URL, parses the "enabled" boolean from the JSON body, and reports it
 * through the callback on the main thread. Request failures and read errors go to onError instead.
 * onComplete is called after onResult or onError.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;
import com.google.gson.annotations.SerializedName;

public final class RemoteSwitch {
   private String switchUrl;
   String featureName;

   public RemoteSwitch(String switchUrl, String featureName) {
      this.switchUrl = switchUrl;
      this.featureName = featureName;
   }

   public final void fetchRemoteSwitch(final RemoteSwitchCallback callback) {
      // The feature name labels the request. For example, the name "search" gives "search enabled
      // sync".
      HttpRequest request =
            new GetRequest(String.format("%s enabled sync", this.featureName),
                           switchUrl, null);
      request.deliverOnMainThread = true;
      HttpRequest pendingRequest = request.execute(new HttpRequest.ResponseListener() {
         @Override
         public void onRequestComplete(RequestResult result) {
            String message;
            Object[] args;
            Exception e;
            try {
               if (result.success) {
                  // A body of {"enabled":true} leads to onResult(true). An IOException while
                  // reading is handled by the catch below.
                  SwitchResponse
                        resp = AppUtils.fromJson(result.response.body,
                                                 RemoteSwitch.SwitchResponse.class);
                  message = "Feature %s is remotely enabled: %s";
                  args =
                        new Object[] { featureName, resp.enabled };
                  Log.d("RemoteSwitch", String.format(message, args));
                  callback.onResult(resp.enabled);
               } else {
                  message = "%s URL seems to be broken, doing nothing.";
                  // The log line uses this object's toString, which shows the switch URL and the
                  // feature name.
                  args = new Object[] { RemoteSwitch.this };
                  e = result.exception;
                  Log.e("RemoteSwitch", String.format(message, args), e);
                  callback.onError(result.exception);
               }
            } catch (IOException ex) {
               message = "Failed to read engagement sync response for %s.";
               args = new Object[] { RemoteSwitch.this };
               e = ex;
               Log.e("RemoteSwitch", String.format(message, args), e);
               callback.onError(ex);
            }
            // Runs after the success branch, the failure branch and the caught IOException path.
            callback.onComplete();

         }
      });
      // Hands the request to the shared network manager.
      NetworkManager.getInstance().submit(pendingRequest);
   }

   @Override
   public final String toString() {
      String template = "RemoteSwitch{switchUrl=\'%s\', " +
            "featureName=\'%s\'}";
      Object[] args =
            new Object[] { this.switchUrl, this.featureName };
      return String.format(template, args);
   }

   public interface RemoteSwitchCallback {
      void onResult(boolean featureEnabled);

      void onError(Exception exception);

      void onComplete();
   }

   public class SwitchResponse {
      /**
       * Binds the JSON key "enabled" to this field during parsing.
       */
      @SerializedName(
            "enabled"
      )
      boolean enabled;
   }
}
