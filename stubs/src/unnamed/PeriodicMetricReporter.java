// Stand-in for the outside metrics client: keeps one aggregating event and records it through the
// metrics factory on a fixed period, starting a fresh event after each report.
package unnamed;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class PeriodicMetricReporter implements MetricBuilder {
    private final EventBuilder eventBuilder;
    private final String program;
    private final String source;
    private final AggregationType aggregationType;
    private final MetricsMetadata priority;
    private final MetricsRecord channel;
    private MetricEvent2 event;
    private ScheduledExecutorService scheduler;

    public PeriodicMetricReporter(EventBuilder eventBuilder, String program, String source,
            AggregationType aggregationType, MetricsMetadata priority, MetricsRecord channel) {
        this.eventBuilder = eventBuilder;
        this.program = program;
        this.source = source;
        this.aggregationType = aggregationType;
        this.priority = priority;
        this.channel = channel;
        this.event = eventBuilder.newEvent(program, source, aggregationType,
                channel == MetricsRecord.ANONYMOUS);
    }

    @Override
    public synchronized MetricEvent2 getEvent() {
        return event;
    }

    /** The reporter owns a single event; the arguments name the one it was built for. */
    @Override
    public synchronized MetricEvent2 createEvent(String program, String source,
            AggregationType aggregationType) {
        return event;
    }

    @Override
    public synchronized void setTimeout(long period, TimeUnit timeUnit) {
        if (scheduler != null) {
            return;
        }
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                report();
            }
        }, period, period, timeUnit);
    }

    @Override
    public void reset() {
        final ScheduledExecutorService running;
        synchronized (this) {
            running = scheduler;
            scheduler = null;
        }
        if (running != null) {
            running.shutdown();
            // What was aggregated since the last report is not lost.
            report();
        }
    }

    private void report() {
        final MetricEvent2 toRecord;
        synchronized (this) {
            if (!event.hasMeasurements()) {
                return;
            }
            toRecord = event;
            event = eventBuilder.newEvent(program, source, aggregationType,
                    channel == MetricsRecord.ANONYMOUS);
        }
        eventBuilder.record(toRecord, priority, channel);
    }
}
