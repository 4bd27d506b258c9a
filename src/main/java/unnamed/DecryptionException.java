/*
 * Checked exception carrying a message and no cause.
 */
package unnamed;

/**
 * A protected book file could not be decrypted.
 */
public final class DecryptionException extends Exception {
    public DecryptionException(String message) {
        super(message);
    }
}
