/*
 * Logs a failed book-map load during first-fragment preloading, and does nothing once the fetcher
 * is closed; the preload callback is never called for it.
 */
package unnamed;

import android.util.Log;

public final class FirstFragmentPreloadError implements BookMapLoader.ErrorCallback {
    final BookContentFetcher fetcher;
    public FirstFragmentPreloadError(BookContentFetcher fetcher) {
        this.fetcher = fetcher;
    }

    @Override
    public final void onError(Exception error) {
        if (fetcher.closed) {
            return;
        }

        Log.w("BookContentProvider", "Failed to preload first fragment", error);
    }
}
