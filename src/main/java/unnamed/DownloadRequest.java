/*
 * Turns the device's current network type into a download transport code, checked anew on each
 * call so a switch between networks is seen.
 */
package unnamed;

import android.content.Context;

/**
 * Tells which transport a download goes over, in the codes the services and the data usage
 * records use: 2 for Wi-Fi, 1 for a mobile network, 0 for anything else (offline included).
 */
public final class DownloadRequest {
    Context context;

    public DownloadRequest(Context context) {
        // Keeps the application context rather than the one passed in, so this object holds no
        // activity alive.
        this.context = context.getApplicationContext();
    }

    public final int getTransportType() {
        NetworkUtils.NetworkType type = NetworkUtils.getNetworkType(context);
        if (type == NetworkUtils.NetworkType.WIFI) {
            return 2;
        }
        // Every mobile generation collapses to the same code, and any other type falls to the
        // default of 0.
        switch (type) {
            case MOBILE:
            case MOBILE_2G:
            case MOBILE_3G:
            case MOBILE_4G:
                return 1;
            default:
                return 0;
        }
    }
}
