/*
 * ChainedConnectionFactory implements it by handing the same factory on to its next link.
 */
package unnamed;

import java.net.URLConnection;

/**
 * One link of a request's connection chain: opens the connection that the given factory
 * describes, adding its own handling around it.
 */
public interface ConnectionFactory {
    URLConnection open(ConnectionFactory2 connectionFactory);
}
