/*
 * open is final and only forwards to openConnection, whose default passes the same factory on to
 * next. next must be set before the first open, or the default throws NullPointerException.
 */
package unnamed;

import java.net.URLConnection;

/**
 * A link of the connection chain that hands the opening on to the next link; subclasses wrap the
 * factory or the opened connection in openConnection.
 */
public abstract class ChainedConnectionFactory implements ConnectionFactory {
    ConnectionFactory next;

    @Override
    public final URLConnection open(ConnectionFactory2 connectionFactory) {
        return openConnection(connectionFactory);
    }

    protected URLConnection openConnection(ConnectionFactory2 connectionFactory) {
        return next.open(connectionFactory);
    }
}
