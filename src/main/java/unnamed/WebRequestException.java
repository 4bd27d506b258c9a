package unnamed;

/**
 * This class represents an exception for handling web requests.
 */
public final class WebRequestException extends Exception
{
    /**
     * Instantiates a new web request exception object.
     */
    public WebRequestException()
    {
        super();
    }

    /**
     * Instantiates a new web request exception object with the given message.
     * @param message The description of the WebRequestException.
     */
    public WebRequestException(final String message)
    {
        super(message);
    }

}
