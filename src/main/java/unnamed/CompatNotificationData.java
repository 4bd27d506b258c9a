/*
 * Exposes notification data through the getters of LegacyNotification.NotificationData, each
 * returning one private field as stored. Once per class load, it also picks an Impl variant by the
 * device SDK level.
 */
package unnamed;

import android.os.Build;
import android.os.Bundle;

import java.util.Set;

/**
 * SDK-dependent data holder.
 */
public final class CompatNotificationData extends LegacyNotification.NotificationData {

    /**
     * Shared marker instance; the anonymous subclass adds no members.
     */
    public static final LegacyNotification.NotificationData.Marker DEFAULT_FACTORY =
            new LegacyNotification.NotificationData.Marker() {};
    /**
     * Set once in the static block below; none of the Impl types declare any methods.
     */
    private static final Impl IMPL;

    static {
        // Levels are tested from highest down, so SDK 18 fails the first test and gets ImplApi16,
        // while SDK 15 falls through to ImplBase.
        if (Build.VERSION.SDK_INT >= 20) {
            IMPL = new ImplApi20();
        } else if (Build.VERSION.SDK_INT >= 16) {
            IMPL = new ImplApi16();
        } else {
            IMPL = new ImplBase();
        }
    }

    private String key;
    private CharSequence label;
    private CharSequence[] choices;
    private boolean allowFreeForm;
    private Bundle resultData;
    private Set<String> allowedDataTypes;

    /**
     * The getters pair with fields of other names (title with key, text lines with choices, people
     * with allowedDataTypes, ongoing with allowFreeForm) and return the stored references without
     * copying.
     */
    @Override
    public final String getTitle() {
        return key;
    }

    @Override
    public final CharSequence getText() {
        return label;
    }

    @Override
    public final CharSequence[] getTextLines() {
        return choices;
    }

    @Override
    public final Set<String> getPeople() {
        return allowedDataTypes;
    }

    @Override
    public final boolean isOngoing() {
        return allowFreeForm;
    }

    @Override
    public final Bundle getExtras() {
        return resultData;
    }

    /**
     * Base implementation of an Impl that does nothing.
     */
    static final class ImplBase implements Impl {

    }

    /**
     * Implementation for API level 16 and above.
     */
    static final class ImplApi16 implements Impl {
    }

    /**
     * Implementation for API level 20 and above.
     */
    static final class ImplApi20 implements Impl {
    }

    /**
     * Implementation selected by SDK level.
     */
    interface Impl {
    }
}
