/*
 * Reads the theme setting, which is stored under one key with "light" as its default. An unset
 * value reads as light, and any value other than exactly "light" or "dark" makes both checks
 * false.
 */
package unnamed;

import android.content.Context;

public final class ThemePreferences {


  public static boolean isLightTheme(Context context) {
    String keyname = "kindle_lite_theme_preference";
    Preferences pref = Preferences.getInstance(context);
    String listpreference = pref.getString(keyname, "light");
    String themestring = "light";
    return listpreference.equals(themestring);
  }

  public static boolean isDarkTheme(Context context) {
    String keyname = "kindle_lite_theme_preference";
    Preferences pref = Preferences.getInstance(context);
    String defvalue = "light";
    String listpreference = pref.getString(keyname, defvalue);
    String themestring = "dark";
      return listpreference.equals(themestring);
  }
}
