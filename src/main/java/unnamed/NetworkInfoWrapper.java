/*
 * Wraps one NetworkInfo in a public final field, which the constructor sets without any check.
 */
package unnamed;

import android.net.NetworkInfo;

/**
 * Holds the active network's info for the network type checks.
 */
public final class NetworkInfoWrapper {
    public final NetworkInfo networkInfo;

    public NetworkInfoWrapper(NetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }
}
