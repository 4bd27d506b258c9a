/*
 * Adapts a download failure into the fetcher's error callback by way of notifyError, so the error
 * is posted and dropped after close; retrieveText uses it.
 */
package unnamed;

final class ErrorForwarder implements AssetDownloader.ErrorCallback {
    final BookContentFetcher fetcher;
    final BookContentFetcher.ErrorCallback callback;
    ErrorForwarder(BookContentFetcher fetcher, BookContentFetcher.ErrorCallback callback) {
        this.fetcher = fetcher;
        this.callback = callback;
    }

    @Override
    public final void onFailure(Exception e) {
        fetcher.notifyError(callback, e);

    }
}
