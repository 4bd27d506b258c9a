/*
 * Holds one process-wide metrics publisher, chosen once at construction. FastMetricsPublisher2 is
 * used only when the user-data setting (default true) is on and the account is registered and not
 * anonymous. It is also replaced by the no-op publisher if its native library fails to load.
 * release clears the singleton as well, so the next getInstance reads the settings again.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

public final class MetricsManager {
    private static MetricsManager instance;
    private MetricsPublisher publisher;

    private MetricsManager(Context context) {
        MetricsPublisher metricsPublisher;
        boolean z = Preferences.getInstance(context).getBoolean("SettingsFragment.userdata_collection_enabled", true);
        boolean z2 = MapAccountHelper.isRegistered(context) && !MapAccountHelper.isAnonymousUser(context);
        if (!z || !z2) {
            metricsPublisher = new NoOpMetricsPublisher();
        } else {
            try {
                metricsPublisher = new FastMetricsPublisher2(context);
            } catch (UnsatisfiedLinkError e) {
                Log.e("FastMetrics", "Failed to load the fast metrics library, using a no-op publisher.", e);
                metricsPublisher = new NoOpMetricsPublisher();
            }
        }
        this.publisher = metricsPublisher;
    }

    public static synchronized MetricsManager getInstance(Context context) {
        MetricsManager metricsManager;
        synchronized (MetricsManager.class) {
            // The context matters only on the first call; later calls return the existing
            // instance.
            if (instance == null) {
                instance = new MetricsManager(context);
            }
            metricsManager = instance;
        }
        return metricsManager;
    }

    public final synchronized void start() {
        this.publisher.start();
    }

    public final synchronized void stop() {
        this.publisher.stop();
    }

    public final synchronized void release() {
        this.publisher.release();
        instance = null;
    }
}
