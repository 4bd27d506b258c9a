/*
 * Wraps one Locale in a new object on every call, read from the context's current configuration.
 */
package unnamed;

import android.content.Context;
import android.support.v4.os.ConfigurationCompat;

import java.util.Locale;

/**
 * The locale the app shows its texts in: the first locale of the app's current configuration.
 * Read again on each getInstance, so a change of the device language is seen.
 */
public final class LocaleSettings {
    public final Locale locale;

    private LocaleSettings(Locale locale) {
        this.locale = locale;
    }

    public static LocaleSettings getInstance(Context context) {
        Locale locale = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
        // A null first locale falls back to the default locale of the runtime.
        return new LocaleSettings(locale == null ? Locale.getDefault() : locale);
    }
}
