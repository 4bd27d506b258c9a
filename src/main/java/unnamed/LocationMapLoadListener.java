/*
 * Parses downloaded location map text into a page array on the calling thread and shows it through
 * runOnUiThread; a parse failure is logged and routed to the location map error handler.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;

final class LocationMapLoadListener implements BookContentFetcher.ContentCallback {
    final BookFragment fragment;

    LocationMapLoadListener(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onContent(String content) {
        try {
            // Skipped once the fragment is detached.
            if (!fragment.isAdded()) {
                return;
            }

            // Parsing finishes before the post, so only a complete array reaches showLocationMap.
            final PageArray pages = PageArray.parse(content);
            fragment.hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BookFragment.showLocationMap(fragment, pages);
                }
            });
        } catch (IOException e) {
            Log.e("BookFragment", "Failed to open and parse location map file", e);
            BookFragment.onLocationMapError(fragment);
        }
    }
}
