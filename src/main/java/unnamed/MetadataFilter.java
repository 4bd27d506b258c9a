/*
 * Map filter that accepts a book content entry only when its available flag is set.
 */
package unnamed;

final class MetadataFilter implements BookMapLoader.MapFilter {
    final BookFragment fragment;

    MetadataFilter(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean accept(BookContent content) {
        return content.available;
    }
}
