/*
 * Loads the app's text size presets once from the text_sizes.json asset into an ordered list of
 * TextSetting. Callers map settings to list positions and back. That position is what gets
 * persisted: saveSetting stores it under "text_size", loadSetting reads it back, and the preview
 * code uses it to pick a book map piece. Config values arrive in dp and are converted when parsed.
 * A read or parse error becomes a RuntimeException on first access.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import com.google.gson.annotations.SerializedName;

public class TextSizeRegistry {
    private static TextSizeRegistry instance;
    List<TextSetting> settings;

    private TextSizeRegistry(List<TextSetting> list) {
        this.settings = list;
    }

    /**
     * Parses the asset lazily on the first call, under a class lock. The context matters only for
     * that first load.
     */
    public static TextSizeRegistry getInstance(Context context) {
        if (instance == null) {
            synchronized (TextSizeRegistry.class) {
                if (instance == null) {
                    instance = loadConfig(context);
                }
            }
        }
        return instance;
    }

    private static TextSizeRegistry parseConfig(InputStream inputStream) {
        try (Reader reader = new InputStreamReader(inputStream)) {
            // Gson fills each entry from the Dp-suffixed JSON names. try-with-resources closes the
            // reader, which closes the asset stream.
            TextSizeConfigEntry[] entries = (TextSizeConfigEntry[]) AppUtils.fromJson(reader, TextSizeConfigEntry[].class);
            ArrayList<TextSetting> list = new ArrayList<>();
            // For example, fontSizeDp 20 with lineGapDp 8 gives a 9 pt font and a line height of
            // 28/20 = 1.4, and marginLeftDp 40 gives 18 pt.
            for (TextSizeConfigEntry entry : entries) {
                // Sizes are converted from dp (160 per inch) to points (72 per inch); line height is a ratio of the font size.
                list.add(new TextSetting(entry.isDefault, (entry.fontSize / 160.0f) * 72.0f, (float) (entry.fontSize + entry.lineGap) / entry.fontSize, (entry.marginLeft / 160.0f) * 72.0f, (entry.marginRight / 160.0f) * 72.0f, (entry.marginTop / 160.0f) * 72.0f, (entry.marginBottom / 160.0f) * 72.0f));
            }
            return new TextSizeRegistry(list);
        } catch (Exception e) {
            throw new RuntimeException("Problem reading text size config file", e);
        }
    }

    public static float getPxPerDp(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Takes the mean dpi and scales it by 30/160; for example, xdpi and ydpi both 320 give 60.
        return (((displayMetrics.xdpi + displayMetrics.ydpi) / 2.0f) * 30.0f) / 160.0f;
    }

    private static TextSizeRegistry loadConfig(Context context) {
        try {
            return parseConfig(context.getAssets().open("text_sizes.json"));
        } catch (IOException e) {
            throw new RuntimeException("Problem reading text size config file", e);
        }
    }

    /**
     * Compares by reference, not equals, so only this registry's own instances are found. An equal
     * copy built elsewhere throws.
     */
    public final int indexOf(TextSetting textSetting) {
        for (int i = 0; i < this.settings.size(); i++) {
            if (this.settings.get(i) == textSetting) {
                return i;
            }
        }
        throw new RuntimeException("Could not get the text size index from the given TextLayoutSetting: " + textSetting);
    }

    public final TextSetting getSettingAt(int i) {
        return this.settings.get(i);
    }

    /**
     * Returns the preset at the saved index. When nothing is saved (-1), it returns the first
     * preset flagged default. With fallbackToDefault false and nothing saved, the result is null.
     */
    public final TextSetting loadSetting(Context context, boolean fallbackToDefault) {
        int i = (int) Preferences.getInstance(context).getLong("text_size", -1L);
        TextSetting defaultSetting = null;
        Iterator<TextSetting> it = this.settings.iterator();
        while (true) {
            if (it.hasNext()) {
                TextSetting next = it.next();
                if (fallbackToDefault && next.isDefault) {
                    defaultSetting = next;
                    break;
                }
            } else {
                break;
            }
        }
        return i == -1 ? defaultSetting : getSettingAt(i);
    }

    public final TextSetting findMatchingSetting(LayoutParams layoutParams) {
        // Builds a candidate from the params and returns the registered instance equal to it, so
        // the result works with the identity-based indexOf. Returns null when none matches.
        TextSetting textSetting = new TextSetting(false, layoutParams.fontSize, layoutParams.lineHeight, layoutParams.marginLeft, layoutParams.marginRight, layoutParams.marginTop, layoutParams.marginBottom);
        for (TextSetting candidate : this.settings) {
            if (candidate.equals(textSetting)) {
                return candidate;
            }
        }
        return null;
    }

    public final void saveSetting(Context context, TextSetting textSetting) {
        // Stores the zero-based index, which loadSetting reads back with getSettingAt.
        Preferences.getInstance(context).setLong("text_size", indexOf(textSetting));
    }

    /**
     * One raw config row, with every size in whole dp.
     */
    static class TextSizeConfigEntry {
        @SerializedName("isDefault")
        boolean isDefault;
        @SerializedName("fontSizeDp")
        int fontSize;
        @SerializedName("lineGapDp")
        int lineGap;
        @SerializedName("marginLeftDp")
        int marginLeft;
        @SerializedName("marginRightDp")
        int marginRight;
        @SerializedName("marginTopDp")
        int marginTop;
        @SerializedName("marginBottomDp")
        int marginBottom;

        private TextSizeConfigEntry() {
        }
    }
}
