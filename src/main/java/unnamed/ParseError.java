package unnamed;

/**
 * <p>Class provides enum to represent various parser errors.</p>
 *
 */
public enum ParseError
{
    /**
     * Success - No Error.
     */
    ParseErrorNoError,
    /**
     * Invalid Parameters.
     */
    ParseErrorInvalidParameters,
    /**
     * HTTP Error.
     */
    ParseErrorHttpError,
    /**
     * Malformed Response.
     */
    ParseErrorMalformedBody,
    /**
     * Illegal operation.
     */
    ParseErrorIllegalOperation;

}
