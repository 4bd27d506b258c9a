package unnamed;

/**
 * General use functions that could be re-used across the codebase.
 */
public final class ObjectUtils {

    /**
     * Returns true if the values are equal; permits null values.
     *
     * @param one an {@link Object}
     * @param two another {@link Object}
     * @return true if the instances are equal
     */
    public static boolean equal(Object one, Object two) {
        if (one == null) {
            return two == null;
        } else {
            // Uses the first argument's equals, so an asymmetric equals can give different results
            // when swapped.
            return one.equals(two);
        }
    }

    public static boolean isBlank(String value) {
        // Whitespace-only strings count as blank.
        return (value == null || value.trim().isEmpty());
    }
}
