/*
 * Wraps the platform ConnectivityManager, looked up from a Context, so network checks can read the
 * active network through one holder.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Wrapper class around ConnectivityManager.
 */
public final class ConnectivityHolder {

    final ConnectivityManager connectivityManager;

    /**
     * Leaves the manager null, since no Context is given to look it up.
     */
    public ConnectivityHolder() {   final ConnectivityManager connectivityManager
            = null;this.connectivityManager = connectivityManager;}

    public ConnectivityHolder(Context context) {
        connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
