/*
 * Retry button of the poor-connection dialog: seeks to the pending target and schedules another
 * retry, or reloads the whole book when nothing is pending; the dialog is closed and logged either
 * way.
 */
package unnamed;

import android.view.View;

final class PoorConnectionRetryListener implements View.OnClickListener {
    final BookFragment fragment;
    final MessageDialog dialog;

    PoorConnectionRetryListener(BookFragment fragment, MessageDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        if (fragment.pendingTarget != null) {
            BookFragment.seekToPage(fragment, fragment.pendingTarget);
            fragment.scheduleRetry();
        } else {
            fragment.loadBook();
        }
        dialog.dismiss();
        fragment.dialogShowing = false;
        fragment.getAnalytics().recordScreen(ReadingStreamsLogger.Screen.POOR_CONNECTION_DIALOG);
    }
}
