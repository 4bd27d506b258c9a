package unnamed;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Turns throughput samples into a SpeedLevel. The current level changes only after a different
 * level holds over several samples.
 */
public final class BandwidthTracker {

    private BandwidthTracker() {
        this.estimator = new EwmaState();
        this.transitioning = false;
        this.currentQuality = new AtomicReference<SpeedLevel>(SpeedLevel.UNKNOWN);
        this.listeners = new ArrayList<Object>();
    }

    /**
     * The byte argument is ignored. This constructor lets the factory holder create the single
     * instance.
     */
    BandwidthTracker(byte b) {
        this();
    }

    /**
     * Threshold for the number of samples at the new quality required to switch to that quality
     * Once this is hit it will set the pending level to the current level
     */
    private static final double QUALITY_SWITCH_THRESHOLD = 5.0f;
    /**
     * Rates below this value are ignored
     */
    private final static double LOWEST_ACCEPVTABLE_SPEED = 10.0f;

    /**
     * Scale applied to the base quality thresholds
     */
    private final static double INERTIA_QUALITY_RATIO = 0.5f;
    private EwmaState estimator;

    private volatile boolean transitioning;
    /**
     * Null until the first transition starts.
     */
    private AtomicReference<SpeedLevel> pendingQuality;
    private int pendingSamples;
    private AtomicReference<SpeedLevel> currentQuality;

    private ArrayList<Object> listeners;

    public static final class BandwidthTrackerFactory {
        public static final BandwidthTracker INSTANCE = new BandwidthTracker((byte)0);
    }

    /**
     * Generates the quality level for the given rate.
     *
     * @param rate the estimated rate, negative if none is available
     * @return the matching quality level
     */
    private SpeedLevel getQuality(double rate) {
        if (rate < 0) {
            return SpeedLevel.UNKNOWN;
        } else if (rate < INERTIA_QUALITY_RATIO * 300.0) {
            return SpeedLevel.POOR;
        } else if (rate < INERTIA_QUALITY_RATIO * 1100.0) {
            return SpeedLevel.MODERATE;
        } else if (rate < INERTIA_QUALITY_RATIO * 4000.0) {
            return SpeedLevel.GOOD;
        } else {
            return SpeedLevel.EXCELLENT;
        }
    }

    /**
     * Resets the underlying rate estimator and the current quality.
     */
    public final void reset() {
        // An estimate of -1 makes getQuality report UNKNOWN until the next accepted sample.
        if (estimator != null) {
            estimator.estimate = -1.0;
            estimator.count = 0;
        }
        currentQuality.set(SpeedLevel.UNKNOWN);
    }

    /**
     * Adds a single rate observation to the moving estimate of mobile network speed over time.
     * @param bytesDownloaded Number of bytes downloaded with which to discriminate for "good" samples
     * @param elapsedTime     Elapsed time, measured in milliseconds
     */
    public final synchronized void addSample(long bytesDownloaded, long elapsedTime) {
        // A zero interval is skipped to avoid dividing by zero.
        if (elapsedTime == 0) {
            return;
        }

        // Bytes per millisecond times 8 gives kilobits per second. Example: 125,000 bytes over
        // 1000 ms gives 1000.
        double rate = ((bytesDownloaded * 1.0) / elapsedTime) * 8.0;

        // Rates below 10 are dropped. This also keeps zero away from Math.log.
        if (rate < LOWEST_ACCEPVTABLE_SPEED){
            return;
        }

        // Update EWMA.
        double toAdd;
        double weight = 1.0 - estimator.alpha;

        // After more than minSamples (20) samples, a geometric average with fixed alpha 0.05 is
        // used.
        if (estimator.count > estimator.minSamples) {
            // Geometric form is preferred as it remains more stable with fewer samples.
            toAdd = Math.exp(
                    (weight * Math.log(estimator.estimate)) + (estimator.alpha * Math.log(rate)));
        } else if (estimator.count > 0) {
            // Do a weighted average
            weight = weight * estimator.count / (estimator.count + 1.0);
            toAdd = Math.exp(
                    (weight * Math.log(estimator.estimate)) + ((1.0 - weight) * Math.log(rate)));
        } else {
            // Just use the first one.
            toAdd = rate;
        }

        estimator.estimate = toAdd;
        estimator.count++;
        if (transitioning) {
            pendingSamples++;
        } else {
            // The first sample at a different level only starts a transition. It is not counted
            // toward the threshold.
            if (currentQuality.get() != getQuality()) {
                transitioning = true;
                pendingQuality = new AtomicReference<SpeedLevel>(getQuality());
            }
            return;
        }

        // A sample at a different level than the pending one cancels the transition
        if (getQuality() != pendingQuality.get()) {
            transitioning = false;
            pendingSamples = 1;
        }


        // In the case where a transitioning gets at a level and holds at the level for more than X samples,
        // The transition is accepted
        if (pendingSamples >= QUALITY_SWITCH_THRESHOLD) {
            // The switch is accepted once pendingSamples reaches 5.
            transitioning = false;
            pendingSamples = 1;
            currentQuality.set(pendingQuality.get());
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i);
                currentQuality.get();
            }
        }
    }

    /**
     * Returns the quality level of the current rate estimate. Safe to call from different threads.
     *
     * @return the quality level, or UNKNOWN if none is available.
     */
    public final synchronized SpeedLevel getQuality() {
        if (estimator == null) {
            return SpeedLevel.UNKNOWN;
        }

        return getQuality(estimator.estimate);
    }


}
