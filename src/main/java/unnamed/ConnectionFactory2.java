/*
 * Contract for creating and configuring a connection and reporting its URL.
 */
package unnamed;

import java.net.URL;
import java.net.URLConnection;

public interface ConnectionFactory2 {
    URLConnection createConnection();

    void configure(URLConnection connection);
    URL getURL2();
}
