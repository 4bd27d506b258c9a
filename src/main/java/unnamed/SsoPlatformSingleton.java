/*
 * Keeps one lazily created SsoProvider per process, which wraps a PlatformHandler built from the
 * AppContext of the first Context passed in.
 */
package unnamed;

import android.content.Context;

/**
 * Process-wide singleton SsoProvider.
 */
public class SsoPlatformSingleton implements SsoProvider {
    private static final String TAG = "wq";

    private static SsoPlatformSingleton instance;
    public final PlatformHandler platform;

    private SsoPlatformSingleton(final Context ctx) {
        this.platform = new PlatformHandler(AppContext.getInstance(ctx));
    }

    /**
     * Returns the single instance, creating it on first use.
     */
    public synchronized static SsoPlatformSingleton getInstance(final Context ctx) {
        // The method is synchronized, so concurrent first calls still create only one instance.
        // Later calls ignore the Context they pass.
        if (instance == null) {
            instance = new SsoPlatformSingleton(ctx);
        }
        return instance;
    }
}
