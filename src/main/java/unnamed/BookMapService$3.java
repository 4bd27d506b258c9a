/*
 * Runnable that calls process on the held service each time it runs.
 */
package unnamed;

public final class BookMapService$3 implements Runnable {
    final BookMapService service;

    public BookMapService$3(BookMapService service) {
        this.service = service;
    }

    @Override
    public void run() {
        this.service.process();
    }
}
