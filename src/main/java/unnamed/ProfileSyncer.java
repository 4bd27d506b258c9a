/*
 * Runs one forced-refresh fetch of the first-name attribute on an AsyncTask and reports the
 * outcome on the main thread. The listener gets onResponse with the value pulled out of the result
 * bundle, or onFailure when the fetch failed. Each requestProfile call starts its own task, and
 * nothing is cached between calls.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.util.EnumSet;
import java.util.concurrent.ExecutionException;

/**
 * Fetches the customer's profile (the first name held by the sign-in SDK's customer attributes)
 * off the main thread and hands it to the listener on the main thread.
 */
public final class ProfileSyncer {
    private final Context context;

    public ProfileSyncer(Context context) {
        // Stores what AppUtils.getAppContext returns rather than the given context itself.
        this.context = AppUtils.getAppContext(context);
    }

    public void requestProfile(final String accountId, final String deviceId, final Bundle options,
            final MapAccountHelper.ProfileResponseListener listener) {
        new AsyncTask<Void, Void, Bundle>() {
            @Override
            protected Bundle doInBackground(Void... params) {
                try {
                    // Blocking on the future with get() is allowed here because doInBackground
                    // runs off the main thread.
                    return PfmManager.getInstance(context).fetchPfmAsync(accountId,
                            "com.amazon.dcp.sso.property.firstname",
                            EnumSet.of(PfmManager.PfmFetchOption.ForceRefresh)).get();
                } catch (AuthException | InterruptedException | ExecutionException e) {
                    // deviceId is used only in this message. Returning null is the failure signal
                    // that onPostExecute checks.
                    Log.e("ProfileSyncer", "Failed to get the profile of device " + deviceId, e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bundle result) {
                // A null result means the fetch failed. onPostExecute runs on the main thread, so
                // both listener calls do too.
                if (result == null) {
                    listener.onFailure();
                } else {
                    listener.onResponse(PfmManager.extractPfm(result));
                }
            }
        }.execute();
    }
}
