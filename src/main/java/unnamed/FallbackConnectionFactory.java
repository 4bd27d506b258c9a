package unnamed;

import java.io.IOException;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Decorator factory implementation that wraps the created connection, connects it and, when
 * connecting fails, hands the failure over to the fallback handling for the {@link Uploader}.
 *
 */
public final class FallbackConnectionFactory implements ConnectionFactory {
  private final Uploader fallback;

  /**
   * Constructor.
   */
  public FallbackConnectionFactory(Uploader upld) {
    this.fallback = upld;
  }

  @Override
  public final URLConnection open(ConnectionFactory2 connectionFactory) {
    URLConnection connection = connectionFactory.createConnection();

    URLConnection wrapper = new DelegatingHttpsConnection(connection);
    // HTTPS connections keep a single wrapper; plain ones are wrapped twice.
    if (!(connection instanceof HttpsURLConnection)) {
      // plain connections get an additional wrapper
      wrapper = new DelegatingHttpConnection(wrapper);
    }

    try {
      wrapper.connect();

    } catch (IOException e) {
      // A connect failure is handed to the fallback path rather than thrown to the caller.
      return FailedConnection.fromFailure(wrapper, e, this.fallback);
    }

    return wrapper;
  }


}
