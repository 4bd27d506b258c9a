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
        // Locale.toLanguageTag produces a well-formed tag, so "en_US" becomes "en-US";
        // script subtags and legacy language codes are mapped to their standard forms.
        return locale.toLanguageTag();
    }
}
