package unnamed;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Used to open a connection given a URL.
 */
public interface ConnectionOpener {
    /**
     * Open a connection to the given URL.
     * 
     * @param url The URL to open a connection to
     * @return The resulting URLConnection
     * @throws IOException if a connection cannot be opened
     */
    URLConnection open(URL url) throws IOException;
}
