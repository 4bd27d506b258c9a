// Stand-in for the outside metrics client: a reporter that owns one aggregating event and records
// it on a fixed period.
package unnamed;

import java.util.concurrent.TimeUnit;

public interface MetricBuilder {
    /** The event that values are aggregated into until the next report. */
    MetricEvent2 getEvent();

    /** Returns the aggregating event for the given program, source and aggregation. */
    MetricEvent2 createEvent(String program, String source, AggregationType aggregationType);

    /** Starts recording the aggregating event every period. */
    void setTimeout(long period, TimeUnit timeUnit);

    /** Stops the periodic recording. */
    void reset();
}
