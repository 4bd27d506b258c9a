/*
 * MetricsBackend that records nothing: every record, publish, flush and setter call returns
 * without effect. Builder getters return one of two anonymous builders, created once per instance.
 * Their event factories return null, so callers receive null events instead of objects they can
 * fill.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

public final class NoOpAnalytics implements MetricsBackend {
    /**
     * Returned by createMetricBuilder for any arguments; getEvent and createEvent both yield null,
     * and setTimeout and reset do nothing.
     */
    MetricBuilder metricBuilder = new MetricBuilder() {
        @Override
        public final MetricEvent2 getEvent() {
            return null;
        }

        @Override
        public final MetricEvent2 createEvent(String str, String str2, AggregationType aggregationType) {
            return null;
        }

        @Override
        public final void setTimeout(long j, TimeUnit timeUnit) {
        }

        @Override
        public final void reset() {
        }
    };
    /**
     * Returned by getEventBuilder. Each newEvent overload and getEvent return null, and both
     * record overloads ignore their arguments.
     */
    EventBuilder eventBuilder = new EventBuilder() {
        @Override
        public final MetricEvent2 newEvent(String str, String str2) {
            return null;
        }

        @Override
        public final MetricEvent2 newEvent(String str, String str2, AggregationType aggregationType) {
            return null;
        }

        @Override
        public final MetricEvent2 newEvent(String str, String str2, AggregationType aggregationType, boolean z) {
            return null;
        }

        @Override
        public final void record(MetricEvent2 metricEvent2) {
        }

        @Override
        public final void record(MetricEvent2 metricEvent2, MetricsMetadata metricsMetadata, MetricsRecord metricsRecord) {
        }

        @Override
        public final MetricEvent2 getEvent(String str, String str2) {
            return null;
        }
    };

    @Override
    public final EventBuilder getEventBuilder() {
        return this.eventBuilder;
    }

    @Override
    public final MetricBuilder createMetricBuilder(String str, String str2, AggregationType aggregationType) {
        // Ignores all three arguments and always returns the same shared builder.
        return this.metricBuilder;
    }

    @Override
    public final void publish() {
    }

    @Override
    public final void recordEvent(MetricEvent2 metricEvent2) {
    }

    @Override
    public final void recordAttribute(MetricEvent2 metricEvent2, String str) {
    }

    @Override
    public final void recordValue(MetricEvent2 metricEvent2, String str, double d) {
    }

    @Override
    public final void recordAttributeValue(MetricEvent2 metricEvent2, String str, String str2) {
    }

    @Override
    public final void setPreferredMarketplace(String str) {
    }

    @Override
    public final void flush() {
    }

    @Override
    public final void recordAccumulated(MetricEvent2 metricEvent2, String str, double d) {
    }

    @Override
    public final void setCountryOfResidence(String str) {
    }
}
