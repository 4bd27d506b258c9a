/*
 * Handles the go-to dialog's confirm button: parses the typed page number, rejects invalid input
 * with a toast, logs when the page is unavailable, then seeks, dismisses the dialog and reloads.
 */
package unnamed;

import android.view.View;
import android.widget.Toast;

import com.amazon.klite.R;

import java.util.concurrent.TimeUnit;

final class GotoLocationClickListener implements View.OnClickListener {
    final BookFragment fragment;
    /**
     * Last invalid-input toast, kept so repeated taps replace it instead of stacking.
     */
    private Toast lastToast;

    GotoLocationClickListener(BookFragment fragment) {
        this.fragment = fragment;
        this.lastToast = null;
    }

    @Override
    public final void onClick(View v) {
        String text = fragment.gotoDialog.inputField.getText().toString();
        Integer number = BookFragment.parsePageNumber(fragment, text);

        // Null from parsePageNumber means the text is not a valid location; the dialog stays open.
        if (number == null) {
            if (lastToast != null) {
                lastToast.cancel();
            }

            lastToast = Toast.makeText(fragment.getActivity().getApplicationContext(),
                    fragment.getString(R.string.book_toc_goto_invalid_location),
                    Toast.LENGTH_SHORT);
            lastToast.show();
            return;
        }

        // Timestamp in milliseconds from the monotonic clock, not wall-clock time.
        fragment.lastGotoTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());

        // An unavailable page is still navigated to; it is only logged, separately for offline and
        // online.
        if (!fragment.isPageAvailable(number)) {
            if (fragment.offline) {
                fragment.getAnalytics().recordAction(ReadingStreamsLogger.Screen.GOTO, ReadingStreamsLogger.ActionEvent.GOTO_UNAVAILABLE_PAGE_OFFLINE);
            } else {
                fragment.getAnalytics().recordAction(ReadingStreamsLogger.Screen.GOTO, ReadingStreamsLogger.ActionEvent.GOTO_UNAVAILABLE_PAGE_ONLINE);
            }
        }

        BookFragment.seekToPageFromInput(fragment, number);
        fragment.gotoDialog.dismiss();
        BookFragment.reloadBook(fragment);
    }
}
