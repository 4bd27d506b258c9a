/*
 * Error callback for book map loading that logs the exception under a fixed tag and does nothing
 * else.
 */
package unnamed;

import android.util.Log;

public final class CancellableErrorCallback implements BookMapLoader.ErrorCallback {

    final SyncCancellation cancellation;

    public CancellableErrorCallback(final SyncCancellation cancellation) {
        this.cancellation = cancellation;
    }

    @Override
    public final void onError(final Exception e) {
        Log.e("WhisperSyncLoader", "Unable to get MRPR", e);
    }
}
