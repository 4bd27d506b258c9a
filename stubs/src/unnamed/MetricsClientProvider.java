// Stand-in for the outside metrics client: the process-wide provider of the metrics factory and of
// the device and account facts that recorded events are sent with. Recorded events are kept in a
// bounded in-memory queue until the metrics manager publishes them.
package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The setters keep device and account facts in static fields that record() reads under the class
 * lock, so each record carries the values set at that moment. The builder is made lazily on first
 * request, and drainPending hands its queue over and empties it.
 */
public final class MetricsClientProvider {
    private static final String TAG = "MetricsClient";
    /** Oldest records are dropped once this many wait for publishing. */
    private static final int MAX_PENDING = 500;

    private static TokenSupplier tokenSupplier;
    private static String deviceType;
    private static String deviceSerialNumber;
    private static String preferredMarketplace;
    private static String countryOfResidence;
    private static LocalEventBuilder eventBuilder;

    private MetricsClientProvider() {
    }

    public static synchronized void setOAuthHelper(Context context, TokenSupplier supplier) {
        tokenSupplier = supplier;
    }

    public static synchronized void setDeviceType(Context context, String type) {
        deviceType = type;
    }

    public static synchronized void setDeviceSerialNumber(Context context, String serial) {
        deviceSerialNumber = serial;
    }

    public static synchronized void setPreferredMarketplace(Context context, String marketplace) {
        preferredMarketplace = marketplace;
    }

    public static synchronized void setCountryOfResidence(Context context, String country) {
        countryOfResidence = country;
    }

    public static synchronized EventBuilder getEventBuilder(Context context) {
        if (eventBuilder == null) {
            eventBuilder = new LocalEventBuilder();
        }
        return eventBuilder;
    }

    /** Takes every record waiting for publishing, oldest first. */
    public static synchronized List<String> drainPending() {
        if (eventBuilder == null) {
            return new ArrayList<String>();
        }
        final List<String> drained = new ArrayList<String>(eventBuilder.pending);
        eventBuilder.pending.clear();
        return drained;
    }

    private static final class LocalEventBuilder implements EventBuilder {
        final List<String> pending = new ArrayList<String>();

        @Override
        public MetricEvent2 newEvent(String program, String source) {
            return new MetricEvent2(program, source, null, false);
        }

        @Override
        public MetricEvent2 newEvent(String program, String source, AggregationType aggregationType) {
            return new MetricEvent2(program, source, aggregationType, false);
        }

        @Override
        public MetricEvent2 newEvent(String program, String source, AggregationType aggregationType,
                boolean anonymous) {
            return new MetricEvent2(program, source, aggregationType, anonymous);
        }

        @Override
        public void record(MetricEvent2 event) {
            record(event, MetricsMetadata.NORMAL,
                    event.anonymous ? MetricsRecord.ANONYMOUS : MetricsRecord.NON_ANONYMOUS);
        }

        @Override
        public void record(MetricEvent2 event, MetricsMetadata priority, MetricsRecord channel) {
            final String line;
            synchronized (MetricsClientProvider.class) {
                line = priority + " " + channel
                        + " deviceType=" + deviceType
                        + " serial=" + deviceSerialNumber
                        + " pfm=" + preferredMarketplace
                        + " cor=" + countryOfResidence
                        + " " + event;
                // Removing from the front keeps only the newest 500 records, and remove(0) shifts
                // every remaining element.
                if (pending.size() >= MAX_PENDING) {
                    pending.remove(0);
                }
                pending.add(line);
            }
            Log.d(TAG, "Recorded " + line);
        }

        @Override
        public MetricEvent2 getEvent(String program, String source) {
            return new MetricEvent2(program, source, null, false);
        }
    }
}
