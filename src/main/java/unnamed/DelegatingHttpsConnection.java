/*
 * Wraps a URLConnection as an HttpsURLConnection and forwards calls to it. It also fires two
 * one-time hooks for subclasses: onConnect before the first call that starts the request, and
 * onResponseStart before the first call that reads the response. prepareConnect and
 * prepareResponse run the hooks ahead of the forwarded call. prepareResponse always runs
 * prepareConnect first, so onConnect fires before onResponseStart. setDelegate also keeps
 * httpDelegate and httpsDelegate for HTTP-only and HTTPS-only calls, which throw
 * UnsupportedOperationException when their typed delegate is null. Request settings, timeouts and
 * TLS details fire no hook.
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
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Delegates calls to given {@link URLConnection}. Calls the {@link #onConnect()} method right before
 * when attempting to connect and {@link #onResponseStart()} when attempting to read response for
 * the first time.
 */
public class DelegatingHttpsConnection extends HttpsURLConnection {

    /**
     * The delegate.
     */
    URLConnection delegate = null;
    /**
     * Non-null if delegate is an HttpURLConnection.
     */
    private HttpURLConnection httpDelegate = null;
    /**
     * Non-null if delegate is an HttpsURLConnection.
     */
    private HttpsURLConnection httpsDelegate = null;

    /**
     * Set once by prepareConnect and never cleared, so onConnect fires at most once per wrapper,
     * even if setDelegate later swaps the connection.
     */
    private boolean connectStarted = false;
    /**
     * Same rule for onResponseStart; set by prepareResponse.
     */
    private boolean responseStarted = false;

    /**
     * Leaves every delegate null; a subclass must call setDelegate before any forwarded call, or
     * calls that dereference delegate throw NullPointerException.
     */
    public DelegatingHttpsConnection(URL url) {
        super(url);
    }

    /**
     * The superclass gets the connection's URL; setDelegate then sorts the connection into the
     * typed delegate fields.
     */
    public DelegatingHttpsConnection(URLConnection connection) {
        super(connection.getURL());
        setDelegate(connection);
    }

    /**
     * Calls {@link #onConnect()} once to perform anything needed before connecting.
     * This can be triggered by {@link #getOutputStream()}, {@link #connect()},
     * or any call that reads the response.
     */
    private void prepareConnect() {
        // The flag is set before onConnect runs, so a hook that throws is not retried, and a hook
        // that calls connect() or getOutputStream() does not fire itself again.
        if (!connectStarted) {
            connectStarted = true;
            onConnect();
        }
    }

    private void prepareResponse() {
        // Ensure we're connected
        prepareConnect();
        // As with the connect flag, it is set before the hook runs, so onResponseStart fires once
        // even if it throws or calls a response getter.
        if (!responseStarted) {
            responseStarted = true;
            onResponseStart();
        }
    }

    @Override
    public void addRequestProperty(String field, String newValue) {
        // Request headers go straight to the delegate with no hook, so they can be added until the
        // delegate connects.
        delegate.addRequestProperty(field, newValue);
    }

    /**
     * Sets {@link #delegate}. If the delegate is a {@link HttpURLConnection}, that connection will be stored as {@link
     * #httpDelegate}. If the delegate is an {@link HttpsURLConnection}, that connection will be stored as {@link
     * #httpsDelegate}.
     *
     * @param delegate The connection to delegate to.
     */
    protected final void setDelegate(URLConnection delegate) {
        // A plain HTTP connection fills only httpDelegate; an HTTPS connection fills both, since
        // HttpsURLConnection extends HttpURLConnection; any other type, or null, leaves both null.
        this.delegate = delegate;
        if (delegate instanceof HttpURLConnection) {
            httpDelegate = (HttpURLConnection) delegate;
        } else {
            httpDelegate = null;
        }
        if (delegate instanceof HttpsURLConnection) {
            httpsDelegate = (HttpsURLConnection) delegate;
        } else {
            httpsDelegate = null;
        }
    }

    /**
     * Called right before connecting for the first time. This can be triggered
     * by {@link #getOutputStream()}, {@link #connect()}, or any call that reads the response.
     * This method may be overridden by subclasses.
     */
    protected void onConnect() {
    }

    @Override
    public void connect() throws IOException {
        // The hook runs before the delegate connects, so onConnect can still change request
        // settings on the delegate.
        prepareConnect();
        delegate.connect();
    }

    @Override
    public void disconnect() {
        if (httpDelegate == null) {
            throw new UnsupportedOperationException();
        }
        // Fires onResponseStart before disconnecting only when a connect-triggering call came
        // first; a wrapper that never connected disconnects without running either hook.
        if (connectStarted) prepareResponse();
        httpDelegate.disconnect();
    }

    @Override
    public boolean getAllowUserInteraction() {
        return delegate.getAllowUserInteraction();
    }

    @Override
    public String getCipherSuite() {
        // TLS getters go through httpsDelegate and fire no hook, so the delegate's own rules apply
        // if no handshake has happened yet.
        if (httpsDelegate == null) {
            throw new UnsupportedOperationException();
        }
        return httpsDelegate.getCipherSuite();
    }

    @Override
    public int getConnectTimeout() {
        return delegate.getConnectTimeout();
    }

    @Override
    public Object getContent() throws IOException {
        // Response reads fire onConnect and then onResponseStart, each only the first time, before
        // the delegate fetches the content.
        prepareResponse();
        return delegate.getContent();
    }

    @Override
    public Object getContent(Class[] types) throws IOException {
        prepareResponse();
        return delegate.getContent(types);
    }

    @Override
    public String getContentEncoding() {
        prepareResponse();
        return delegate.getContentEncoding();
    }

    @Override
    public int getContentLength() {
        prepareResponse();
        return delegate.getContentLength();
    }

    @Override
    public String getContentType() {
        prepareResponse();
        return delegate.getContentType();
    }

    @Override
    public long getDate() {
        prepareResponse();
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
        // The typed-delegate check comes before prepareResponse, so an unsupported call fires no
        // hook.
        prepareResponse();
        return httpDelegate.getErrorStream();
    }

    @Override
    public long getExpiration() {
        prepareResponse();
        return delegate.getExpiration();
    }

    @Override
    public String getHeaderField(int pos) {
        prepareResponse();
        return delegate.getHeaderField(pos);
    }

    @Override
    public String getHeaderField(String key) {
        prepareResponse();
        // Header lookups count as response reads; the first one fires onResponseStart even if no
        // body is ever read.
        return delegate.getHeaderField(key);
    }

    @Override
    public long getHeaderFieldDate(String field, long defaultValue) {
        prepareResponse();
        // Falls through to the delegate's parsing; defaultValue comes back for a missing or
        // unparsable date.
        return delegate.getHeaderFieldDate(field, defaultValue);
    }

    @Override
    public int getHeaderFieldInt(String field, int defaultValue) {
        prepareResponse();
        return delegate.getHeaderFieldInt(field, defaultValue);
    }

    @Override
    public String getHeaderFieldKey(int posn) {
        prepareResponse();
        return delegate.getHeaderFieldKey(posn);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        prepareResponse();
        return delegate.getHeaderFields();
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        if (httpsDelegate == null) {
            throw new UnsupportedOperationException();
        }
        // HTTPS setting getters throw UnsupportedOperationException for a plain HTTP delegate
        // rather than answering from this wrapper's inherited fields.
        return httpsDelegate.getHostnameVerifier();
    }

    @Override
    public long getIfModifiedSince() {
        // Reads a request setting, so no hook fires.
        return delegate.getIfModifiedSince();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // The delegate connects itself here if needed; prepareResponse has already run both hooks
        // by then.
        prepareResponse();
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
        prepareResponse();
        return delegate.getLastModified();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        if (httpsDelegate == null) {
            throw new UnsupportedOperationException();
        }
        return httpsDelegate.getLocalCertificates();
    }

    @Override
    public Principal getLocalPrincipal() {
        if (httpsDelegate == null) {
            throw new UnsupportedOperationException();
        }
        return httpsDelegate.getLocalPrincipal();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Fires only onConnect, because the request body is written before any response exists;
        // onResponseStart waits for the first read.
        prepareConnect();
        return delegate.getOutputStream();
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        if (httpsDelegate == null) {
            throw new UnsupportedOperationException();
        }
        return httpsDelegate.getPeerPrincipal();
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
        // Returns the delegate's status code after the hooks run. Whichever comes first of
        // getResponseCode, getInputStream or another response getter is the call that fires
        // onResponseStart.
        prepareResponse();
        return httpDelegate.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        if (httpDelegate == null) {
            throw new UnsupportedOperationException();
        }
        prepareResponse();
        return httpDelegate.getResponseMessage();
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        if (httpsDelegate == null) {
            throw new UnsupportedOperationException();
        }
        return httpsDelegate.getSSLSocketFactory();
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        if (httpsDelegate == null) {
            throw new UnsupportedOperationException();
        }
        // Server certificates come straight from the delegate with no hook, so calling this before
        // a response getter does not count as the response starting.
        return httpsDelegate.getServerCertificates();
    }

    @Override
    public URL getURL() {
        // Reports the delegate's URL, not the URL passed to the superclass constructor.
        return delegate.getURL();
    }

    @Override
    public boolean getUseCaches() {
        return delegate.getUseCaches();
    }

    /**
     * Called when the response starts. This can be triggered by any of
     * {@link #getContent()}, {@link #getContent(Class[])}, {@link #getContentEncoding()},
     * {@link #getContentLength()}, {@link #getContentType()}, {@link #getDate()}, {@link
     * #getErrorStream()}, {@link #getExpiration()}, {@link #getHeaderField(int)}, {@link
     * #getHeaderField(String)}, {@link #getHeaderFieldDate(String, long)}, {@link
     * #getHeaderFieldInt(String, int)}, {@link #getHeaderFieldKey(int)}, {@link #getHeaderFields()},
     * {@link #getInputStream()}, {@link #getLastModified()}, {@link #getResponseCode()},
     * {@link #getResponseMessage()}, or {@link #disconnect()} after connecting.
     * This method may be overridden by subclasses.
     */
    protected void onResponseStart() {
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
        // Streaming modes pass to the delegate without firing onConnect and must be set before the
        // delegate connects.
        httpDelegate.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
        // Timeouts are set on the delegate only, so getConnectTimeout and getReadTimeout read them
        // back from it.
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
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        if (httpsDelegate == null) {
            throw new UnsupportedOperationException();
        }
        // The wrapper's inherited hostnameVerifier field is left unchanged; only the delegate's
        // verifier is set.
        httpsDelegate.setHostnameVerifier(hostnameVerifier);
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
        // Request method changes reach only the delegate; the inherited method field keeps its
        // initial value.
        httpDelegate.setRequestMethod(method);
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
        delegate.setRequestProperty(field, newValue);
    }

    @Override
    public void setSSLSocketFactory(SSLSocketFactory sf) {
        if (httpsDelegate == null) {
            throw new UnsupportedOperationException();
        }
        // Like the verifier, the socket factory is set only on the delegate and fires no hook.
        httpsDelegate.setSSLSocketFactory(sf);
    }

    @Override
    public void setUseCaches(boolean newValue) {
        delegate.setUseCaches(newValue);
    }

    @Override
    public String toString() {
        // Returns the delegate's description, so logs show the wrapped connection.
        return delegate.toString();
    }

    @Override
    public boolean usingProxy() {
        if (httpDelegate == null) {
            throw new UnsupportedOperationException();
        }
        // Proxy use is answered by the delegate, with no hook.
        return httpDelegate.usingProxy();
    }
}
