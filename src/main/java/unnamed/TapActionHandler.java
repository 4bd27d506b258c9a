/*
 * Consumes the data Uri of MainActivity's current intent once. It records a local-notification
 * metric if the intent is tagged, then routes the Uri through DeepLinkRouter and performs the
 * resulting Action. On failure it shows an invalid-link dialog. The intent's data and the
 * activity's intent are both cleared, so a repeated call returns false.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;

/**
 * Handles deep link intents delivered to the main activity.
 */
public final class TapActionHandler {
    MainActivity activity;

    public TapActionHandler(MainActivity activity) {
        this.activity = activity;
    }

    public boolean handleIntent() {
        final Intent intent = this.activity.getIntent();
        // Returns false only when there is no intent or no data; every other path returns true,
        // even after an error.
        if (intent == null || intent.getData() == null) {
            return false;
        }

        Uri uri = intent.getData();
        intent.setData(null);

        if (intent.hasExtra("local_notifications")) {
            // The suffix is "_" plus the delivery id, e.g. "abc" becomes "_abc".
            String deliveryId = "_" + intent.getStringExtra("local_notifications");
            Metrics.logSuffixedEventCount(Metrics.Screen.NOTIFICATION, Metrics.EventName.LOCAL_NOTIFICATION_LOGIN, deliveryId, this.activity);
            intent.removeExtra("local_notifications");
        }

        try {
            Log.d("TapActionHandler", "Received deep link intent: " + uri.toString());
            Action action = DeepLinkRouter.fromUri(this.activity, uri);
            if (action == null) {
                // An unrecognised link is reported through the same dialog as a malformed one.
                throw new DeepLinkException(
                        "Deep link action is not supported: " + uri.toString());
            }
            action.perform(this.activity);
        } catch (DeepLinkException ex) {
            Log.e("TapActionHandler", "Error handling deep link tap action", ex);
            View.OnClickListener listener = null;
            // Only share-link failures get a listener; the others pass null to the dialog.
            if (ex instanceof BuzzLinkException) {
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Go to the buzz tab, only if buzz is enabled
                        if (activity.buzzStatus == BuzzConfig.Status.ENABLED) {
                            activity.selectTab(activity.buzzTabId);
                            return;
                        }
                        Log.w("MainActivity", "goToBuzz() called when buzz was not enabled");
                    }
                };
            }
            MessageDialog.showDialogWithResources(activity, R.string.invalid_deep_link_dialog_title,
                    R.string.invalid_deep_link_dialog_message, listener);
        }

        this.activity.setIntent(null);
        return true;
    }
}
