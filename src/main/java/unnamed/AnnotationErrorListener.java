/*
 * Error callback for the book-map load that only logs the failure with the book's id; it neither
 * retries nor notifies anyone.
 */
package unnamed;

import android.util.Log;

public final class AnnotationErrorListener implements BookMapLoader.ErrorCallback {
    final BookState book;
    final AnnotationsManager manager;

    public AnnotationErrorListener(AnnotationsManager annotationsManager, BookState libraryBook) {
        this.manager = annotationsManager;
        this.book = libraryBook;
    }

    @Override
    public final void onError(Exception e) {
        Log.e("AnnotationsManager", "Unable to get annotations for: " + this.book.bookId, e);
    }
}
