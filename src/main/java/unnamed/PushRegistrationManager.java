/*
 * Registers the device for push notifications through a single shared instance. register gathers
 * account, device, locale and time-zone details, plus the default topic map, into a DeviceInfo3
 * and passes it to the NotificationsManager client. Its listener records the enabled flag in
 * preferences on success or skip, and reports back to the optional callback.
 * isNotificationsEnabled reads that stored flag, and reregister sends it again without a callback.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PushRegistrationManager {

    /**
     * Topic opt-ins sent with every registration. The map itself is assigned to each DeviceInfo3,
     * so changes to it affect later registrations.
     */
    public static Map<String, Boolean> defaultTags = new HashMap<>();
    private static PushRegistrationManager instance = null;

    static {
        defaultTags.put("kindle_recommends", true);
        defaultTags.put("your_account", true);
        defaultTags.put("tips", true);
        defaultTags.put("special_deals", false);
        defaultTags.put("daily_deals", false);
    }

    private Context appContext;

    public NotificationsManager client;

    private PushRegistrationManager(Context context) {
        appContext = AppUtils.getAppContext(context);

        client = new NotificationsManagerImpl(context);
    }

    /**
     * Double-checked lazy creation; the first caller's context is the one the instance keeps, and
     * later calls ignore their argument.
     */
    public static PushRegistrationManager getInstance(Context context) {
        if (instance == null) {
            synchronized(PushRegistrationManager.class) {
                if (instance == null) {
                    instance = new PushRegistrationManager(context);
                }
            }
        }

        return instance;
    }

    public final void register(final boolean enabled, final RegistrationCallback callback) {
        // User must be authenticated to receive push registration
        if (!MapAccountHelper.isRegistered(appContext.getApplicationContext())) {
            Log.i("PushNotificationsRegistrationManager",
                    "Registration skipped. User must be authenticated to receive notifications");
            return;
        }

        DeviceInfo3 deviceInfo = new DeviceInfo3();
        deviceInfo.accountId = MapAccountHelper.newAuthClient(appContext).getAccountId();
        deviceInfo.appVersion = String.valueOf(AppUtils.getVersionCodeFromName(appContext));
        deviceInfo.deviceType = DeviceInfo2.getDeviceTypeId(appContext);
        deviceInfo.serialNumber = DeviceInfo2.getDeviceSerialNumber(appContext);
        deviceInfo.osVersion = String.valueOf(Build.VERSION.RELEASE);
        deviceInfo.topics = defaultTags;
        deviceInfo.locale = Locale.getDefault().toString();
        deviceInfo.timeZone = TimeZone.getDefault().getID();
        deviceInfo.notificationsEnabled = enabled;

        client.register(deviceInfo, new RegistrationListener() {
            @Override
            public final void onSkipped() {
                Log.d("PushNotificationsRegistrationManager",
                        "Notification registration skipped");
                // A skipped registration still stores the requested flag, the same as a success.
                Preferences.getInstance(appContext)
                        .setBoolean("notifications_enabled", enabled);
                if (callback != null) {
                    // Callbacks are posted through AppUtils.post rather than called on the
                    // listener's thread.
                    AppUtils.post(new Runnable() {
                        @Override
                        public final void run() {
                            callback.onSuccess();
                        }
                    });
                }
            }

            @Override
            public final void onSuccess(String arn) {
                Log.d("PushNotificationsRegistrationManager",
                        "Notification registration succeeded: " + arn);
                Preferences.getInstance(appContext)
                        .setBoolean("notifications_enabled", enabled);
                if (callback != null) {
                    AppUtils.post(new Runnable() {
                        @Override
                        public final void run() {
                            callback.onSuccess();
                        }
                    });
                }
            }

            @Override
            public final void onFailure(Exception e) {
                // On failure the stored flag is left unchanged, so isNotificationsEnabled keeps
                // reporting the previous value.
                Log.e("PushNotificationsRegistrationManager",
                        "Notification registration failed", e);
                if (callback != null) {
                    AppUtils.post(new Runnable() {
                        @Override
                        public final void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        });
    }

    public final boolean isNotificationsEnabled() {
        // Defaults to true when no registration has stored a value yet.
        return Preferences.getInstance(appContext).getBoolean("notifications_enabled", true);
    }

    public final void reregister() {
        // Sends the stored preference again; with no callback, the outcome is only logged.
        register(isNotificationsEnabled(), null);
    }

    public interface RegistrationCallback {
        void onSuccess();
        void onFailure();
    }

}
