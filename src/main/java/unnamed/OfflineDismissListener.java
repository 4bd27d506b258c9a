/*
 * Dismisses the offline dialog, clears the dialog flag, and restarts the book from cleared state
 * whether or not a target is pending.
 */
package unnamed;

import android.view.View;

final class OfflineDismissListener implements View.OnClickListener {
    final BookFragment fragment;
    final MessageDialog dialog;

    OfflineDismissListener(BookFragment fragment, MessageDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
        fragment.dialogShowing = false;
        fragment.clearState();
        fragment.loadBook();
    }
}
