/*
 * Runnable that records a book, a content key and a width and height as the service's pending
 * request, then calls process only if isReady returns true.
 */
package unnamed;

public final class BookMapService$18 implements Runnable {
    final BookMapService service;
    final BookId bookId;
    final ContentKey key;
    final int width;
    final int height;

    public BookMapService$18(BookMapService service, BookId bookId, ContentKey key, int width, int height) {
        this.service = service;
        this.bookId = bookId;
        this.key = key;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        // The fields are written before the readiness check so that process sees this request; a
        // later run overwrites them, so only the newest stays pending.
        this.service.pendingBookId = this.bookId;
        this.service.pendingKey = this.key;
        this.service.pendingWidth = this.width;
        this.service.pendingHeight = this.height;
        if(this.service.isReady()) {
            this.service.process();
        }

    }
}
