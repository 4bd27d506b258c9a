package unnamed;

/**
 * Deferred call of the same accessor with a caller-supplied key and policy.
 */
public final class BookMapService$11 implements Runnable {
    final BookMapService service;
    final BookId bookId;
    final ContentKey key;
    final CachePolicy policy;

    public BookMapService$11(BookMapService service, BookId bookId, ContentKey key, CachePolicy policy) {
        this.service = service;
        this.bookId = bookId;
        this.key = key;
        this.policy = policy;
    }

    @Override
    public void run() {
        BookMapService.access$1300(service, this.bookId, this.key, this.policy);
    }
}
