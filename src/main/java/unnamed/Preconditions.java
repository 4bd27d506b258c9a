/*
 * Throws IllegalArgumentException for a null argument; for example, checkNotNull(null, "context")
 * fails with "context cannot be null".
 */
package unnamed;

public final class Preconditions {

    public static void checkNotNull(Object object, String fieldName) {
        if (object == null) {
            throw new IllegalArgumentException(String.format("%s cannot be null", fieldName));
        }
    }
}
