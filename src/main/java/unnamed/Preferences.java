/*
 * Wraps two SharedPreferences files as separate lazily created singletons, a per-app store and a
 * global store, with typed getters and setters over the shared prefs field.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    /**
     * Both singletons are created lazily under the same class lock, each on first request.
     */
    private static Preferences globalInstance;
    private static Preferences instance;
    public SharedPreferences prefs;

    private Preferences(Context context, String file) {
        prefs = context.getSharedPreferences(file, 0);
    }

    public static Preferences getInstance(Context context) {
        if (instance == null) {
            synchronized (Preferences.class) {
                if (instance == null) {
                    // Built from the application context, while the global instance keeps whatever
                    // context it was first given.
                    instance = new Preferences(context.getApplicationContext(), "kindle_lite_prefs");
                }
            }
        }
        return instance;
    }

    public static Preferences getGlobalInstance(Context context) {
        if (globalInstance == null) {
            synchronized (Preferences.class) {
                if (globalInstance == null) {
                    globalInstance = new Preferences(context, "kindle_lite_prefs_global");
                }
            }
        }
        return globalInstance;
    }

    /**
     * Returns null when the key is absent, so a stored 0 can be told apart from no value.
     */
    public final Long getLongOrNull(String key) {
        if (!prefs.contains(key)) {
            return null;
        }
        return Long.valueOf(prefs.getLong(key, 0));
    }

    /**
     * apply updates the in-memory values at once and writes to disk asynchronously, so a later
     * getter sees the new value immediately.
     */
    public final void setLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public final void setString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public final void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * All keys are removed in one editor and applied together; a key that is not present is
     * ignored.
     */
    public final void remove(String... keys) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor edit = prefs.edit();
        for (String key : keys) {
            edit.remove(key);
        }
        edit.apply();
    }

    public final long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public final String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public final boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }
}
