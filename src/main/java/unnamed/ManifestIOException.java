/*
 * An IOException subclass, so I/O error handling catches it, while its type still marks an expired
 * map.
 */
package unnamed;

import java.io.IOException;

/**
 * The cached manifest of a book no longer matches the content the service delivers, so the book
 * map has expired and must be loaded again.
 */
public final class ManifestIOException extends IOException {
    public ManifestIOException(String message) {
        super(message);
    }
}
