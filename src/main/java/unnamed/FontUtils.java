package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.widget.TextView;

import com.amazon.klite.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class to read fallback fonts directly from their font files for use with {@link TextView}
 * instances.
 */
public final class FontUtils {
    private final static Object lock = new Object();
    private static Map<String, Typeface> fontMap;
    private static boolean initialized;

    public static void ensureInitialized(Context context) {
        // Double-checked without volatile; initialized is set even when extraction or loading
        // fails, so a failure is never retried and fontMap stays null.
        if (!initialized) {
            synchronized (lock) {
                if (!initialized) {
                    try {
                        long t = System.currentTimeMillis();
                        AppUtils.extractAsset(context, "noto_sans_ui_fonts.tar.xz", AppUtils
                                .resolveFile(context.getFilesDir(), "ui_fonts"));
                        Log.d("FontUtils", "Fonts extracted in "
                                + (System.currentTimeMillis() - t) + " ms");
                        fontMap = loadFallbackFonts(context);
                    } catch (Exception e) {
                        Log.e("FontUtils", "Error when initializing font fallback config", e);
                    }
                    initialized = true;
                }
            }
        }
    }

    /**
     * Applies a fallback font to an input {@link TextView} instance if needed.
     *
     * @param context Context used to obtain resources
     * @param langCode for current language getting used on the app
     * @param text {@link TextView} to apply the fallback font to
     */
    public static void applyFallbackFont(Context context, String langCode, TextView text) {
        ensureInitialized(context);
        // fontMap can be null after failed initialization; this returns quietly then.
        if (fontMap == null || langCode == null || text == null || text.getText() == null) {
            return;
        }
        String txt = text.getText().toString();
        if (StringUtils2.isEmpty(txt)) {
            return;
        }
        final Typeface fallback = fontMap.get(langCode);
        if (fallback == null) {
            return;
        }
        final SpannableString wrapper = new SpannableString(txt);
        int runLength = 0;
        // Runs one past the end, and i == length counts as printable, so a trailing non-Latin run
        // is still closed and spanned.
        for (int i = 0; i <= txt.length(); i++) {
            boolean printable = i == txt.length()
                    || ((' ' <= txt.charAt(i) && txt.charAt(i) <= '~') // ASCII
                            || ('\u00a0' <= txt.charAt(i) && txt.charAt(i) <= '\u00ff') // Latin 1 Supplement
                            || ('\u0100' <= txt.charAt(i) && txt.charAt(i) <= '\u017f') // Latin Extended-A
                            || ('\u0180' <= txt.charAt(i) && txt.charAt(i) <= '\u024f') // Latin Extended-B
                            || ('\u1e02' <= txt.charAt(i) && txt.charAt(i) <= '\u1ef3')); // Latin Extended Additional
            if (!printable) {
                // Characters outside the Latin ranges are collected into a run that gets the fallback font
                runLength++;
                continue;
            }
            if (runLength != 0) {
                wrapper.setSpan(new TypefaceSpan(fallback), i - runLength, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                runLength = 0;
            }
        }

        text.setText(wrapper);
    }

    /**
     * Returns true if a fallback font is available for the given language.
     *
     * @param context Context used to obtain resources
     * @param langCode for current language getting used on the app
     * @return True if a fallback font is available for the given language
     */
    public static boolean hasFallbackFont(final Context context, final String langCode) {
        ensureInitialized(context);
        if (langCode == null) {
            return false;
        }
        // fontMap can be null after failed initialization; no fallback font is available then.
        return fontMap != null && fontMap.containsKey(langCode);
    }

    /**
     * Get the font file given its name relative to local font directory
     *
     * @param context Context used to obtain resources
     * @param fileName font file name
     * @return File object
     */
    private static File getFontFile(final Context context, final String fileName) {
        return AppUtils.resolveFile(context.getFilesDir(), "ui_fonts", fileName);
    }

    /**
     * Read the configurations for fallback fonts available for each of the locales defined in the
     * font fallback array resource. Invalid values cause a {@link RuntimeException}.
     *
     * @param context Context used to access resources
     * @return Map of lang code to its corresponding Typeface
     */
    private static Map<String, Typeface> loadFallbackFonts(final Context context) {
        final Map<String, Typeface> fontMap = new HashMap<>();
        final Map<String, Typeface> fontCache = new HashMap<>();
        // Entries look like "xx: path", a two-lowercase-letter code then the file name. The rest
        // of the line after the colon is taken as the file name.
        final Pattern pattern = Pattern.compile("\\s*([a-z]{2})\\s*:\\s*(.+)");
        final TypedArray xmlArray = context.getResources().obtainTypedArray(R.array.font_fallback);
        try {
            for (int i = 0; i < xmlArray.length(); i++) {
                final String line = xmlArray.getString(i);
                if (line != null) {
                    final Matcher matcher = pattern.matcher(line);
                    if (matcher.matches()) {
                        final String locale = matcher.group(1);
                        final String file = matcher.group(2);
                        // Cached by file name, so languages sharing a font share one Typeface.
                        Typeface typeface = fontCache.get(file);
                        if (typeface == null) {
                            Log.d("FontUtils", "Font file = " + getFontFile(context, file));
                            typeface = Typeface.createFromFile(getFontFile(context, file));
                            fontCache.put(file, typeface);
                        }
                        fontMap.put(locale, typeface);
                    } else {
                        // One malformed entry aborts the whole map; ensureInitialized catches this
                        // and leaves fallback fonts disabled.
                        throw new RuntimeException("Invalid fallback font specification: " + line);
                    }
                } else {
                    throw new RuntimeException("Invalid fallback font specification (value is null)");
                }
            }
        } finally {
            // TypedArray must be recycled even when an entry throws.
            xmlArray.recycle();
        }
        return fontMap;
    }
}
