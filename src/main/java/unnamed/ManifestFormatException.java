/*
 * A subclass with a fixed message, so catch blocks can tell this refusal from the others by type.
 */
package unnamed;

/**
 * The manifest service refused the book because the license limit is reached.
 */
public final class ManifestFormatException extends ManifestException {
    public ManifestFormatException() {
        super("License Limit Reached");
    }
}
