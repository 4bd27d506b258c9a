/*
 * Gathers counts and values in one long-lived session event that goes out only on flush, while
 * timings and tags are each sent at once as their own event. The constructor records a one-time
 * support count, then clears the event so that later flushes start from it empty.
 */
package unnamed;

import android.content.Context;

final class ThirdPartyDcpMetricsCollector implements MetricsRecorder
{
    private final EventBuilder client;
    private final MetricEvent2 event;
    
    ThirdPartyDcpMetricsCollector(Context context, String s, String s2) {
        this.client = MetricsClientProvider.getInstance(context);
        this.event = this.client.createSessionEvent(s, s2);
        this.event.addCount("MAPAPP_DCMThirdParty_SUPPORTED", 1.0);
        this.client.record(this.event);
        this.event.clear();
        Logger.info("ThirdPartyPlatformDCPMetricsCollector", "Successfully create ThirdPartyPlatformDCPMetricsCollector");
    }
    
    private MetricEvent2 createEvent(final String s, final String s2) {
        return this.client.createEvent(s, s2);
    }
    
    @Override
    public final void flush() {
        this.client.record(this.event);
        this.event.clear();
    }
    
    @Override
    public final void incrementCounter(final String s) {
        // addCount accumulates, so repeated calls before a flush add up.
        this.event.addCount(s, 1.0);
    }
    
    @Override
    public final void recordValue(final String s, final double n) {
        // rounded to one decimal place
        this.event.setValue(s, Math.round(n * 10.0) / 10.0);
    }
    
    @Override
    public final void recordTiming(final String s, final String s2, final long n) {
        // A separate event is built here, so timings never wait for flush or mix with the session
        // counts.
        final MetricEvent2 event = this.createEvent(s, s2);
        event.addTiming(s2, n);
        this.client.record(event);
    }
    
    @Override
    public final void recordTags(final String s, final String s2, final String... array) {
        final MetricEvent2 event = this.createEvent(s, s2);
        for (final String s3 : array) {
            // Each tag becomes its own key set to 1.0.
            event.setValue(s3, 1.0);
        }
        this.client.record(event);
    }
    
    @Override
    public final void incrementWithTags(final String s, final String... array) {
        this.event.addCount(s, 1.0);
        // Example: incrementWithTags("login", "ok") adds 1 to "login" and 1 to "login:ok"; a null
        // array counts only "login".
        if (array != null) {
            for (final String s2 : array) {
                this.event.addCount(s + ":" + s2, 1.0);
            }
        }
    }
    
    @Override
    public final MetricTimer withPrefix(final String s) {
        // The prefixed recorder writes into the same session event, so its data goes out with this
        // recorder's flush.
        return new PrefixedMetricsRecorder(this.event, s);
    }
}
