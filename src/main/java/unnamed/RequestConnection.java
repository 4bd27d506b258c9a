/*
 * Acts as the outer HTTPS connection of a request. Before connecting, calls go to an
 * InnerRequestConnection that holds a prototype connection. On connect, sendRequest sends that
 * prototype through the interceptor chain built by ConnectionBuilder. It shares an Uploader with
 * the rest of the chain: it moves the Uploader to Handshaking, counts attempts and stamps the
 * start time once. Each sendRequest replaces the delegate, so a repeated call first disconnects
 * the earlier one.
 */
package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The Class RequestConnection.
 *
 */
public final class RequestConnection extends DelegatingHttpsConnection
{

    /** The interceptor. */
    private ConnectionFactory interceptor;

    /** The request state. */
    private Uploader requestState;

    /**
     * Instantiates a new request connection.
     *
     * @param aUrl the url
     * @param theInterceptor the interceptor
     * @param theState the state
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public RequestConnection(final URL aUrl, final ConnectionFactory theInterceptor, final Uploader theState)
            throws IOException
    {
        super(aUrl);
        interceptor = theInterceptor;
        requestState = theState;
        // The inner connection calls back into sendRequest from its onConnect, so settings made
        // before connecting land on the prototype.
        final DelegatingHttpsConnection connection = new InnerRequestConnection(this, aUrl);
        setDelegate(connection);
    }

    /**
     * Send the request to the server.
     *
     * @param prototypeConnection the proto connection
     */
    public final void sendRequest(final PrototypeConnection prototypeConnection)
    {
        // On a repeated attempt the delegate is the previous attempt's connection, and it is
        // disconnected before a new one is opened.
        final URLConnection current = delegate;
        if ((current != null) && (current instanceof HttpURLConnection))
        {
            ((HttpURLConnection) current).disconnect();
        }

        final Uploader state = requestState;
        final String method = prototypeConnection.getRequestMethod();

        // Move the state to handshaking
        final Uploader.State settingUp = Uploader.State.SettingUp;
        final Uploader.State handshaking = Uploader.State.Handshaking;
        // The assert fires only with assertions enabled. The check below only logs and carries on,
        // so an unexpected state never stops the request.
        assert state.progress.state == settingUp || state.progress.state == handshaking;
        if (state.progress.state != settingUp && state.progress.state != handshaking)
        {
            OdotLog.warn(Uploader.LOG_TAG, String.format("Unexpected state transition %s -> %s",
                    state.progress.state.toString(), handshaking.toString()));
        }
        state.progress.state = handshaking;

        try
        {
            final URL originalUrl = state.target.url;
            final String actualUrl = state.target.buildUrl().toString();
            final String original = originalUrl.toString();
            // If buildUrl yields text that differs from the stored target url, the log line shows
            // the built URL followed by "(rewritten from" and the stored one.
            final String rewrittenNote = !original.equals(actualUrl)
                    ? String.format("(rewritten from %s)", original) : "";
            final String message = String.format(Locale.US, "%s %s %s (attempt %d)", method, actualUrl,
                    rewrittenNote, state.attempts);
            // Mask account ids before logging
            final String masked = message.contains("amzn1.account")
                    ? Pattern.compile("(amzn1\\.account\\.)([A-Z0-9]*)(/*)").matcher(message).replaceAll("$1XXXX$3")
                    : message;
            OdotLog.info(Uploader.LOG_TAG, masked);
            // The log line reads the count before it is incremented, so it shows the value from
            // before this attempt.
            state.attempts++;
        }
        catch (MalformedURLException e)
        {
            throw new RuntimeException(e);
        }

        // Only the first attempt sets startNanos, so timing covers every retry from the first
        // send.
        if (state.progress.startNanos == 0L)
        {
            state.progress.startNanos = System.nanoTime();
        }

        // Create the Actual connection
        setDelegate(interceptor.open(prototypeConnection));
    }
}
