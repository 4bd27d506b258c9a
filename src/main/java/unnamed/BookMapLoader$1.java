package unnamed;

/**
 * A filter that accepts only maps whose metadata is marked complete.
 */
final class BookMapLoader$1 implements BookMapLoader.MapFilter {
    final BookMapLoader loader;

    BookMapLoader$1(BookMapLoader loader2) {
        this.loader = loader2;
    }

    @Override
    public final boolean accept(BookContent bookContent) {
        return BookMapLoader.isComplete(bookContent);
    }
}
