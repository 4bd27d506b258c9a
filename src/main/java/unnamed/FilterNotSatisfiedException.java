/*
 * A checked exception with a fixed message, so callers must handle it and can tell it from load
 * failures by type.
 */
package unnamed;

/**
 * A complete book map was loaded but the caller's filter still rejects it, so loading again
 * cannot help.
 */
public final class FilterNotSatisfiedException extends Exception {
    public FilterNotSatisfiedException() {
        super("Book map is complete but does not satisfy the filter");
    }
}
