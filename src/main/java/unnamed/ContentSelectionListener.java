/*
 * Connects bookmark list events to the fragment: a selection navigates and logs a metric,
 * selectability defers to the fragment, and a dismissal toggles the bookmark at that location and
 * refreshes.
 */
package unnamed;

final class ContentSelectionListener implements BookmarkAdapter.AdapterListener {
    final BookFragment fragment;

    ContentSelectionListener(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(int location, boolean anim) {
        // Navigation happens only for animated selections, but the metric is logged either way.
        if (anim) {
            BookFragment.navigateToPage(fragment, location);
        }

        Metrics.logAccumulatedEvent(Metrics.Screen.BOOKMARK, Metrics.EventName.BOOKMARK_NAVIGATED_TO, 1.0, fragment.hostActivity);
    }

    @Override
    public final boolean isItemSelectable(int location) {
        return fragment.isItemSelectable(location);
    }

    @Override
    public final void onItemDismissed(int location) {
        fragment.bookmarkStore.toggleBookmark(fragment.bookTarget, location);
        fragment.refreshContent();
    }
}
