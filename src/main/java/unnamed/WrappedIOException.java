/*
 * An IOException subclass, so code that catches IOException also catches it; the cause is kept for
 * inspection.
 */
package unnamed;

import java.io.IOException;

/**
 * A network failure that is worth retrying (timeout, unknown or unreachable host, SSL error),
 * wrapping the original exception.
 */
public final class WrappedIOException extends IOException {
    public WrappedIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
