/*
 * Receives the book-map lookup result for one named resource and, when it exists, downloads its
 * file so it is ready for later use. A missing entry is only logged, and the done callback is
 * called only after a successful fetch. The closed checks sit inside the download callbacks, so
 * the fetch itself is still started after close.
 */
package unnamed;

import android.util.Log;

import java.io.File;

public final class ResourcePreloader implements BookContentFetcher.ResourceCallback {
    final BookContentFetcher fetcher;
    final String resourceName;
    final BookContentFetcher.DoneCallback callback;
    public ResourcePreloader(BookContentFetcher fetcher, String resourceName, BookContentFetcher.DoneCallback callback) {
        this.fetcher = fetcher;
        this.resourceName = resourceName;
        this.callback = callback;
    }

    @Override
    public final void onResource(Resource value) {
        // A null result covers both a missing entry and a failed book-map load, since loadResource
        // passes null for either.
        if (value == null) {
            Log.w("BookContentProvider", "Resource " + resourceName + " not found in bookmap");
            return;
        }

        fetcher.resourceStore.fetch(fetcher.version, value.url,
                new AssetDownloader.FileListener() {
                    @Override
                    public final void onFile(File file) {
                        // A file arriving after close is ignored, so the done callback does not
                        // fire.
                        if (fetcher.closed) { return; }
                        Log.i("BookContentProvider", "Resource " + resourceName + " successfully preloaded");

                        if (callback != null) {
                            callback.onDone();
                        }
                    }
                }, new AssetDownloader.ErrorCallback() {
                    @Override
                    public final void onFailure(Exception e) {
                        // A failure is only logged, and not even that after close; the done
                        // callback is not called.
                        if (fetcher.closed) { return; }
                        Log.w("BookContentProvider", "Failed to preload resource " + resourceName, e);
                    }
        });
    }

    public interface PreloadCallback {
        void onDone();
    }
}
