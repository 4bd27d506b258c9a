/*
 * Wraps the chain's ConnectionFactory2 so that every connection it creates or configures carries
 * the request id header. Every connection opened through this factory reuses the same id.
 */
package unnamed;

import java.net.URL;
import java.net.URLConnection;

/**
 * Marks every connection of one logical request, retries included, with the same request id.
 */
public final class RequestIdConnectionFactory extends ChainedConnectionFactory {
    private final String requestId;

    public RequestIdConnectionFactory(String requestId) {
        this.requestId = requestId;
    }

    @Override
    protected final URLConnection openConnection(final ConnectionFactory2 delegate) {
        return super.openConnection(new ConnectionFactory2() {
            @Override
            public URLConnection createConnection() {
                URLConnection connection = delegate.createConnection();
                // Set as soon as the connection exists, so the header is present even if configure
                // is never called.
                connection.setRequestProperty("x-amzn-RequestId", requestId);
                return connection;
            }

            @Override
            public void configure(URLConnection connection) {
                delegate.configure(connection);
                // Set again after the delegate's configure, so the id replaces any value that
                // configure put under the same header name.
                connection.setRequestProperty("x-amzn-RequestId", requestId);
            }

            @Override
            public URL getURL2() {
                // The URL is passed through unchanged.
                return delegate.getURL2();
            }
        });
    }
}
