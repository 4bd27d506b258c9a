/*
 * Presents an HTTP URLConnection as an HttpURLConnection by forwarding each overridden call to the
 * wrapped connection, so the wrapper itself keeps no request or response state. Calls shared by
 * all URLConnections go through delegate. HTTP-only calls such as the request method, response
 * code, redirects, streaming modes and disconnect go through httpDelegate, each behind a null
 * check that throws UnsupportedOperationException. Fields inherited from HttpURLConnection, such
 * as connected and method, are never updated by these overrides, so a superclass method not
 * overridden here reads them at their initial values.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.security.Permission;
import java.util.List;
import java.util.Map;

/**
 * Delegates to some other URL connection.
 */
public final class DelegatingHttpConnection extends HttpURLConnection {
    /**
     * A URLConnection we are delegating to.
     */
    private URLConnection delegate;
    /**
     * If delegate is an HttpURLConnection, then this will be delegate as an HttpURLConnection.
     */
    private HttpURLConnection httpDelegate;

    /**
     * Creates a new DelegatingHttpConnection. The url passed to the method will be the url of the
     * delegate.
     *
     * @param urlConnection The delegate
     */
    public DelegatingHttpConnection(URLConnection urlConnection) {
        // The superclass gets the delegate's URL, so its url field matches at construction; later
        // URL reads go to the delegate instead.
        super(urlConnection.getURL());
        delegate = urlConnection;
        // The connection must be an HttpURLConnection, and HTTPS counts as a subclass; any other
        // type makes this cast throw ClassCastException, and no wrapper is built.
        httpDelegate = (HttpURLConnection) urlConnection; // Assumes that url's protocol is HTTP
    }

    @Override
    public void addRequestProperty(String field, String newValue) {
        delegate.addRequestProperty(field, newValue);
    }

    @Override
    public void connect() throws IOException {
        // Only the delegate connects; this wrapper's inherited connected flag stays false.
        delegate.connect();
    }

    @Override
    public void disconnect() {
        // HTTP-only operations check httpDelegate before use and throw
        // UnsupportedOperationException when it is null instead of forwarding.
        if (httpDelegate == null) {
            throw new UnsupportedOperationException();
        }
        httpDelegate.disconnect();
    }

    @Override
    public boolean getAllowUserInteraction() {
        return delegate.getAllowUserInteraction();
    }

    @Override
    public int getConnectTimeout() {
        return delegate.getConnectTimeout();
    }

    @Override
    public Object getContent() throws IOException {
        return delegate.getContent();
    }

    @Override
    public Object getContent(Class[] types) throws IOException {
        // Forwards the candidate types array unchanged; the delegate returns an object of the
        // first type it can produce, or null when none match.
        return delegate.getContent(types);
    }

    @Override
    public String getContentEncoding() {
        return delegate.getContentEncoding();
    }

    @Override
    public int getContentLength() {
        // The delegate reports -1 when the content length is unknown.
        return delegate.getContentLength();
    }

    @Override
    public String getContentType() {
        return delegate.getContentType();
    }

    @Override
    public long getDate() {
        return delegate.getDate();
    }

    @Override
    public boolean getDefaultUseCaches() {
        return delegate.getDefaultUseCaches();
    }

    @Override
    public boolean getDoInput() {
        return delegate.getDoInput();
    }

    @Override
    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    @Override
    public InputStream getErrorStream() {
        if (httpDelegate == null) {
            throw new UnsupportedOperationException();
        }
        return httpDelegate.getErrorStream();
    }

    @Override
    public long getExpiration() {
        return delegate.getExpiration();
    }

    @Override
    public String getHeaderField(int pos) {
        return delegate.getHeaderField(pos);
    }

    @Override
    public String getHeaderField(String key) {
        return delegate.getHeaderField(key);
    }

    @Override
    public long getHeaderFieldDate(String field, long defaultValue) {
        // The delegate returns defaultValue when the header is absent or can't be parsed as a
        // date.
        return delegate.getHeaderFieldDate(field, defaultValue);
    }

    @Override
    public int getHeaderFieldInt(String field, int defaultValue) {
        // Likewise returns defaultValue for a missing or non-numeric header.
        return delegate.getHeaderFieldInt(field, defaultValue);
    }

    @Override
    public String getHeaderFieldKey(int posn) {
        return delegate.getHeaderFieldKey(posn);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return delegate.getHeaderFields();
    }

    @Override
    public long getIfModifiedSince() {
        return delegate.getIfModifiedSince();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Reading the input stream makes the delegate connect first if it hasn't yet, so connect()
        // need not be called before this.
        return delegate.getInputStream();
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        if (httpDelegate == null) {
            throw new UnsupportedOperationException();
        }
        return httpDelegate.getInstanceFollowRedirects();
    }

    @Override
    public long getLastModified() {
        return delegate.getLastModified();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // The delegate needs doOutput set to true before it hands out an output stream.
        return delegate.getOutputStream();
    }

    @Override
    public Permission getPermission() throws IOException {
        return delegate.getPermission();
    }

    @Override
    public int getReadTimeout() {
        return delegate.getReadTimeout();
    }

    @Override
    public String getRequestMethod() {
        if (httpDelegate == null) {
            throw new UnsupportedOperationException();
        }
        return httpDelegate.getRequestMethod();
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return delegate.getRequestProperties();
    }

    @Override
    public String getRequestProperty(String field) {
        return delegate.getRequestProperty(field);
    }

    @Override
    public int getResponseCode() throws IOException {
        if (httpDelegate == null) {
            throw new UnsupportedOperationException();
        }
        // Reads the status line from the delegate, connecting it if needed; it yields -1 when the
        // response is not valid HTTP.
        return httpDelegate.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        if (httpDelegate == null) {
            throw new UnsupportedOperationException();
        }
        return httpDelegate.getResponseMessage();
    }

    @Override
    public URL getURL() {
        // Reads the delegate's URL rather than the url field copied in the constructor, so it
        // follows whatever the delegate reports.
        return delegate.getURL();
    }

    @Override
    public boolean getUseCaches() {
        return delegate.getUseCaches();
    }

    @Override
    public void setAllowUserInteraction(boolean newValue) {
        delegate.setAllowUserInteraction(newValue);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        if (httpDelegate == null) {
            throw new UnsupportedOperationException();
        }
        // Streaming modes must be set on the delegate before it connects.
        httpDelegate.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
        // Timeouts are stored only on the delegate, so getConnectTimeout reads back what was set
        // here.
        delegate.setConnectTimeout(timeoutMillis);
    }

    @Override
    public void setDefaultUseCaches(boolean newValue) {
        delegate.setDefaultUseCaches(newValue);
    }

    @Override
    public void setDoInput(boolean newValue) {
        delegate.setDoInput(newValue);
    }

    @Override
    public void setDoOutput(boolean newValue) {
        delegate.setDoOutput(newValue);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        if (httpDelegate == null) {
            throw new UnsupportedOperationException();
        }
        httpDelegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setIfModifiedSince(long newValue) {
        delegate.setIfModifiedSince(newValue);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        if (httpDelegate == null) {
            throw new UnsupportedOperationException();
        }
        httpDelegate.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
        delegate.setReadTimeout(timeoutMillis);
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        if (httpDelegate == null) {
            throw new UnsupportedOperationException();
        }
        // The delegate throws ProtocolException for an unknown method or once it has connected.
        httpDelegate.setRequestMethod(method);
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
        // Replaces any earlier value for the field, unlike addRequestProperty, which adds another
        // value.
        delegate.setRequestProperty(field, newValue);
    }

    @Override
    public void setUseCaches(boolean newValue) {
        delegate.setUseCaches(newValue);
    }

    @Override
    public String toString() {
        // Returns the delegate's description, so logs show the wrapped connection rather than this
        // wrapper.
        return delegate.toString();
    }

    @Override
    public boolean usingProxy() {
        if (httpDelegate == null) {
            throw new UnsupportedOperationException();
        }
        return httpDelegate.usingProxy();
    }
}
