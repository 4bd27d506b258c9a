/*
 * Static helpers that accept null everywhere. The predicates treat null as empty and blank, and as
 * equal only to null; the transforms return null for null input. Several methods are aliases that
 * call one implementation, so a change to equals or formatDomain reaches its aliases too.
 */
package unnamed;

import java.util.Iterator;
import java.util.Locale;

/**
 * Null-safe string helpers. A null string counts as empty and as blank everywhere.
 */
public final class StringUtils2 {

    private StringUtils2() {
    }

    /**
     * True for null or a zero-length sequence.
     */
    public static boolean isEmpty(CharSequence value) {
        // Checks length only: " " is not empty, but it is blank.
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence value) {
        return !isEmpty(value);
    }

    /**
     * True for null, a zero-length sequence or one made only of whitespace.
     */
    public static boolean isBlank(CharSequence value) {
        if (value == null) {
            return true;
        }
        for (int i = 0; i < value.length(); i++) {
            // Character.isWhitespace counts spaces, tabs and line breaks but not the no-break
            // space, so a value made only of no-break spaces is not blank.
            if (!Character.isWhitespace(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the characters of both values; two nulls are equal, null never equals a value.
     */
    public static boolean equals(CharSequence a, CharSequence b) {
        // The same reference, or two nulls, returns true before any conversion is done.
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // contentEquals compares characters whatever the type, so a String and a StringBuilder
        // that both hold "abc" are equal.
        return a.toString().contentEquals(b);
    }

    /**
     * Same as {@link #equals(CharSequence, CharSequence)}.
     */
    public static boolean areEqual(CharSequence a, CharSequence b) {
        return equals(a, b);
    }

    /**
     * Same as {@link #equals(CharSequence, CharSequence)}.
     */
    public static boolean isEqual(CharSequence a, CharSequence b) {
        return equals(a, b);
    }

    /**
     * Same as {@link #equals(CharSequence, CharSequence)}.
     */
    public static boolean equal(CharSequence a, CharSequence b) {
        return equals(a, b);
    }

    /**
     * True when value starts with prefix; false if either is null.
     */
    public static boolean startsWith(CharSequence value, CharSequence prefix) {
        if (value == null || prefix == null) {
            return false;
        }
        // An empty prefix matches any non-null value.
        return value.toString().startsWith(prefix.toString());
    }

    /**
     * Joins the string forms of the items with the separator, for example ["a", "b"] and ", "
     * give "a, b". A null item is written as "null"; null items give null.
     */
    public static String join(Iterable<?> items, String separator) {
        if (items == null) {
            return null;
        }
        // An empty Iterable gives "", and a single item gets no separator.
        StringBuilder builder = new StringBuilder();
        Iterator<?> iterator = items.iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next());
            if (iterator.hasNext()) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    /**
     * Removes leading and trailing whitespace; null stays null.
     */
    public static String normalize(String value) {
        // trim removes every leading and trailing character up to and including the space, so
        // control characters are removed too.
        return value == null ? null : value.trim();
    }

    /**
     * Turns a code such as " en " into the constant form "EN": trimmed and upper-cased
     * independently of the device locale. Null stays null.
     */
    public static String sanitize(String value) {
        // Locale.ROOT keeps "in" from becoming "İN", as it would under a Turkish default locale.
        return value == null ? null : value.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Upper-cases the first character and leaves the rest, so "english" gives "English".
     */
    public static String capitalize(String value) {
        if (isEmpty(value)) {
            return value;
        }
        // Works on the first code point, not the first char, so a letter outside the Basic
        // Multilingual Plane is handled as a whole.
        int first = value.codePointAt(0);
        // Title case is the same as upper case for most letters but differs for some digraph
        // letters.
        int upper = Character.toTitleCase(first);
        // Returns the same instance when nothing changes, for example for "English" or "42abc".
        if (first == upper) {
            return value;
        }
        // Appends the rest starting after the first code point, whose char count may be two.
        return new StringBuilder(value.length())
                .appendCodePoint(upper)
                .append(value, Character.charCount(first), value.length())
                .toString();
    }

    /**
     * Formats a store domain for display with a capital first letter, for example
     * "shop.example" gives "Shop.example".
     */
    public static String formatDomain(String domain) {
        return capitalize(domain);
    }

    /**
     * Same as {@link #formatDomain(String)}.
     */
    public static String toDisplayText(String domain) {
        return formatDomain(domain);
    }
}
