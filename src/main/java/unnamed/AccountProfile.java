/*
 * Stores and reads the profile name through Preferences under the single key "profile_name". One
 * instance exists per process; it is created lazily under the class lock, and only the context of
 * the first call is used.
 */
package unnamed;

import android.content.Context;

/**
 * The signed-in customer's profile as last synced: the name the onboarding screen greets.
 * Kept in the user's preferences, so signing out (clearAllData) drops it.
 */
public final class AccountProfile {
    private static AccountProfile instance;
    private final Context context;

    private AccountProfile(Context context) {
        this.context = context;
    }

    public static synchronized AccountProfile getInstance(Context context) {
        if (instance == null) {
            instance = new AccountProfile(AppUtils.getAppContext(context));
        }
        return instance;
    }

    public String getName() {
        // null when no name is stored.
        return Preferences.getInstance(context).getString("profile_name", null);
    }

    /**
     * A null name removes the stored one.
     */
    public void setName(String name) {
        if (name == null) {
            // Removing the key, rather than storing null, makes getName return its null default
            // again.
            Preferences.getInstance(context).remove(new String[]{"profile_name"});
        } else {
            Preferences.getInstance(context).setString("profile_name", name);
        }
    }
}
