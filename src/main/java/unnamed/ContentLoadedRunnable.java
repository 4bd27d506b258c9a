/*
 * Runs on the UI thread after asset download progress and decides whether the loaded content can
 * be applied to the fragment.
 */
package unnamed;

import java.util.List;

final class ContentLoadedRunnable implements Runnable {
    final ContentLoadedCallback outer;
    final ContentResult layout;
    final List pieces;
    final List resources;

    ContentLoadedRunnable(ContentLoadedCallback outer, ContentResult layout, List pieces, List resources) {
        this.outer = outer;
        this.layout = layout;
        this.pieces = pieces;
        this.resources = resources;
    }

    @Override
    public final void run() {
        // A missing layout, or empty pieces or resources, means there is nothing to show.
        if (layout == null || CollectionUtils.isEmpty(pieces) || CollectionUtils.isEmpty(resources)) {
            BookFragment.onContentUnavailable(outer.fragment, layout);
            return;
        }
        // Content is also dropped if the book id no longer matches the fragment's text setting, or
        // the target page or book target is gone.
        if (!outer.fragment.bookId.equals(outer.fragment.textSetting) || outer.fragment.targetPage == null || outer.fragment.bookTarget == null) {
            BookFragment.onContentUnavailable(outer.fragment, layout);
            return;
        }

        outer.fragment.textSetting = outer.libraryBook.readingState;
        outer.fragment.downloadStatus = outer.libraryBook.mediaState;
        BookFragment.applyLoadedContent(outer.fragment);
    }
}
