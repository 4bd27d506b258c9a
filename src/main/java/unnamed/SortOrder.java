/*
 * Sort orders with fixed integer codes, plus lookups that map a code or a constant name back to a
 * value with a caller-chosen fallback.
 */
package unnamed;

public enum SortOrder {
    LAST_OPENED(0),
    TITLE(1),
    AUTHOR(2),
    RECENCY(3),
    PURCHASE_DATE(4);

    private static SortOrder defaultSort;
    final int value;

    static {
        defaultSort = RECENCY;
    }

    private SortOrder(int value2) {
        this.value = value2;
    }

    public static SortOrder getDefault() {
        return defaultSort;
    }

    /**
     * Scans all constants and returns defaultValue when no code matches, e.g. fromValue(7, TITLE)
     * gives TITLE.
     */
    public static SortOrder fromValue(int value, SortOrder defaultValue) {
        for (SortOrder s : values()) {
            if (s.value == value) {
                return s;
            }
        }
        return defaultValue;
    }

    /**
     * Matching is case-sensitive on the constant name; a null or unknown name gives defaultValue.
     */
    public static SortOrder fromName(String name, SortOrder defaultValue) {
        for (SortOrder s : values()) {
            if (s.name().equals(name)) {
                return s;
            }
        }
        return defaultValue;
    }
}
