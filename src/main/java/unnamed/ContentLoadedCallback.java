/*
 * Receives asset download progress for one book and hands the layout, pieces and resources to the
 * UI thread, where ContentLoadedRunnable applies them using the book target and library record
 * captured here.
 */
package unnamed;

import java.util.List;

final class ContentLoadedCallback implements AssetDownloader.ProgressListener {
    final BookFragment fragment;
    final BookTarget bookTarget;
    final BookState libraryBook;

    ContentLoadedCallback(BookFragment fragment, BookTarget bookTarget, BookState libraryBook) {
        this.fragment = fragment;
        this.bookTarget = bookTarget;
        this.libraryBook = libraryBook;
    }

    @Override
    public final void onProgress(ContentResult layout, List<PageRange> pieces, List<BookResource> resources, int totalPieces, int totalSize) {
        fragment.hostActivity.runOnUiThread(new ContentLoadedRunnable(this, layout, pieces, resources));
    }
}
