/*
 * Opens a connection through the request's own ConnectionOpener, lets the ConnectionFactory2
 * configure it, wraps it and connects it at once. Failures never escape as IOException: an error
 * while opening or connecting comes back as a FailedConnection built with the uploader. Only a URL
 * that cannot even be opened plainly ends in IllegalStateException.
 */
package unnamed;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Innermost link used when the request brings its own opener (an authenticated one): the opener
 * makes the connection, the factory configures it, and it is connected at once; a failure becomes
 * a failed connection for the uploader.
 */
public final class OpenerConnectionFactory implements ConnectionFactory {
    private final ConnectionOpener opener;
    private final Uploader uploader;

    public OpenerConnectionFactory(ConnectionOpener opener, Uploader uploader) {
        this.opener = opener;
        this.uploader = uploader;
    }

    @Override
    public final URLConnection open(ConnectionFactory2 connectionFactory) {
        URL url = connectionFactory.getURL2();
        URLConnection connection;
        try {
            // The opener decides how the connection is made; its IOException is turned into a
            // failed connection below rather than thrown to the caller.
            connection = opener.open(url);
        } catch (IOException e) {
            try {
                // No connection from the opener exists, so a fresh, unconnected one from the URL
                // itself carries the failure.
                return FailedConnection.fromFailure(url.openConnection(), e, uploader);
            } catch (IOException unopenable) {
                throw new IllegalStateException("Cannot open connection", unopenable);
            }
        }
        // Must come before connect, because URLConnection rejects request properties once it is
        // connected.
        connectionFactory.configure(connection);

        URLConnection wrapper = new DelegatingHttpsConnection(connection);
        // A non-HTTPS connection gets a second wrapper around the first; an HTTPS one keeps only
        // the DelegatingHttpsConnection.
        if (!(connection instanceof HttpsURLConnection)) {
            wrapper = new DelegatingHttpConnection(wrapper);
        }

        try {
            // The wrapper, not the raw connection, is connected and returned, so callers only ever
            // see wrapped connections.
            wrapper.connect();
        } catch (IOException e) {
            return FailedConnection.fromFailure(wrapper, e, uploader);
        }
        return wrapper;
    }
}
