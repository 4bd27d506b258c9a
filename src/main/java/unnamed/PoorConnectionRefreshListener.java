/*
 * Refresh button of the poor-connection dialog: navigates to the fragment's target page if one is
 * set, otherwise reloads content, then dismisses the dialog and logs the screen.
 */
package unnamed;

import android.view.View;

final class PoorConnectionRefreshListener implements View.OnClickListener {
    final BookFragment fragment;
    final MessageDialog dialog;

    PoorConnectionRefreshListener(BookFragment fragment, MessageDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        if (fragment.targetPage != null) {
            BookFragment.navigatePendingPage(fragment, fragment.targetPage);
        } else {
            BookFragment.reloadContent(fragment);
        }

        // Dismissal follows the navigation or reload, so the dialog closes in both cases.
        dialog.dismiss();
        fragment.dialogShowing = false;
        fragment.getAnalytics().recordScreen(ReadingStreamsLogger.Screen.POOR_CONNECTION_DIALOG);
    }
}
