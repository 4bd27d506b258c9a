/*
 * A subclass with a fixed message that callers can catch apart from other manifest refusals.
 */
package unnamed;

/**
 * The manifest service refused the book because it is not available for this device type.
 */
public final class ManifestParseException extends ManifestException {
    public ManifestParseException() {
        super("Item not available for this device type.");
    }
}
