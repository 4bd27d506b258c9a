// Stand-in for the push messaging SDK's manager. There is no push service to register with here:
// a registration is kept on the device, an unchanged one is skipped, and a changed one is stored
// and answered with the endpoint the device would receive pushes on.
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.TreeMap;

/**
 * register works on its own thread, so listener callbacks never arrive on the caller's thread.
 * Device facts are written as Gson JSON with topics sorted by key, then compared with the stored
 * string to skip or store. isOptedOutOfNotifications treats a blank metadata field, or a null
 * settings key or label, as no restriction.
 */
public final class NotificationsManagerImpl implements NotificationsManager {
    private static final String STORE = "push_registration";
    private static final String KEY_REGISTRATION = "registration";
    private final Context context;

    public NotificationsManagerImpl(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void register(final DeviceInfo3 deviceInfo, final RegistrationListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String registration = describe(deviceInfo);
                    final SharedPreferences store =
                            context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
                    if (registration.equals(store.getString(KEY_REGISTRATION, null))) {
                        listener.onSkipped();
                        return;
                    }
                    store.edit().putString(KEY_REGISTRATION, registration).commit();
                    listener.onSuccess("endpoint/" + deviceInfo.deviceType + "/" + deviceInfo.serialNumber);
                } catch (RuntimeException e) {
                    listener.onFailure(e);
                }
            }
        }, "PushRegistration").start();
    }

    /** The registration in a fixed form, topics sorted, so equal registrations compare equal. */
    private static String describe(DeviceInfo3 deviceInfo) {
        final DeviceInfo3 copy = new DeviceInfo3();
        copy.accountId = deviceInfo.accountId;
        copy.appVersion = deviceInfo.appVersion;
        copy.deviceType = deviceInfo.deviceType;
        copy.serialNumber = deviceInfo.serialNumber;
        copy.osVersion = deviceInfo.osVersion;
        copy.topics = deviceInfo.topics == null ? null : new TreeMap<String, Boolean>(deviceInfo.topics);
        copy.locale = deviceInfo.locale;
        copy.timeZone = deviceInfo.timeZone;
        copy.notificationsEnabled = deviceInfo.notificationsEnabled;
        return new Gson().toJson(copy);
    }

    @Override
    public boolean isOptedOutOfNotifications(NotificationMessage message, OptInSettings settings) {
        final NotificationMetadata metadata = message.metadata;
        if (metadata == null) {
            return false;
        }
        if (!TextUtils.isEmpty(metadata.customerId) && settings.key != null
                && !metadata.customerId.equals(settings.key)) {
            return true;
        }
        if (!TextUtils.isEmpty(metadata.marketplace) && settings.label != null
                && !metadata.marketplace.equals(settings.label)) {
            return true;
        }
        return !TextUtils.isEmpty(metadata.channel) && !settings.channels.contains(metadata.channel);
    }
}
