package unnamed;

/**
 * This exception is used when an error occurs while parsing SVG path data.
 */
public final class SvgParseException extends Exception {
    /**
     * Thrown for wrong argument counts, bad numbers and command handler failures while parsing
     * path data.
     */
    public SvgParseException() {
        super();
    }

    public SvgParseException(String message) {
        super(message);
    }
}
