/*
 * On click, dismisses the dialog and starts deregistration with a progress dialog shown.
 * Deregistration waits for a library sync, deregisters the account, then opens the splash screen.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

public final class SignOutConfirmListener implements View.OnClickListener {

    final MessageDialog dialog;

    final Activity activity;

    public SignOutConfirmListener(final MessageDialog dialog, final Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onClick(final View onClick) {
        this.dialog.dismiss();
        MapAccountHelper.deregister(this.activity, true);
    }

}
