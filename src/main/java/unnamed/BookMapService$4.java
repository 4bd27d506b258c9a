/*
 * Runnable that, when run, asks the held service to prepare the book whose id it captured at
 * construction.
 */
package unnamed;

public final class BookMapService$4 implements Runnable {
    final BookMapService service;
    final BookId bookId;

    public BookMapService$4(BookMapService service, BookId bookId) {
        this.service = service;
        this.bookId = bookId;
    }

    @Override
    public void run() {
        this.service.prepareBook(this.bookId);
    }
}
