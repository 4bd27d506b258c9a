/*
 * Maps the network type of the held context to an int connection mode.
 */
package unnamed;

import android.content.Context;

public final class DeviceIdProvider {
    Context context;
    /**
     * Static, so setting it affects every instance; when true, unmetered networks report 1, the
     * same as metered ones.
     */
    public static boolean wifiPreferred = false;

    public DeviceIdProvider(Context context) {
        this.context = context;
    }

    // 0 when offline, 1 or 2 depending on the network status, 99 for any other connection.
    public final int getConnectionMode() {
        NetworkUtils.NetworkType networkStatus = NetworkUtils.getNetworkType(this.context);
        if (networkStatus != NetworkUtils.NetworkType.OFFLINE) {
            if (networkStatus.metered) {
                return 1;
            } else if (networkStatus.isUnmetered()) {
                if (wifiPreferred) {
                    return 1;
                }
                return 2;
            } else {
                // Reached when the type is neither metered nor unmetered.
                return 99;
            }
        } else {
            return 0;
        }
    }
}
