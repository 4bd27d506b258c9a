/*
 * Routes a voucher download failure from retrieve or FileDeliveryForwarder into the fetcher's
 * notifyError, so it is posted and suppressed after close.
 */
package unnamed;

final class ErrorForwarderB implements AssetDownloader.ErrorCallback {
    final BookContentFetcher fetcher;
    final BookContentFetcher.ErrorCallback callback;

    ErrorForwarderB(BookContentFetcher fetcher, BookContentFetcher.ErrorCallback callback) {
        this.fetcher = fetcher;
        this.callback = callback;
    }

    @Override
    public final void onFailure(Exception e) {
        fetcher.notifyError(callback, e);
    }
}
