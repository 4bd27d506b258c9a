/*
 * Delivers a downloaded file to a TextCallback as a file: URL instead of its content, skipping
 * delivery after the fetcher closes.
 */
package unnamed;

import java.io.File;

final class PathDelivery implements AssetDownloader.FileListener {
    final BookContentFetcher fetcher;
    final BookContentFetcher.TextCallback callback;
    PathDelivery(BookContentFetcher fetcher, BookContentFetcher.TextCallback callback) {
        this.fetcher = fetcher;
        this.callback = callback;
    }

    @Override
    public final void onFile(File file) {
        if (fetcher.closed) {
            return;
        }

        callback.onText("file://" + file.getPath());
    }
}
