/*
 * Logs a location map download failure and hands it to the fragment's location map error handler.
 */
package unnamed;

import android.util.Log;

final class LocationMapErrorListener implements BookContentFetcher.ErrorCallback {
    final BookFragment fragment;

    LocationMapErrorListener(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onError(Exception e) {
        Log.e("BookFragment", "Failed to load download location map", e);
        BookFragment.onLocationMapError(fragment);
    }
}
