/*
 * Logs a table of contents download failure and passes it to the fragment's table of contents
 * error handler.
 */
package unnamed;

import android.util.Log;

final class TocErrorListener implements BookContentFetcher.ErrorCallback {
    final BookFragment fragment;

    TocErrorListener(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onError(Exception e) {
        Log.e("BookFragment", "Failed to download TOC", e);
        BookFragment.onTocError(fragment);
    }
}
