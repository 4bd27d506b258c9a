/*
 * Seeks the fragment to the page after its current page each time it runs.
 */
package unnamed;

final class NextPageRunnable implements Runnable {
    final BookFragment fragment;

    NextPageRunnable(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        BookFragment.seekToPage(fragment, fragment.currentPage + 1);
    }
}
