/*
 * Dismisses the dialog, clears the fragment's dialog flag, resets its state and loads the book
 * again, regardless of any pending target.
 */
package unnamed;

import android.view.View;

final class ReloadDismissListener implements View.OnClickListener {
    final BookFragment fragment;
    final MessageDialog dialog;

    ReloadDismissListener(BookFragment fragment, MessageDialog dialog) {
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
