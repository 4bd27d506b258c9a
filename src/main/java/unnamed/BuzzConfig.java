/*
 * Combines two boolean preferences into one of three int states. The remote switch is checked
 * first and wins, and the user's setting only decides between ENABLED and DISABLED_LOCALLY once
 * the remote switch is on.
 */
package unnamed;

import android.content.Context;

/**
 * Whether the lite reads (buzz) feature is shown, from the remote launch switch that the splash
 * screen stores and the user's own setting.
 */
public final class BuzzConfig {

    /**
     * The feature states, as int constants like BuzzSyncHelper.Version.
     */
    public static final class Status {
        /** Launched remotely, but turned off by the user in the settings. */
        public final static int DISABLED_LOCALLY = 1;
        /** Launched remotely and turned on by the user (the default). */
        public final static int ENABLED = 2;
        /** Not launched for this user; the feature stays hidden. */
        public final static int UNAVAILABLE = 3;

        /**
         * Protected rather than private, so the holder can be subclassed but is not meant to be
         * created.
         */
        protected Status() {
            // No instantiation needed.
        }
    }

    private BuzzConfig() {
    }

    /**
     * The remote switch is read from the global preferences, where the splash screen writes it;
     * the local setting from the user's preferences, where the settings screen writes it, with
     * the same default of true.
     */
    public static int getStatus(final Context context) {
        // A missing remote key counts as off, so until the splash screen has stored it the status
        // is UNAVAILABLE whatever the user chose.
        final boolean remoteEnabled = Preferences.getGlobalInstance(context)
                .getBoolean("SettingsFragment.buzz_feature_remote_enabled", false);
        if (!remoteEnabled) {
            return Status.UNAVAILABLE;
        }
        final boolean localEnabled = Preferences.getInstance(context)
                .getBoolean("SettingsFragment.buzz_feature_local_enabled", true);
        // With the remote switch on and no local value stored, the default true gives ENABLED. A
        // stored false gives DISABLED_LOCALLY.
        return localEnabled ? Status.ENABLED : Status.DISABLED_LOCALLY;
    }
}
