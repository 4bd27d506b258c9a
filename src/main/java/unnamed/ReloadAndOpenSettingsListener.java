/*
 * Dismisses the dialog, clears the dialog flag, restarts the book from cleared state, and then
 * launches another app through an AppUtils helper.
 */
package unnamed;

import android.view.View;

final class ReloadAndOpenSettingsListener implements View.OnClickListener {
    final BookFragment fragment;
    final MessageDialog dialog;

    ReloadAndOpenSettingsListener(BookFragment fragment, MessageDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
        fragment.dialogShowing = false;
        fragment.clearState();
        fragment.loadBook();
        AppUtils.openKindle(fragment.getActivity());
    }
}
