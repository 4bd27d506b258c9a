/*
 * Seeks the fragment to the page before its current page each time it runs.
 */
package unnamed;

final class PreviousPageRunnable implements Runnable {
    final BookFragment fragment;

    PreviousPageRunnable(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        BookFragment.seekToPage(fragment, fragment.currentPage - 1);
    }
}
