/*
 * accept delegates to the static BookMapLoader.isComplete, so the answer never depends on the
 * loader the filter was built with.
 */
package unnamed;

/**
 * A filter that accepts only maps whose metadata is marked complete.
 */
final class CompleteMapFilter implements BookMapLoader.MapFilter {
    final BookMapLoader loader;

    CompleteMapFilter(BookMapLoader loader2) {
        this.loader = loader2;
    }

    @Override
    public final boolean accept(BookContent bookContent) {
        return BookMapLoader.isComplete(bookContent);
    }
}
