package unnamed;

import java.util.concurrent.Callable;

/**
 * Callable wrapper that returns the accessor's result for the given policy.
 */
public final class BookMapService$7 implements Callable {
    final BookMapService service;
    final CachePolicy policy;

    public BookMapService$7(BookMapService service, CachePolicy policy) {
        this.service = service;
        this.policy = policy;
    }

    @Override
    public Object call() throws Exception {
        return BookMapService.access$1800(this.service, this.policy);
    }
}
