// Stand-in for the outside metrics client's manager: holds the device and account facts given at
// start and publishes the recorded events. With no metrics service to send to, publishing writes
// each record to the log.
package com.amazon.client.metrics;

import android.content.Context;
import android.util.Log;

import java.util.List;

import unnamed.EventBuilder;
import unnamed.MetricsClientProvider;

public final class MetricsManager {
    private static final String TAG = "MetricsManager";
    private static MetricsManager instance;

    public final String deviceType;
    public final String deviceSerialNumber;
    public final EventBuilder eventBuilder;
    public volatile String preferredMarketplace;
    public volatile String countryOfResidence;

    private MetricsManager(String deviceType, String deviceSerialNumber, EventBuilder eventBuilder) {
        this.deviceType = deviceType;
        this.deviceSerialNumber = deviceSerialNumber;
        this.eventBuilder = eventBuilder;
    }

    public static synchronized void initialize(String deviceType, String deviceSerialNumber,
            EventBuilder eventBuilder, Context context) {
        instance = new MetricsManager(deviceType, deviceSerialNumber, eventBuilder);
    }

    public static synchronized MetricsManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("MetricsManager.initialize was not called");
        }
        return instance;
    }

    /** Sends every waiting record, oldest first. */
    public void publish() {
        final List<String> records = MetricsClientProvider.drainPending();
        for (String record : records) {
            Log.i(TAG, "Publish [" + deviceType + "/" + preferredMarketplace + "/"
                    + countryOfResidence + "] " + record);
        }
    }
}
