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

    private final Context context;

    private DeviceInfoProvider(Context context) {
        this.context = context;
    }

    public static DeviceInfoProvider getInstance(Context context) {
        return new DeviceInfoProvider(context);
    }

    /**
     * Returns a named device property; "Device Serial Number" is the one known. An unknown name or
     * a property the device does not have throws.
     */
    public String getProperty(String name) throws DeviceInfoException {
        DeviceInfo deviceInfo = getDeviceInfo(context);
        if (deviceInfo == null) {
            throw new DeviceInfoException("No device info available");
        }
        String value;
        if ("Device Serial Number".equals(name)) {
            value = deviceInfo.getDeviceSerialNumber();
        } else {
            throw new DeviceInfoException("Unknown device property: " + name);
        }
        if (value == null) {
            throw new DeviceInfoException("Device property not available: " + name);
        }
        return value;
    }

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
