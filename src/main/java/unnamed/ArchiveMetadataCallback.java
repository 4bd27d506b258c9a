/*
 * Fills the loading view's title and author from loaded book content, but only while that view is
 * still loading.
 */
package unnamed;

final class ArchiveMetadataCallback implements BookMapLoader.LoadCallback {
    final BookFragment fragment;

    ArchiveMetadataCallback(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onLoaded(BookContent content, int totalSize) {
        BookLoadingView loadingView = fragment.loadingView;
        String title = content.title;
        String author = content.author;
        if (loadingView.loading) {
            // Existing text wins: each field is set only if it is currently empty, so a value
            // shown earlier is not overwritten.
            if (StringUtils2.isEmpty(loadingView.titleTextView.getText())) {
                loadingView.titleTextView.setText(title);
            }
            if (StringUtils2.isEmpty(loadingView.authorTextView.getText())) {
                loadingView.authorTextView.setText(author);
            }
        }
    }
}
