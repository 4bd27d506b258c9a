package unnamed;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Arrays;
import java.util.List;

/**
 * General util class for determining network type
 */
public final class NetworkTypeChecker {

    /**
     * Current known cellular matching definition collected from {@link ConnectivityManager}
     */
    public static final List<Integer> cellularTypes = Arrays.asList(
            ConnectivityManager.TYPE_MOBILE,
            ConnectivityManager.TYPE_MOBILE_DUN,
            ConnectivityManager.TYPE_MOBILE_HIPRI,
            ConnectivityManager.TYPE_MOBILE_MMS,
            ConnectivityManager.TYPE_MOBILE_SUPL,
            ConnectivityManager.TYPE_WIMAX
    );

    /**
     * Current known non-cellular matching definition collected from {@link ConnectivityManager}
     */
    public static final List<Integer> nonCellularTypes = Arrays.asList(
            ConnectivityManager.TYPE_WIFI,
            ConnectivityManager.TYPE_BLUETOOTH,
            ConnectivityManager.TYPE_ETHERNET
    );

    /**
     * Checks to see if app is connected to a network of the given type.
     * <p/>
     * This is determined by following:
     * a) If there is no active network or it is not connected, the result is false.
     * b) If type == -1, any connected active network matches.
     * c) Otherwise the active network's type should be same as type.
     * @param holder holds the connectivity manager
     * @param type to determine whether it matches connectivity type
     * @return whether the active network is connected and matches type.
     */
    public static boolean isConnectedToType(
            ConnectivityHolder holder, int type) {
        // Only the active network is checked, so a matching but inactive network still counts as
        // not connected.
        NetworkInfo networkInfo = holder.connectivityManager.getActiveNetworkInfo();
        NetworkInfoWrapper infoWrapper =
                networkInfo == null ? null : new NetworkInfoWrapper(networkInfo);
        if (infoWrapper != null) {
            if (!infoWrapper.networkInfo.isConnected()) {
                return false;
            }
            // A type of -1 means any connected network is acceptable; otherwise the type must
            // match exactly.
            return (type == -1) ||
                    (type == infoWrapper.networkInfo.getType());
        } else {
            // No active network information so not connected
            return false;
        }
    }
}
