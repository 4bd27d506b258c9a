/*
 * Closes the go-to dialog and then reloads the book through reloadBook, without reading the typed
 * input.
 */
package unnamed;

import android.view.View;

final class BookDialogDismissListener implements View.OnClickListener {
    final BookFragment fragment;

    BookDialogDismissListener(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.gotoDialog.dismiss();
        BookFragment.reloadBook(fragment);
    }
}
