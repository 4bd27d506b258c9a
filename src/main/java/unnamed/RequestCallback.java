package unnamed;

/**
 * The Interface RequestCallback.
 */
public interface RequestCallback
{
    /**
     * Called and passed a json parser result.
     * 
     * @param result the result
     */
    void onResult(Object result);

    /**
     * Called and passed a ParseError enum.
     * 
     * @param error the error
     */
    void onError(ParseError error);

    /**
     * Called when the parsing is complete.
     */
    void onComplete();
}
