/*
 * Static helpers that open HTTP or URL connections through one of several builders and pass each
 * result through SessionCore.wrap, plus a routine that logs the error body of a failed response.
 */
package unnamed;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public final class ConnectionHelper {
    private static final String TAG = "sa";

    private ConnectionHelper() {
    }

    public static HttpURLConnection openConnection(HttpURLConnection httpURLConnection, ConnectionConfig connectionConfig) throws IOException {
        return SessionCore.wrap(ConnectionDecorator.decorate(httpURLConnection, connectionConfig));
    }

    public static HttpURLConnection openConnection(URL url, ConnectionConfig connectionConfig) throws IOException {
        return SessionCore.wrap(ConnectionDecorator.decorate(url, connectionConfig));
    }

    public static HttpURLConnection openConnection(URL url, ClientOptions clientOptions, ClientContext clientContext, Context context) throws IOException {
        return SessionCore.wrap(HttpConnectionFactory.create(url, clientOptions, clientContext, context));
    }

    public static URLConnection openConnection(URL url) throws IOException {
        return SessionCore.wrap(UrlConnectionFactory.create(url));
    }

    /**
     * getErrorStream gives null when there is no error body, and a placeholder text is logged
     * instead; otherwise the whole stream is read and decoded with the platform default charset.
     */
    public static void logErrorStream(HttpURLConnection httpURLConnection, String str) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = httpURLConnection.getErrorStream();
            Logger.logLong("Received Error from %s: %s", str, inputStream == null ? "No Error Stream Found" : new String(StreamUtils.readAll(inputStream)));
        } finally {
            // Runs in finally so the stream is closed even when reading or logging throws.
            StreamUtils.closeQuietly((Closeable) inputStream);
        }
    }
}
