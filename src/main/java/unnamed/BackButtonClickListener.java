/*
 * Back button handler that closes search first, else the table of contents; only when neither is
 * open does it log the back action, run prepareExit and then call loadBook.
 */
package unnamed;

import android.view.View;

final class BackButtonClickListener implements View.OnClickListener {
    final BookFragment fragment;

    BackButtonClickListener(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        if (fragment.searchOpen) {
            fragment.closeSearch();
        } else if (fragment.tocOpen) {
            fragment.closeToc();
        } else {
            fragment.getAnalytics().recordAction(ReadingStreamsLogger.Screen.CONTROLS, ReadingStreamsLogger.ActionEvent.APP_BACK_BUTTON);
            BookFragment.prepareExit(fragment);
            fragment.loadBook();
        }
    }
}
