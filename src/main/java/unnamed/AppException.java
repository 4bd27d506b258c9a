/*
 * Checked exception type that can be built with or without a detail message.
 */
package unnamed;

public final class AppException extends Exception {
    public AppException(String str) {
        super(str);
    }

    public AppException() {
    }
}
