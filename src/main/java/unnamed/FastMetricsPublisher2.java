/*
 * Publishes metrics through a native library. The constructor loads the library and starts a
 * background thread that takes the pending payload from the native publisher every 30 seconds and
 * posts it over HTTP. start() opens a native app session described by device, account and locale
 * values, then emits one Android version record; stop() ends that session. The lock and released
 * flag are shared between the scheduler thread and release(), which stops the schedule and frees
 * the native publisher so that later ticks no longer read from it.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.amazon.kindle.fastmetrics.jni.fastmetricsJNI;

import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A MetricsPublisher implementation backed by the native fast metrics library.
 */
final class FastMetricsPublisher2 implements MetricsPublisher {
    /**
     * Native publisher wrapper; every JNI call receives both its cPtr handle and the wrapper
     * object itself.
     */
    final FastMetricsPublisher metrics;
    private final ScheduledExecutorService scheduler;
    /**
     * Guards the released flag and each payload read from metrics against a concurrent release().
     */
    private final Object lock = new Object();
    private boolean released;
    private Context context;

    /**
     * Loads the native fast metrics library and starts the scheduler that posts the collected
     * payload with a fixed delay of 30 seconds.
     */
    FastMetricsPublisher2(final Context context) throws UnsatisfiedLinkError {
        this.context = context;
        // Loaded before any native object is created or called; if loading fails,
        // UnsatisfiedLinkError propagates before the scheduler exists.
        System.loadLibrary("KindleFastMetricsSDKSharedJNI");
        metrics = new FastMetricsPublisher();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // With a fixed delay, each tick starts 30000 ms after the previous one finished, so a slow
        // post pushes later ticks back instead of overlapping them; the first tick comes 30 s
        // after construction.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public final void run() {
                String metricsData;
                // Only the payload read is locked; the network post runs outside the lock, so
                // release() is not held up by a slow request.
                synchronized (lock) {
                    if (released) {
                        return;
                    }
                    metricsData = fastmetricsJNI.FastMetricsPublisher_GetPayload(metrics.cPtr, metrics);
                }
                // An empty payload sends no request.
                if (!StringUtils2.isEmpty(metricsData)) {
                    new PostRequest(
                            "Emit fast metrics data",
                            "https://events.example/1/events/fastmetrics.prod.fm",
                            metricsData, null).execute(new HttpRequest.ResponseListener() {
                        @Override
                        public final void onRequestComplete(RequestResult result) {
                            // A failed post is only logged; nothing is retried here and the tick
                            // ends normally.
                            if (!result.success) {
                                Log.e("ProdFastMetricsPublisher",
                                        "Publishing to sushi failed", result.exception);
                            }
                        }
                    }).run();
                }
            }
        }, 30000L, 30000L, TimeUnit.MILLISECONDS);
    }

    @Override
    public final void start() {
        Log.i("ProdFastMetricsPublisher", "Start app session");
        // Each native builder call returns a new builder handle that is wrapped again.
        AppSession.AppSessionBuilder builder = new AppSession.AppSessionBuilder();
        builder = new AppSession.AppSessionBuilder(fastmetricsJNI.AppSession_Builder_setAppVersion(
                builder.cPtr, builder, String.valueOf(AppUtils.getVersionCode(context))), false);
        builder = new AppSession.AppSessionBuilder(fastmetricsJNI.AppSession_Builder_setCountryOfResidence(
                builder.cPtr, builder, RegionConfig.fromDevice(context).countryCode), false);
        builder = new AppSession.AppSessionBuilder(fastmetricsJNI.AppSession_Builder_setCustomerId(
                builder.cPtr, builder, MapAccountHelper.newAuthClient(context).getCustomerId()), false);
        builder = new AppSession.AppSessionBuilder(fastmetricsJNI.AppSession_Builder_setDeviceFamily(
                builder.cPtr, builder, Platform.KLITE.ordinal), false);
        builder = new AppSession.AppSessionBuilder(fastmetricsJNI.AppSession_Builder_setDeviceModel(
                builder.cPtr, builder, Build.MODEL), false);
        builder = new AppSession.AppSessionBuilder(fastmetricsJNI.AppSession_Builder_setDeviceSerialNumber(
                builder.cPtr, builder, DeviceInfo2.getDeviceSerialNumber(context)), false);
        builder = new AppSession.AppSessionBuilder(fastmetricsJNI.AppSession_Builder_setDeviceType(
                builder.cPtr, builder, DeviceInfo2.getDeviceTypeId(context)), false);
        builder = new AppSession.AppSessionBuilder(fastmetricsJNI.AppSession_Builder_setOsVersion(
                builder.cPtr, builder, String.valueOf(Build.VERSION.RELEASE)), false);
        builder = new AppSession.AppSessionBuilder(fastmetricsJNI.AppSession_Builder_setPreferredMarketplaceId(
                builder.cPtr, builder, Marketplace.fromLocale(context).marketplaceId), false);
        // getDisplayName() gives the long display name of the default zone in the default locale,
        // not its zone ID.
        builder = new AppSession.AppSessionBuilder(fastmetricsJNI.AppSession_Builder_setTimeZone(
                builder.cPtr, builder, TimeZone.getDefault().getDisplayName()), false);
        // The session is built after all ten setters have been applied, then handed to the
        // publisher to open the app session.
        AppSession session = builder.build();
        fastmetricsJNI.FastMetricsPublisher_StartAppSession(metrics.cPtr, metrics,
                session.cPtr, session);

        // The record's schema name comes from AndroidVersionInformation's label, and the record
        // carries two fields: the SDK level as an integer and the release string.
        Payload.PayloadBuilder payloadBuilder = new Payload.PayloadBuilder(
                new AndroidVersionInformation().getLabel());
        payloadBuilder = new Payload.PayloadBuilder(fastmetricsJNI.Payload_Builder_addInteger(
                payloadBuilder.cPtr, payloadBuilder, "android_api_level", Build.VERSION.SDK_INT), false);
        Payload androidVersionInformationPayload = new Payload.PayloadBuilder(
                fastmetricsJNI.Payload_Builder_addString(payloadBuilder.cPtr, payloadBuilder,
                        "os_version_string", Build.VERSION.RELEASE), false)
                .build();
        // The schema name is read back from the built payload only for this log line.
        Log.i("ProdFastMetricsPublisher", "Emit record: " + fastmetricsJNI.Payload_getSchemaName(
                androidVersionInformationPayload.cPtr, androidVersionInformationPayload));
        fastmetricsJNI.FastMetricsPublisher_EmitRecord(metrics.cPtr, metrics,
                androidVersionInformationPayload.cPtr, androidVersionInformationPayload);
    }

    @Override
    public final void stop() {
        Log.i("ProdFastMetricsPublisher", "End app session");
        // Ends the session opened by start(); the scheduler keeps running and native memory stays
        // allocated until release().
        fastmetricsJNI.FastMetricsPublisher_EndAppSession(metrics.cPtr, metrics);
    }

    @Override
    public final void release() {
        // shutdown() lets an already running post finish but starts no new ticks; metrics are
        // released under the lock, so a tick in flight never touches a freed native handle.
        scheduler.shutdown();
        synchronized (lock) {
            // Set before freeing, so any tick that takes the lock afterwards returns before
            // reading metrics.
            released = true;
            metrics.release();
        }
    }
}
