package unnamed;

import android.content.Context;

/**
 * Helper to wrap book theme related utils.
 */
public final class ThemeHelper
{
    /***
     * @param context The app context
     * @return <code>true</code> if the night theme is selected.
     */
    public static boolean isNightTheme(final Context context) {
        // Any stored value other than "night", including the "normal" default, counts as not
        // night.
        return StringUtils2.equals(
                Preferences.getInstance(AppUtils.getAppContext(context)).
                        getString("book_theme", "normal"),
                "night");
    }
}
