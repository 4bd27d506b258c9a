/*
 * Runs bandwidth sampling on its own HandlerThread and feeds the shared BandwidthTracker. A
 * MSG_START message takes a sample and re-posts itself every 1000 ms until a MSG_HALT message
 * takes a final sample and removes the queued repeat. Each sample reads the app UID's byte count
 * from TrafficReader and passes it along with the time since the previous sample. pendingCount
 * counts active users, and release halts sampling when that count reaches zero.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

public final class BandwidthSampler
{
    /**
     * Count of outstanding users. isActive is true while it is nonzero, and only the decrement
     * that lands on exactly 0 sends a halt.
     */
    public AtomicInteger pendingCount;
    /**
     * Holds the elapsedRealtime of the previous sample. It starts at 0, so the first interval
     * spans the whole time since boot.
     */
    public long lastSampleTime;
    private HandlerThread thread;
    public Handler handler;
    final BandwidthTracker estimator;

    private BandwidthSampler(BandwidthTracker estimator)
    {
        this.estimator = estimator;
        pendingCount = new AtomicInteger();
        thread = new HandlerThread("ParseThread");
        thread.start();
        handler = new SamplingHandler(thread.getLooper());
    }

    public static final class InstanceHolder {
        public static final BandwidthSampler INSTANCE = new BandwidthSampler(BandwidthTracker.BandwidthTrackerFactory.INSTANCE);
    }

    public final boolean isActive()
    {
        return pendingCount.get() != 0;
    }

    public final void release()
    {
        // decrement the request count, and if it becomes zero, release
        // the sampler
        if (pendingCount.decrementAndGet() == 0) {
            handler.sendEmptyMessage(SamplingHandler.MSG_HALT);
        }
    }

    final class SamplingHandler extends Handler {
        public static final int MSG_START = 1;
        public static final int MSG_HALT = 2;
        public static final int MSG_SAMPLE_PERIOD_MS = 1000;

        public SamplingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case MSG_START:
                    sample();
                    sendEmptyMessageDelayed(MSG_START, SamplingHandler.MSG_SAMPLE_PERIOD_MS);
                    return;

                case MSG_HALT:
                    sample();
                    // Dropping the queued MSG_START ends the self-reposting loop; the sample just
                    // above still records one last reading.
                    removeMessages(MSG_START);
                    return;

                default:
                    throw new IllegalArgumentException("Unknown what=" + message.what);
            }
        }

        private void sample() {
            long bytes = TrafficReader.getInstance().getBytesForUid(android.os.Process.myUid());
            synchronized (this) {
                long currentTimeMillis = SystemClock.elapsedRealtime();

                // A value of -1 means no reading was available, so the sample is skipped.
                // lastSampleTime still advances, so the next interval starts from now.
                if (bytes != -1) {
                    estimator.addSample(bytes,  currentTimeMillis - lastSampleTime);
                }

                lastSampleTime = currentTimeMillis;
            }
        }
    }
}
