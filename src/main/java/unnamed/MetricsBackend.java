/*
 * The operations Metrics forwards to its one cached backend: building events, recording values,
 * counts and attributes on them, recording finished events, setting marketplace and country, and
 * flush and publish.
 */
package unnamed;

/**
 * An interface for interacting with the underlying metrics collection API.
 */
interface MetricsBackend {
    EventBuilder getEventBuilder();
    MetricBuilder createMetricBuilder(String namespace, String metric, AggregationType type);
    void recordEvent(final MetricEvent2 event);
    void recordAttribute(final MetricEvent2 mEvent, final String key);
    void recordAttributeValue(final MetricEvent2 mEvent, final String key, final String value);
    void recordValue(final MetricEvent2 mEvent, final String key, final double value);
    void setPreferredMarketplace(final String pfm);
    void flush();
    void recordAccumulated(final MetricEvent2 mEvent, final String key, final double value);
    void setCountryOfResidence(final String cor);
    void publish();
}
