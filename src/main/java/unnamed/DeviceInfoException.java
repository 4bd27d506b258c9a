/*
 * Checked and not final, so callers must handle it and subclasses may narrow it.
 */
package unnamed;

/**
 * A device property that could not be read.
 */
public class DeviceInfoException extends Exception {
    public DeviceInfoException(String message) {
        super(message);
    }
}
