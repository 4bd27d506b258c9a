/*
 * Publisher whose start, stop, release and finalize do nothing. Its only effect is one info log
 * line when it is constructed.
 */
package unnamed;

import android.util.Log;

final class NoOpMetricsPublisher implements MetricsPublisher {
    @Override
    public final void start() {
    }

    @Override
    public final void stop() {
    }

    NoOpMetricsPublisher() {
        Log.i("NoOpFastMetricsPublisher", "Using a no-op fast metrics publisher");
    }

    @Override
    protected final void finalize() {
    }

    @Override
    public final synchronized void release() {
    }
}
