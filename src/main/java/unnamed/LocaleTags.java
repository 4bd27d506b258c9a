package unnamed;

import java.util.Locale;

public final class LocaleTags {

    /**
     * Returns a tag for the given locale.
     *
     * @param locale The locale to get the tag for,
     * @return The locale tag as a {@link String}, in the style {@code en-US}.
     */
    public static String toTag(final Locale locale) {
        // Locale.toString joins language and country with an underscore, so "en_US" becomes
        // "en-US"; variants keep their own underscores converted too.
        return locale.toString().replace("_", "-");
    }
}
