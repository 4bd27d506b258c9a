/*
 * A checked exception for service refusals that carries a message; the subclasses fix the message
 * for each kind of refusal.
 */
package unnamed;

/**
 * A refusal reported by the manifest service for a book, such as a reached license limit or a book
 * not available for this device.
 */
public class ManifestException extends Exception {
    public ManifestException(String message) {
        super(message);
    }

    /**
     * The JSON error body the manifest service sends with a 403 response.
     */
    public static final class ErrorDetails {
        /**
         * The only value this class keeps from the error body.
         */
        String title;
    }
}
