/*
 * Checked exception carrying only a message; callers must catch or declare it.
 */
package unnamed;

/**
 * The manifest names a content protection scheme this app does not know.
 */
public final class UnknownDrmException extends Exception {
    public UnknownDrmException(String message) {
        super(message);
    }
}
