/*
 * Runnable that, when run, calls a static BookMapService helper on the held service.
 */
package unnamed;

public final class BookMapService$1 implements Runnable {
    final BookMapService service;

    public BookMapService$1(BookMapService service) {
        this.service = service;
    }

    @Override
    public void run() {
        BookMapService.access$1700(service);
    }
}
