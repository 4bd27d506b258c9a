/*
 * Records request settings on a connection that is never sent and copies them onto fresh
 * connections for the same URL, serving as a ConnectionFactory2. Settings go to the delegate
 * opened in the constructor and are read back through the getters in configure. The two streaming
 * modes are also stored in fields because HttpURLConnection has no public getters for them.
 * onConnect throws, so any attempt to send the prototype itself fails.
 */
package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public final class PrototypeConnection
        extends DelegatingHttpsConnection implements ConnectionFactory2 {
    private Integer chunkedStreamingLength = null;
    private Integer fixedLength = null;

    public PrototypeConnection(URL url) throws IOException {
        super(url);
        setDelegate(url.openConnection());
    }

    /**
     * An IOException from openConnection is rethrown unchecked because the interface method
     * declares no checked exceptions.
     */
    @Override
    public final URLConnection createConnection() {
        URLConnection rv;
        try {
            rv = getURL().openConnection();
            configure(rv);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot open connection", e);
        }
        return rv;
    }

    /**
     * Request properties are added rather than set. Each value of a multi-valued header is
     * therefore kept, and a target that already has a header receives the prototype's values
     * alongside its own.
     */
    @Override
    public final void configure(URLConnection conn) {
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection that = (HttpsURLConnection) conn;
            that.setHostnameVerifier(this.getHostnameVerifier());
            that.setSSLSocketFactory(this.getSSLSocketFactory());
        }

        if (conn instanceof HttpURLConnection) {
            HttpURLConnection that = (HttpURLConnection) conn;
            try {
                that.setRequestMethod(this.getRequestMethod());
            } catch (ProtocolException e) {
                throw new IllegalStateException("Connection has been already executed");
            }
            // A null field means that mode was never set on the prototype, so the target keeps its
            // default.
            if (chunkedStreamingLength != null) {
                that.setChunkedStreamingMode(chunkedStreamingLength);
            }
            if (fixedLength != null) {
                that.setFixedLengthStreamingMode(fixedLength.intValue());
            }
            that.setInstanceFollowRedirects(this.getInstanceFollowRedirects());
        }

        conn.setAllowUserInteraction(this.getAllowUserInteraction());
        conn.setConnectTimeout(this.getConnectTimeout());
        conn.setDefaultUseCaches(this.getDefaultUseCaches());
        conn.setDoInput(this.getDoInput());
        conn.setDoOutput(this.getDoOutput());
        conn.setIfModifiedSince(this.getIfModifiedSince());
        conn.setReadTimeout(this.getReadTimeout());
        conn.setUseCaches(this.getUseCaches());

        Map<String, List<String>> properties = this.getRequestProperties();
        for (Map.Entry<String, List<String>> entry : properties.entrySet()) {
            for (String value : entry.getValue()) {
                conn.addRequestProperty(entry.getKey(), value);
            }
        }
    }

    @Override
    public URL getURL2() {
        return this.getURL();
    }

    @Override
    protected void onConnect() {
        throw new IllegalStateException("Prototype should not be executed");
    }

    @Override
    public void setChunkedStreamingMode(final int chunkLength) {
        super.setChunkedStreamingMode(chunkLength);
        // The value is stored only after super accepts it, so a rejected mode is not copied to
        // later connections.
        this.chunkedStreamingLength = chunkLength;
    }

    @Override
    public void setFixedLengthStreamingMode(final int contentLength) {
        super.setFixedLengthStreamingMode(contentLength);
        this.fixedLength = contentLength;
    }

}
