/*
 * Plain holder of the upload request settings, whose URL is rebuilt by buildUrl.
 */
package unnamed;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Encapsulation of upload request options.
 */
public final class RequestTarget {
    URL url;
    String method;
    int chunkSize = -1;
    boolean chunked = false;
    long fixedLength = 0;
    boolean followRedirects = false;
    String contentType = null;
    boolean debug = false;
    /**
     * Names the request in logs and metrics.
     */
    String label = null;
    boolean authenticated = false;

    /**
     * Round-trips url through android.net.Uri and sets the scheme and encoded authority from the
     * original URL, so they are not taken from the parsed form. url must be set, or
     * base.toString() throws.
     */
    public final URL buildUrl()
            throws MalformedURLException {
        URL base = url;
        Uri.Builder builder = Uri.parse(base.toString()).buildUpon();

        // force scheme
        String scheme = base.getProtocol();
        builder.scheme(scheme);

        String authority = base.getAuthority();
        builder.encodedAuthority(authority);

        return new URL(builder.build().toString());
    }
}
