/*
 * Subtype of DeepLinkException that lets TapActionHandler offer a jump to the buzz tab when a
 * share link fails.
 */
package unnamed;

/**
 * An exception to be thrown and shown to the user when we fail to open an article from a web link.
 */
public final class BuzzLinkException extends DeepLinkException {
    public BuzzLinkException(final String message) {
        super(message);
    }

    public BuzzLinkException(final Exception ex) {
        super(ex);
    }
}
