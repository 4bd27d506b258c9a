/*
 * Reads device identity: the type id from a string resource, and the serial number from
 * DeviceInfoProvider, whose checked DeviceInfoException is rethrown as an unchecked
 * RuntimeException.
 */
package unnamed;

import android.content.Context;

import com.amazon.klite.R;

public final class DeviceInfo2 {
    public static String getDeviceTypeId(Context context) {
        return context.getResources().getString(R.string.device_type_id);
    }

    public static String getDeviceSerialNumber(Context context) {
        try {
            return DeviceInfoProvider.getInstance(context).getProperty("Device Serial Number");
        } catch (DeviceInfoException e) {
            throw new RuntimeException("Can't retrieve DSN", e);
        }
    }
}
