/*
 * Byte stream listener that discards every payload, logging that collection is disabled each time,
 * and reports a buffer threshold of zero.
 */
package unnamed;

import android.util.Log;

public final class NoOpStreamLogger implements ByteStreamListener {
    @Override
    public final Integer getBufferThreshold() {
        return Integer.valueOf(0);
    }

    @Override
    public final void publishPayload(byte[] bArr) {
        Log.i("ReadingStreams", "ReadingStreams data collection is disabled, nothing recorded.");
    }
}
