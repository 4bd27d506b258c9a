/*
 * Marks an offline failure as an IOException with a fixed message, so ordinary I/O handlers catch
 * it too.
 */
package unnamed;

import java.io.IOException;

/**
 * Thrown when content cannot be fetched because the device is offline. Download errors of this
 * kind are retried later.
 */
public final class DrmIOException extends IOException {
    public DrmIOException() {
        super("Device is offline");
    }
}
