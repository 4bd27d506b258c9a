/*
 * On click, dismisses the given dialog and does nothing else, so the account stays registered.
 */
package unnamed;

import android.view.View;

public final class SignOutCancelListener implements View.OnClickListener {

    final MessageDialog dialog;

    public SignOutCancelListener(final MessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View onClick) {
        this.dialog.dismiss();
    }

}
