// Stand-in for the outside metrics client: the factory that creates metric events and records
// them.
package unnamed;

public interface EventBuilder {
    MetricEvent2 newEvent(String program, String source);

    MetricEvent2 newEvent(String program, String source, AggregationType aggregationType);

    MetricEvent2 newEvent(String program, String source, AggregationType aggregationType,
            boolean anonymous);

    void record(MetricEvent2 event);

    void record(MetricEvent2 event, MetricsMetadata priority, MetricsRecord channel);

    /** Creates an event that several threads may add values to at once. */
    MetricEvent2 getEvent(String program, String source);
}
