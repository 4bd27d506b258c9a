/*
 * Sends counters and timers to the Fire OS metrics service through one shared event plus
 * short-lived per-call events. Counter updates and timers from createTimer go into the shared
 * event, which reaches the service only when flush records and clears it. recordTimer and
 * incrementCounters instead build a separate event and record it at once.
 */
package unnamed;

import android.content.Context;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;

public final class FireOsMetricsRecorder implements MetricsRecorder {
    private final MetricsFactory metricsFactory;
    private final MetricEvent metricEvent;

    FireOsMetricsRecorder(Context context, String domain, String sourceClassName) {
        this.metricsFactory = AndroidMetricsFactoryImpl.getInstance(context);
        // The shared event must exist before the constructor records into it, and is cleared right
        // after so the one-off support counter is not sent again on the first flush.
        this.metricEvent = this.metricsFactory.createConcurrentMetricEvent(domain, sourceClassName);
        this.metricEvent.addCounter("MAPAPP_DCMFireOS_SUPPORTED", 1.0d);
        this.metricsFactory.record(this.metricEvent);
        this.metricEvent.clear();
        Logger.info("FireOSPlatformDCPMetricsCollector", "Successfully create FireOSPlatformDCPMetricsCollector.");
    }

    private MetricEvent createEvent(String domain, String sourceClassName) {
        return this.metricsFactory.createMetricEvent(domain, sourceClassName);
    }

    @Override
    public final void flush() {
        // Clearing after recording starts the next batch empty; without it, each flush would
        // resend earlier counts.
        this.metricsFactory.record(this.metricEvent);
        this.metricEvent.clear();
    }

    @Override
    public final void incrementCounter(String counterName) {
        this.metricEvent.incrementCounter(counterName, 1.0d);
    }

    @Override
    public final void incrementCounterBy(String counterName, double value) {
        // rounded to one decimal place
        this.metricEvent.incrementCounter(counterName, ((double) Math.round(10.0d * value)) / 10.0d);
    }

    @Override
    public final void recordTimer(String domain, String sourceClassName, long time) {
        MetricEvent event = createEvent(domain, sourceClassName);
        // The timer takes its name from sourceClassName, so the class name is used both as the
        // event source and as the timer name.
        event.addTimer(sourceClassName, time);
        this.metricsFactory.record(event);
    }

    @Override
    public final void incrementCounters(String domain, String sourceClassName, String... counterNames) {
        MetricEvent event = createEvent(domain, sourceClassName);
        for (String counterName : counterNames) {
            event.incrementCounter(counterName, 1.0d);
        }
        this.metricsFactory.record(event);
    }

    @Override
    public final void addCounters(String counterName, String... subCounterNames) {
        this.metricEvent.addCounter(counterName, 1.0d);
        if (subCounterNames != null) {
            for (String subCounterName : subCounterNames) {
                // Each sub-counter is named "counter:sub", so addCounters("A", "x") adds 1 to both
                // "A" and "A:x"; a null array adds only the main counter.
                this.metricEvent.addCounter(counterName + ":" + subCounterName, 1.0d);
            }
        }
    }

    @Override
    public final MetricTimer createTimer(String domain) {
        // The timer gets the shared event, so what it writes is sent with the next flush.
        return new MetricEventTimer(this.metricEvent, domain);
    }
}
