package unnamed;

import android.content.Context;

import com.amazon.messaging.odot.webservices.AmazonDeviceInfo;
import com.amazon.messaging.odot.webservices.DeviceInfo;

/**
 * Provides access to DeviceInfo.
 */
public final class DeviceInfoProvider {

    /**
     * Cached DeviceInfo.
     */
    private static DeviceInfo cachedDeviceInfo;

    /**
     * Returns the cached DeviceInfo, loading it on first use.
     */
    @Deprecated
    public static synchronized DeviceInfo getDeviceInfo(Context context) {
        // Loaded once per process under the class lock; later calls ignore the context they are
        // given.
        if (cachedDeviceInfo == null) {
            ContextObjectStore store = new ContextObjectStore(context);
            // Null is cached as well if both lookups fail, so the lookup runs again on the next
            // call.
            cachedDeviceInfo = (DeviceInfo) store.get(
                    "DeviceInfo",
                    DeviceInfo.class
            );
            if (cachedDeviceInfo == null) {
                // Fall back to AmazonDeviceInfo when no DeviceInfo is registered.
                cachedDeviceInfo = (DeviceInfo) store.get(AmazonDeviceInfo.class);
            }
        }
        return cachedDeviceInfo;
    }

}
