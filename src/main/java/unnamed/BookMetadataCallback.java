/*
 * Passes each loaded book content straight to applyBookMap on the fragment, ignoring the total
 * size.
 */
package unnamed;

final class BookMetadataCallback implements BookMapLoader.LoadCallback {
    final BookFragment fragment;

    BookMetadataCallback(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onLoaded(BookContent content, int totalSize) {
        BookFragment.applyBookMap(fragment, content);
    }
}
