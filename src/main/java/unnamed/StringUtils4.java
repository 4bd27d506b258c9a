package unnamed;

import java.util.Collection;

public class StringUtils4 {
    public static final String TAG = "bdz";

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Similar to TextUtils.equals.
     * Returns true if the two Strings are equal or both are either null or empty
     */
    public static boolean equalsOrBothEmpty(String a, String b) {
        // A null or empty a matches only a null or empty b. A non-empty a is checked with equals,
        // so it never matches null.
        if (isNullOrEmpty(a)) {
            return isNullOrEmpty(b);
        } else {
            return a.equals(b);
        }
    }

    public static boolean isEmptyCollection(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
