/*
 * Queued request to render one book with one layout key, carrying the storage policy, an optional
 * page index, two cache flags and a success callback. Sequence, rank and the error callback go to
 * QueuedTask.
 */
package unnamed;

final class BookRenderRequest extends QueuedTask {
    BookTarget bookId;
    LayoutParams key;
    StorageMode policy;
    Integer pageIndex;
    boolean resourcesCached;
    boolean instanceCached;
    AssetDownloader.LoadSuccessCallback successCallback;

    public BookRenderRequest(
            int sequence, int rank, BookTarget bookId, LayoutParams key, StorageMode policy, Integer pageIndex, boolean resourcesCached,
            boolean instanceCached, AssetDownloader.LoadSuccessCallback successCallback, AssetDownloader.ErrorCallback errorCallback) {
        super(sequence, rank, errorCallback);
        this.bookId = bookId;
        this.key = key;
        this.policy = policy;
        this.pageIndex = pageIndex;
        this.resourcesCached = resourcesCached;
        this.instanceCached = instanceCached;
        this.successCallback = successCallback;
    }

    @Override
    public boolean conflictsWith(QueuedTask r) {
        if (!(r instanceof BookRenderRequest)) {
            return false;
        }
        BookRenderRequest request = (BookRenderRequest) r;
        return request.bookId.equals(bookId) && request.key.equals(key);
    }

}
