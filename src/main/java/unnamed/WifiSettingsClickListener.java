/*
 * Offline dialog button that opens the system Wi-Fi settings. When no target is pending it first
 * closes the dialog, logs the screen and restarts the book; with a pending target the dialog stays
 * open.
 */
package unnamed;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

final class WifiSettingsClickListener implements View.OnClickListener {
    final BookFragment fragment;
    final MessageDialog dialog;

    WifiSettingsClickListener(BookFragment fragment, MessageDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        if (fragment.pendingTarget == null) {
            dialog.dismiss();
            fragment.dialogShowing = false;
            fragment.getAnalytics().recordScreen(ReadingStreamsLogger.Screen.OFFLINE_DIALOG);
            fragment.clearState();
            fragment.loadBook();
        }

        fragment.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
}
