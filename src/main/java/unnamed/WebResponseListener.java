package unnamed;

/**
 * Receives the events of a web response.
 */
public interface WebResponseListener
{
    /**
     * Handle onHeaders event.
     *
     * @param headers the headers
     */
    void onHeaders(WebResponse headers);

    /**
     * Handle onData event.
     *
     * @param buffer the buffer
     * @param readBytes the readBytes
     */
    void onData(byte[] buffer, int readBytes);

    /**
     * Handle onComplete event.
     */
    void onComplete();

    /**
     * Handle onError event.
     */
    void onError();
}
