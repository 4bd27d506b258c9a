/*
 * Retry button of the offline dialog: dismisses it, clears the dialog flag, logs the screen, and
 * restarts the book load only when no target is pending.
 */
package unnamed;

import android.view.View;

final class OfflineDialogRetryListener implements View.OnClickListener {
    final BookFragment fragment;
    final MessageDialog dialog;

    OfflineDialogRetryListener(BookFragment fragment, MessageDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        fragment.dialogShowing = false;
        fragment.getAnalytics().recordScreen(ReadingStreamsLogger.Screen.OFFLINE_DIALOG);

        if (fragment.pendingTarget == null) {
            fragment.clearState();
            fragment.loadBook();
        }
    }
}
