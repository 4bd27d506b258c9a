package unnamed;

import java.io.IOException;
import java.net.URL;

/**
 * The Class InnerRequestConnection.
 *
 */
public final class InnerRequestConnection extends DelegatingHttpsConnection
{

    /** The request connection. */
    private RequestConnection requestConnection;
    
    /** The proto connection. */
    private final PrototypeConnection request;

    /**
     * Instantiates a new inner request connection.
     *
     * @param aConnection the a connection
     * @param aUrl the url
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public InnerRequestConnection(final RequestConnection aConnection, final URL aUrl)
            throws IOException
    {
        super(aUrl);
        requestConnection = aConnection;
        // The prototype only records request settings until connect.
        request = new PrototypeConnection(aUrl);
        setDelegate(request);
    }

    /**
     * On connect the recorded prototype is sent, and later calls go to the outer
     * RequestConnection, which now holds the real connection.
     */
    @Override
    protected final void onConnect()
    {
        requestConnection.sendRequest(request);
        setDelegate(requestConnection);
    }


}
