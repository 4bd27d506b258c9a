package unnamed;

/**
 * Render request for a book under a specific render configuration.
 */
final class BookRenderRequest extends RenderRequest {
    BookId bookId;
    ContentKey key;
    CachePolicy policy;
    Integer pageIndex;
    boolean resourcesCached;
    boolean instanceCached;
    BookMapService.LoadSuccessCallback successCallback;

    public BookRenderRequest(
            int sequence, int rank, BookId bookId, ContentKey key, CachePolicy policy, Integer pageIndex, boolean resourcesCached,
            boolean instanceCached, BookMapService.LoadSuccessCallback successCallback, BookMapService.LoadErrorCallback errorCallback) {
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
    public boolean conflictsWith(RenderRequest r) {
        if (!(r instanceof BookRenderRequest)) {
            return false;
        }
        BookRenderRequest request = (BookRenderRequest) r;
        return request.bookId.equals(bookId) && request.key.equals(key);
    }

}
