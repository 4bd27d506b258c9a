/*
 * Adapts the MetricsManager client library to MetricsBackend. The constructor configures
 * MetricsClientProvider with the device identity and OAuth helper, initializes MetricsManager with
 * the provider's event builder, and sets marketplace and country. Record methods add names and
 * values to caller-supplied events and ignore null events, while recordEvent hands a non-empty
 * event to the provider's event builder. publish sends through the MetricsManager singleton.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.amazon.client.metrics.MetricsManager;

import java.util.concurrent.TimeUnit;

public final class PmetManager implements MetricsBackend {
    private Context context;
    /**
     * Fixed once from the login state at construction, then attached to every recorded event and
     * to the periodic builder.
     */
    private MetricsRecord anonymity;
    /**
     * Created on the first createMetricBuilder call and then kept for the life of this object.
     */
    private MetricBuilder anonymousMetricBuilder = null;
    private static final TimeUnit TIMEOUT_UNIT = TimeUnit.SECONDS;
    private static final MetricsMetadata LOG_LEVEL = MetricsMetadata.NORMAL;

    public PmetManager(Context context) {
        Log.i("PMET", "Initializing PMET");
        // Only the application context is stored; the anonymity check and the locale lookups below
        // still use the passed context.
        this.context = context.getApplicationContext();
        this.anonymity = MapAccountHelper.isAnonymousUser(context) ?
                MetricsRecord.ANONYMOUS : MetricsRecord.NON_ANONYMOUS;

        String deviceType = DeviceInfo2.getDeviceTypeId(this.context);
        String serial = DeviceInfo2.getDeviceSerialNumber(this.context);
        MetricsClientProvider.setOAuthHelper(this.context,
                new PmeOAuthHelper(this.context));
        MetricsClientProvider.setDeviceType(this.context, deviceType);
        MetricsClientProvider.setDeviceSerialNumber(this.context, serial);
        // The provider is given the device type, serial and OAuth helper before
        // MetricsManager.initialize takes its event builder.
        MetricsManager.initialize(deviceType, serial,
                MetricsClientProvider.getEventBuilder(this.context), this.context);

        String marketplaceId = Marketplace.fromLocale(context).marketplaceId;
        String countryId = RegionConfig.fromDevice(context).countryCode;
        // Both values must be non-empty; if either is missing, neither is set.
        if (!StringUtils2.isEmpty(marketplaceId)
                && !StringUtils2.isEmpty(countryId)) {
            setPreferredMarketplace(marketplaceId);
            setCountryOfResidence(countryId);
        }
    }

    @Override
    public final void setPreferredMarketplace(String pfm) {
        MetricsClientProvider.setPreferredMarketplace(context, pfm);
        // Writes the value into the provider and also directly onto the field of the
        // MetricsManager singleton.
        MetricsManager.getInstance().preferredMarketplace = pfm;
        Log.d("PMET", "Setting PFM to: " + pfm);
    }

    @Override
    public final void setCountryOfResidence(String cor) {
        MetricsClientProvider.setCountryOfResidence(context, cor);
        MetricsManager.getInstance().countryOfResidence = cor;
        Log.d("PMET", "Setting COR to: " + cor);
    }

    @Override
    public final EventBuilder getEventBuilder() {
        return MetricsClientProvider.getEventBuilder(context);
    }

    @Override
    public final void recordEvent(MetricEvent2 event) {
        // Events that are null or carry no data points are dropped silently.
        if (event != null && !event.getDataPoints().isEmpty()) {
            MetricsClientProvider.getEventBuilder(context).record(event, LOG_LEVEL, anonymity);
        }
    }

    @Override
    public final MetricBuilder createMetricBuilder(String nameSpace, String key,
                                                   AggregationType aggType) {
        // Only the first call builds the reporter, so later calls get that same instance whatever
        // namespace, key or aggregation type they pass. Its timeout is 30 seconds.
        if (anonymousMetricBuilder == null) {
            anonymousMetricBuilder = new PeriodicMetricReporter(
                    MetricsClientProvider.getEventBuilder(context), nameSpace, key,
                    aggType, LOG_LEVEL, anonymity);
            anonymousMetricBuilder.setTimeout(30L, TIMEOUT_UNIT);
        }
        return anonymousMetricBuilder;
    }

    @Override
    public final void recordAttribute(MetricEvent2 event,
                                      String attributeName) {
        if (event == null) {
            return;
        }
        event.addAttribute(attributeName);
    }

    @Override
    public final void recordAttributeValue(MetricEvent2 event,
                                           String attributeName, String attributeValue) {
        if (event == null) {
            return;
        }
        event.addAttributeValue(attributeName, attributeValue);
    }

    @Override
    public final void recordValue(MetricEvent2 event, String valueName,
                                  double value) {
        if (event == null) {
            return;
        }
        event.addValue(valueName, value);
    }

    @Override
    public final void recordAccumulated(MetricEvent2 event,
                                        String accumulatedName, double value) {
        if (event == null) {
            return;
        }
        event.addAccumulatedValue(accumulatedName, value);
    }

    @Override
    public final void flush() {
        // Resets the builder without clearing the field, so createMetricBuilder keeps returning
        // this same reporter afterwards.
        if(anonymousMetricBuilder != null) {
            Log.i("PMET", "Shutting PMET periodicReporter down");
            anonymousMetricBuilder.reset();
        }
    }

    /**
     * Publishes the collected metrics through the metrics manager.
     */
    @Override
    public final void publish() {
        MetricsManager.getInstance().publish();
    }
}
