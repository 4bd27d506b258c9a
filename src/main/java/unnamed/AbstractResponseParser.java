/*
 * Holds a parser's name, which toString shows, and its parse status, which starts as
 * ParseErrorNoError. Subclasses report problems only through setParseStatus, and callers read the
 * outcome through getParseStatus.
 */
package unnamed;

/**
 * Base of a web response parser: subclasses read the headers, collect the body chunks and parse
 * the body once it is complete, setting a parse error when something is wrong.
 */
public abstract class AbstractResponseParser {
    private final String name;
    private ParseError parseStatus = ParseError.ParseErrorNoError;

    protected AbstractResponseParser(String name) {
        this.name = name;
    }

    /**
     * Reads the status and headers; returns true when they were handled.
     */
    public abstract boolean parseHeaders(WebResponse webResponse);

    protected abstract void appendBody(byte[] chunk, long size);

    protected abstract void parseBody();

    public abstract Object getParsedResponse();

    /**
     * final, so no subclass changes how the status is stored; the last call wins.
     */
    protected final void setParseStatus(ParseError status) {
        this.parseStatus = status;
    }

    public final ParseError getParseStatus() {
        return parseStatus;
    }

    @Override
    public String toString() {
        return name;
    }
}
