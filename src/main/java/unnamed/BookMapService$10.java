package unnamed;

public final class BookMapService$10 implements Runnable {
    final BookMapService service;
    final BookId bookId;

    public BookMapService$10(BookMapService service, BookId bookId) {
        this.service = service;
        this.bookId = bookId;
    }

    @Override
    public void run() {
        // Passes a null ContentKey with the STREAMED policy.
        BookMapService.access$1300(service, this.bookId, null, CachePolicy.STREAMED);
    }
}
