/*
 * Forwards each MessageParser call to the AbstractResponseParser and decides completion from two
 * things: whether parseBody has run and whether the parser reports an error. Status, error code
 * and result are all read straight from the parser.
 */
package unnamed;

/**
 * Lets a response parser serve as the streaming MessageParser of a WebResponseHandler. The parser
 * takes no more input once its body was parsed or it has reported an error.
 */
public final class ResponseParserAdapter implements MessageParser {
    private final AbstractResponseParser parser;
    /**
     * Set once parseBody has been forwarded and never cleared.
     */
    private boolean bodyParsed = false;

    public ResponseParserAdapter(AbstractResponseParser parser) {
        this.parser = parser;
    }

    @Override
    public final ParseError parseChunk(byte[] buffer, int size) {
        // Chunks that arrive after completion are dropped, but the status is still returned so the
        // caller sees why.
        if (!isComplete()) {
            parser.appendBody(buffer, size);
        }
        return parser.getParseStatus();
    }

    @Override
    public final void parseHeaders(WebResponse response) {
        parser.parseHeaders(response);
    }

    @Override
    public final void parseBody() {
        if (!isComplete()) {
            // Set before the parser runs, so a second parseBody call is ignored.
            bodyParsed = true;
            parser.parseBody();
        }
    }

    @Override
    public final boolean isComplete() {
        // Any status other than ParseErrorNoError ends parsing early, even before parseBody has
        // run.
        return bodyParsed || parser.getParseStatus() != ParseError.ParseErrorNoError;
    }

    @Override
    public final ParseError getStatus() {
        return parser.getParseStatus();
    }

    @Override
    public final ParseError getErrorCode() {
        return parser.getParseStatus();
    }

    @Override
    public final Object getResult() {
        return parser.getParsedResponse();
    }
}
