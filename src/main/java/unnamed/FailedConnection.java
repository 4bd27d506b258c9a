/*
 * Represents a connection that failed to open. fromFailure logs the exception and wraps the failed
 * connection together with the stored IOException. When the uploader's target has a label, it also
 * records a failure counter through the uploader's transport. Calls that need the body, the
 * request stream or the status rethrow that exception, and the metadata getters overridden here
 * return null, zero, the caller's default or an empty map. Calls not overridden here still forward
 * to the wrapped connection through the inherited delegate.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URLConnection;
import java.security.Permission;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * A connection implementation that rethrows the original failure on connect and I/O calls and
 * returns empty values for response metadata.
 */
public final class FailedConnection extends DelegatingHttpsConnection {

    /**
     * The failure that was caught; the rethrowing overrides throw this same object, so each throw
     * carries the stack trace from where it first occurred.
     */
    private IOException cause;

    private FailedConnection(URLConnection delegate, IOException cause) {
        // Uses the URL constructor and then setDelegate, so the typed delegate fields match the
        // failed connection.
        super(delegate.getURL());
        setDelegate(delegate);

        this.cause = cause;
    }

    /**
     * Logs the failure and creates a connection that rethrows it.
     *
     * @param delegate The absent connection
     * @param e        The exception that caused the failure
     * @param uploader used to log errors
     * @return A FailedConnection instance
     */
    public static FailedConnection fromFailure(
            URLConnection delegate,
            IOException e,
            Uploader uploader) {

        // Only the simple class name is logged and counted; for a SocketTimeoutException the
        // counter data becomes success 0 and SocketTimeoutException 1.
        String exceptionName = e.getClass().getSimpleName();
        OdotLog.info(Uploader.LOG_TAG, String.format("%s occurred: %s",
                exceptionName, e.getMessage()));

        // Without a target label nothing is counted, but the failure is still logged and wrapped.
        if (uploader.target.label != null) {
            LogMessage logMessage =
                    new LogMessage(LogMessage.Severity.INFO, "DCP", "Webservice",
                            uploader.target.label);

            Map<String, Integer> logData = new HashMap<String, Integer>();
            logData.put("success", 0);
            logData.put(exceptionName, 1);

            uploader.transport.recordCounter(
                    logMessage,
                    logData);
        }

        return new FailedConnection(delegate, e);

    }

    @Override
    protected final void onConnect() {
        // An inherited call that still reaches prepareConnect ends here with IllegalStateException
        // instead of forwarding to the delegate.
        throw new IllegalStateException("This method should not be called");
    }

    @Override
    public final void connect() throws IOException {
        throw cause;
    }

    @Override
    public final void disconnect() {
        // no action
    }

    @Override
    public final Object getContent() throws IOException {
        throw cause;
    }

    @Override
    public final Object getContent(Class[] types) throws IOException {
        throw cause;
    }

    @Override
    public final String getContentEncoding() {
        return null;
    }

    @Override
    public final int getContentLength() {
        // Reports zero rather than the -1 a live connection uses for an unknown length.
        return 0;
    }

    @Override
    public final String getContentType() {
        return null;
    }

    @Override
    public final long getDate() {
        return 0;
    }

    @Override
    public final InputStream getErrorStream() {
        // There is no content in a failed connection.
        return null;
    }

    @Override
    public final String getHeaderField(int pos) {
        return null;
    }

    @Override
    public final String getHeaderField(String key) {
        return null;
    }

    @Override
    public final int getHeaderFieldInt(String field, int defaultValue) {
        // Treats every header as absent, so the caller's default comes back.
        return defaultValue;
    }

    @Override
    public final String getHeaderFieldKey(int posn) {
        return null;
    }

    @Override
    public final Map<String, List<String>> getHeaderFields() {
        // Returns a new empty map on each call, so callers can read it without a null check.
        return new HashMap<String, List<String>>();
    }

    @Override
    public final InputStream getInputStream() throws IOException {
        throw cause;
    }

    @Override
    public final long getLastModified() {
        return 0;
    }

    @Override
    public final OutputStream getOutputStream() throws IOException {
        throw cause;
    }

    @Override
    public final Permission getPermission() throws IOException {
        throw cause;
    }

    @Override
    public final int getResponseCode() throws IOException {
        throw cause;
    }

    @Override
    public final String getResponseMessage() throws IOException {
        throw cause;

    }

    @Override
    protected final void onResponseStart() {
        throw new IllegalStateException("This method should not be called");
    }

    @Override
    public final void setRequestMethod(String method) throws ProtocolException {
        // Always rejects the change, as though the request had already been sent.
        throw new ProtocolException("Connection attempt has been already performed");
    }

}
