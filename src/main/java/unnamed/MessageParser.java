package unnamed;

/**
 * Base interface of Streaming Parser for incoming JSON response.
 */
public interface MessageParser
{

    /**
     * Parse a chunk of the json message received.
     * 
     * @param buffer the buffer
     * @param size how much of the buffer has been received
     * @return ParseError - Success/Failure code.
     */
    ParseError parseChunk(byte[] buffer, int size);

    /**
     * If any headers need to be examined.
     * 
     * @param response the response
     */
    void parseHeaders(WebResponse response);

    /**
     * Parses the whole body once every chunk has been received.
     */
    void parseBody();

    /**
     * Returns whether the parser is done processing its input and new input should not be given to
     * it.
     * 
     * @return True if the parser is no longer accepting input.
     */
    boolean isComplete();

    /**
     * Returns status of parser.
     * 
     * @return the status
     */
    ParseError getStatus();

    /**
     * 
     * @return status code from parsing
     */
    ParseError getErrorCode();

    /**
     * Return the result of the parser.
     * 
     * @return the result
     */
    Object getResult();
}
