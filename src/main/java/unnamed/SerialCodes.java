/*
 * Keeps no state; each call parses its argument on its own.
 */
package unnamed;

/**
 * Device codes as they stand in a device serial number: two hexadecimal digits.
 */
public final class SerialCodes {
    private SerialCodes() {
    }

    /**
     * Returns the code's value, or null when the text is absent or not hexadecimal.
     */
    public static Integer parse(String codeText) {
        if (codeText == null) {
            return null;
        }
        try {
            // Accepts any length and either case: "1A" and "1a" give 26, "1G" gives null, and a
            // leading sign is accepted too.
            return Integer.valueOf(codeText, 16);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
