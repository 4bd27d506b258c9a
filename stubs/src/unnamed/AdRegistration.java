// Stand-in for the ads/attribution SDK's registration calls: user identification and the install
// referrer, recorded in the stand-in's own preferences.
package unnamed;

import android.content.Context;

public class AdRegistration {

    /**
     * Marks the registered device's user as identified; the device must have been registered
     * (SisRegistration.startNetworkTask) in this process.
     */
    public static void identifyUser() {
        Context context = SisRegistration.context;
        if (context == null) {
            throw new IllegalStateException("The device is not registered");
        }
        context.getSharedPreferences("ad_registration", Context.MODE_PRIVATE).edit()
                .putLong("user_identified_at", System.currentTimeMillis())
                .apply();
    }

    public static void setReferrer(Context context, String referrer) {
        context.getSharedPreferences("ad_registration", Context.MODE_PRIVATE).edit()
                .putString("referrer", referrer)
                .apply();
    }
}
