/*
 * Runs once the book map has loaded: it finds the piece whose position range contains
 * fragmentIndex and fetches that piece through the downloader's piece fetch. The downloaded file
 * itself is not used. The optional callback learns only that the piece is now available, and
 * failures are only logged.
 */
package unnamed;

import android.util.Log;

import java.io.File;

public final class FirstFragmentPreloader implements BookMapLoader.LoadCallback {
    final BookContentFetcher fetcher;
    final int fragmentIndex;
    final BookContentFetcher.PreloadCallback callback;
    public FirstFragmentPreloader(BookContentFetcher fetcher, int fragmentIndex, BookContentFetcher.PreloadCallback callback) {
        this.fetcher = fetcher;
        this.fragmentIndex = fragmentIndex;
        this.callback = callback;
    }

    @Override
    public final void onLoaded(BookContent content, int state) {
        if (fetcher.closed) {
            return;
        }

        Piece fragment = null;
        // Both range ends are inclusive and the first matching piece wins, so with pieces [1,50]
        // and [51,90], index 50 selects the first piece and 51 the second.
        if (content.manifest != null && !CollectionUtils.isEmpty(content.manifest.pieces)) {
            for (Piece element : content.manifest.pieces) {
                if (element.positionRange[0] <= fragmentIndex &&
                        fragmentIndex <= element.positionRange[1]) {
                    fragment = element;
                    break;
                }
            }
        }

        // Without a covering piece nothing is fetched and the callback is not called.
        if (fragment == null) {
            Log.w("BookContentProvider", "Failed to locate first fragment during preloading");
            return;
        }

        fetcher.resourceStore.fetchPiece(fetcher.version, fragment.url, new AssetDownloader.PieceListener() {
            @Override
            public final void onPiece(File file) {
                // The callback is optional, and it is not told which file arrived.
                if (callback != null) {
                    callback.onComplete();
                }
            }
        }, new AssetDownloader.ErrorCallback() {
            @Override
            public final void onFailure(Exception error) {
                // A download failure is only logged; the callback is not called.
                Log.w("BookContentProvider", "Failed to preload first fragment", error);
            }
        });
    }
}
