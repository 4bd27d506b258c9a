package unnamed;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Exposes a simplified set of method to interface with the wifi.
 */
public final class WifiHelper
{
    /**
     * The Class WifiLockWrapper. Holds a wifi lock reference.
     */
    public static final class WifiLockWrapper
    {
        /** The wifi lock. */
        final WifiManager.WifiLock wifiLock;

        /**
         * Default Constructor.
         */
        protected WifiLockWrapper()
        {
            // Makes a wrapper with no lock, so toString throws NullPointerException on it.
            this(null);
        }

        /**
         * Contains a wifi lock reference.
         *
         * @param theWifiLock the wifi lock
         */
        private WifiLockWrapper(final WifiManager.WifiLock theWifiLock)
        {
            wifiLock = theWifiLock;
        }

        @Override
        public final String toString()
        {
            return wifiLock.toString();
        }

    }

    /**
     * Source of the wifi locks this helper holds. No caller in this version takes a lock, so it
     * makes none.
     */
    static final class WifiLockFactory
    {
    }

    /** The lock factory. */
    private WifiLockFactory lockFactory = new WifiLockFactory();

    /** The wifi manager. */
    final WifiManager wifiManager;

    /**
     * Default constructor.
     */
    protected WifiHelper()
    {
        // With this constructor wifiManager is null.
        wifiManager = null;
    }

    /**
     * Instantiates a new wifi helper.
     *
     * @param context the context
     */
    public WifiHelper(final Context context)
    {
        // getSystemService can return null on devices without wifi.
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    }
}
