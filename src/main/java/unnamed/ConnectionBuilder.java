package unnamed;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

/**
 * The Class ConnectionBuilder.
 *
 */
public final class ConnectionBuilder
{

    boolean useLoggingInterceptor;
    ConnectionOpener customConnectionFactory;
    Context context;
    RequestTarget requestConfig;

    /**
     * Instantiates a new connection builder.
     *
     * @param ctx the context
     * @param url the url
     */
    public ConnectionBuilder(final Context ctx, final URL url)
    {
        context = ctx;
        requestConfig = new RequestTarget();
        requestConfig.url = url;
    }

    /**
     * Attach interceptor.
     *
     * @param conn the conn
     * @param interceptor the interceptor
     * @return the iinterceptable connection
     */
    private static ConnectionFactory attachInterceptor(final ChainedConnectionFactory conn,
            final ConnectionFactory interceptor)
    {
        if (interceptor == null)
        {
            throw new IllegalArgumentException("Argument cannot be null");
        }
        conn.next = interceptor;
        return conn;
    }

    /**
     * Open connection.
     *
     * @return the HTTP url connection
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public final URLConnection openConnection() throws IOException
    {
        DelegatingHttpsConnection connection = null;

        // One Uploader is shared by every factory in the chain and by the outer connections, so
        // they all see the same status and attempt count.
        final Uploader requestState = new Uploader(requestConfig);

        ConnectionFactory interceptor;
        // The base factory is the innermost link; each attachInterceptor below wraps the chain so
        // far, so the last one attached runs first.
        if(null != customConnectionFactory)
        {
            interceptor = new OpenerConnectionFactory(customConnectionFactory, requestState);

        }
        else
        {
            interceptor = new FallbackConnectionFactory(requestState);
        }

        // add header interceptor if needed
        if (useLoggingInterceptor)
        {
            interceptor = attachInterceptor(new HeaderInjectingConnection(context), interceptor);

        }

        // add retry interceptor if needed
        if (requestConfig.chunkSize > 0)
        {
            interceptor = attachInterceptor(new RetryConnection(
                            requestConfig.chunkSize, requestState), interceptor);
        }

        // add redirect interceptor if needed
        if (requestConfig.followRedirects)
        {
            // When no value is set, a random UUID is stored back into the config, so every later
            // build of this builder reuses the same one.
            if (requestConfig.contentType == null)
            {
                requestConfig.contentType = UUID.randomUUID().toString();
            }

            String contentType = requestConfig.contentType;
            interceptor = attachInterceptor(new RequestIdConnectionFactory(contentType), interceptor);
        }

        // add the fixed length interceptor
        interceptor = attachInterceptor(new FixedLengthConnectionFactory(
                        requestConfig.fixedLength, requestState, context), interceptor);

        // Create the Actual connection
        final DelegatingHttpsConnection proto = new RequestConnection(requestConfig.buildUrl(),
                interceptor, requestState);
        connection = proto;

        // When chunked, the gzip connection wraps the request connection and becomes the object
        // returned.
        if( requestConfig.chunked )
        {
            final DelegatingHttpsConnection gzipConnection =
                    new GzipConnection(requestConfig.buildUrl(), requestState);
            gzipConnection.setDelegate(connection);
            connection = gzipConnection;
        }

        // finally, we need to support HTTP as well
        // so let's check the protocol of the URL
        final String protocol = requestConfig.buildUrl().getProtocol();
        final URLConnection conn;
        // HTTPS returns the chain as is; plain HTTP wraps it in an HTTP-typed connection; any
        // other protocol, or none, is rejected.
        if ("https".equals(protocol))
        {
            conn = connection;
        }
        else if ("http".equals(protocol))
        {
            conn = new DelegatingHttpConnection(connection);
        }
        else
        {
            String msg = String.format("Unsupported protocol type :%s. Http and Https are only"
                    + " supported", protocol == null ? "<null>" : protocol);
            throw new IllegalArgumentException(msg);
        }
        return conn;
    }
}
