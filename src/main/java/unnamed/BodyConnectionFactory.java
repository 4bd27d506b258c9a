package unnamed;

import java.net.URLConnection;

/**
 * A factory for creating connections for a request body.
 *
 */
public interface BodyConnectionFactory {
  /**
   * Open a connection.
   *
   * @param requestContent data supplied with an upload request
   * @return the opened connection
   */
  URLConnection open(byte[] requestContent);
}
