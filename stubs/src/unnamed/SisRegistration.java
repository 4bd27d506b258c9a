// Stand-in for the ads/attribution SDK's device registration: keeps the app key, secondary key and
// user identifier it is given and records the device registration locally instead of sending it.
package unnamed;

import android.content.Context;
import android.util.Log;

public class SisRegistration {

    private static String applicationKey;
    private static String secondaryKey;
    private static String userIdentifier;
    private static boolean logging = true;
    static Context context;

    public static void setApplicationKey(String key) {
        applicationKey = key;
    }

    public static void setSecondaryKey(String key) {
        secondaryKey = key;
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void disableLogging() {
        logging = false;
    }

    /**
     * Registers the device: needs the application key; the registration time, keys and user
     * identifier are stored in the stand-in's own preferences.
     */
    public static void startNetworkTask(Context c) {
        if (applicationKey == null) {
            throw new IllegalStateException("Application key must be set before registration");
        }
        context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        context.getSharedPreferences("ad_registration", Context.MODE_PRIVATE).edit()
                .putString("application_key", applicationKey)
                .putString("secondary_key", secondaryKey)
                .putString("user_identifier", userIdentifier)
                .putLong("registered_at", System.currentTimeMillis())
                .apply();
        if (logging) {
            Log.i("SisRegistration", "Device registered for " + secondaryKey + " (" + userIdentifier + ")");
        }
    }
}
