/*
 * Checked failure raised when a deep link is recognised but malformed, or when no parser accepts
 * it.
 */
package unnamed;

/**
 * Handles exceptions that occur for improper NotificationAction or Uri deep-linking supported events.
 */
public class DeepLinkException extends Exception {
    public DeepLinkException(String msg) {
        super(msg);
    }

    public DeepLinkException(Exception ex) {
        super(ex);
    }
}
