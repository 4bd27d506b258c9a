/*
 * Drives page seeking from the seek bar: while dragging it shows an overlay and labels the hovered
 * page, and on release it seeks to that page and clears the seeking state. Pages are bar progress
 * plus the fragment's page offset, so with offset 1, progress 9 means page 10.
 */
package unnamed;

import android.view.View;
import android.widget.SeekBar;

final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    final BookFragment fragment;

    SeekBarChangeListener(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        BookFragment.updatePageLabel(fragment, progress + fragment.pageOffset);

        // With accessibility enabled, every progress change is applied right away.
        if (AccessibilityUtils.isAccessibilityEnabled(fragment.hostActivity)) {
            onStopTrackingTouch(seekBar);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        fragment.seekOverlay.setVisibility(View.VISIBLE);
        // The label starts at the current page, not the bar position, until the first progress
        // change.
        BookFragment.updatePageLabel(fragment, fragment.currentPage);
        fragment.seeking = true;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        int page = seekBar.getProgress() + fragment.pageOffset;

        // Unavailable pages are still sought; the attempt is only logged, split by offline state.
        if (!fragment.isPageAvailable(page)) {
            if (fragment.offline) {
                fragment.getAnalytics().recordAction(ReadingStreamsLogger.Screen.TABLE_OF_CONTENTS, ReadingStreamsLogger.ActionEvent.SEEKBAR_NAVIGATE_TO_UNAVAILABLE_PAGE_OFFLINE);
            } else {
                fragment.getAnalytics().recordAction(ReadingStreamsLogger.Screen.TABLE_OF_CONTENTS, ReadingStreamsLogger.ActionEvent.SEEKBAR_NAVIGATE_TO_UNAVAILABLE_PAGE_ONLINE);
            }
        }

        BookFragment.seekToPage(fragment, page);
        fragment.seekOverlay.setVisibility(View.GONE);
        fragment.seeking = false;
        BookFragment.onSeekFinished(fragment);
        BookFragment.onSeekStopped();
    }
}
