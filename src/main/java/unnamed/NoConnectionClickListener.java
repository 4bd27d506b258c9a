/*
 * Handles the no-connection button: while offline it shows a no-connection error dialog, otherwise
 * it retries loading the book through retryLoad.
 */
package unnamed;

import android.view.View;

import com.amazon.klite.R;

final class NoConnectionClickListener implements View.OnClickListener {
    final BookFragment fragment;

    NoConnectionClickListener(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        if (fragment.offline) {
            MapAccountHelper.showErrorDialog(fragment.getActivity(), fragment.getString(R.string.error_dialog_no_connection_message), true, 0);
        } else {
            BookFragment.retryLoad(fragment);
        }
    }
}
