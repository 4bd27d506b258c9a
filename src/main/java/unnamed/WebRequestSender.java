/*
 * Runs one HTTP request to the end within execute. It maps the WebRequest onto a ConnectionBuilder
 * configuration, opens the connection, copies headers and writes any body. It then reports the
 * response to a WebResponseHandler as headers, data chunks and completion, or as one error on
 * IOException. The handler wraps the caller's parser and RequestCallback, which see results only
 * through it. Once opened, the connection is disconnected at the end whatever the outcome.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class WebRequestSender
{

    private static final String logTag = OdotLog.tagFor(WebRequestSender.class);

    // Upper limit for how long we're willing to send one logical request.
    private static final long defaultTimeoutSeconds =
            TimeUnit.SECONDS.convert(2, TimeUnit.MINUTES);

    private final Context context;
    private WebResponseListener callback;
    private WebRequest webRequest;
    /**
     * Null only when the constructor was given skipVerificationMode.
     */
    private AuthInfo authInfo;

    public WebRequestSender(final Context context, final WebRequest webRequest,
            final AbstractResponseParser responseParser, final RequestCallback requestCallback,
            final AuthInfo authInfo, final boolean skipVerificationMode)
    {
        if (context == null)
        {
            throw new IllegalArgumentException("context is null");
        }
        if (webRequest == null)
        {
            throw new IllegalArgumentException("webRequest is null");
        }
        // An auth info is required unless skipVerificationMode is set; the flag has no other
        // effect in this class.
        if (authInfo == null && !skipVerificationMode)
        {
            throw new IllegalArgumentException("dcpAuthMethod is null");
        }

        this.context = context;
        // Built once per sender, so every event of this sender's request goes to the same handler.
        this.callback = new WebResponseHandler(new ResponseParserAdapter(responseParser), requestCallback);
        this.webRequest = webRequest;
        this.authInfo = authInfo;
    }

    private void pipeStream(final InputStream input) throws IOException
    {
        if (input == null)
        {
            // This is acceptable if there's no content.
            return;
        }

        // A read of -1 marks the end of the stream. Each positive count is passed with the same
        // reused buffer, so the listener must copy any bytes it keeps before the next read
        // overwrites them.
        final byte[] buffer = new byte[16384];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) >= 0)
        {
            callback.onData(buffer, bytesRead);
        }

        // execute also closes this stream quietly in its finally, which covers a read that throws
        // before this line.
        input.close();
    }

    private void handleResponse(final HttpURLConnection conn) throws IOException
    {
        final int responseCode = conn.getResponseCode();
        OdotLog.info(logTag, String.format("Received response: %d", responseCode));
        // getResponseCode gives -1 when the reply is not valid HTTP. Turning that into an
        // IOException routes it to onError in execute.
        if (responseCode == -1)
        {
            throw new IOException("Invalid response code");
        }

        final WebResponse response = new WebResponse();
        response.statusCode = responseCode;
        for (Map.Entry<String, List<String>> headerEntry : conn.getHeaderFields().entrySet())
        {
            // HttpURLConnection lists the status line under a null key, so skipping that key keeps
            // only real headers.
            if (headerEntry.getKey() != null)
            {
                for (String value : headerEntry.getValue())
                {
                    final String key = headerEntry.getKey();
                    if ((key == null) || (value == null))
                    {
                        OdotLog.error(WebResponse.logTag,
                                "WebResponseHeaders: addHeader: Header cannot be added. "
                                        + "Name or value was null.");
                    }
                    else
                    {
                        response.headerNames.add(key);
                        // Names keep their case in headerNames, but the headers map is keyed in
                        // lower case, so lookups there must use lower-case names.
                        response.headers.put(key.toLowerCase(Locale.US), value);
                    }
                }
            }
        }

        callback.onHeaders(response);
    }

    private static InputStream getResponseStream(final HttpURLConnection conn)
    {
        try
        {
            // getInputStream throws for error statuses such as 404, so the error body is read
            // instead. With no error body this returns null, and pipeStream then sends no data.
            return conn.getInputStream();
        }
        catch (IOException e)
        {
            // Immediately return the error stream instead of re-throwing.
            // Note that if there is no error stream then we will just return null.
            return conn.getErrorStream();
        }
    }

    private URL buildUrl()
    {
        try
        {
            return new URL(webRequest.getUrl());
        }
        catch (MalformedURLException e)
        {
            // This exception is unchecked, so execute's IOException handler does not catch it and
            // no callback fires.
            throw new IllegalStateException(
                    "Failed to parse the following as a URL: " + webRequest.getUrl(), e);
        }
    }

    public final void execute()
    {
        HttpURLConnection conn = null;
        try
        {
            // Construct the ConnectionBuilder
            URL url = buildUrl();
            ConnectionBuilder connBuilder = new ConnectionBuilder(context, url);

            // Use chunked encoding if set
            if (webRequest.chunked)
            {
                // With chunked set, ConnectionBuilder wraps the request connection in a
                // GzipConnection.
                connBuilder.requestConfig.chunked = true;
            }

            // Use credentials if set
            if (webRequest.signed)
            {
                final AuthInfo info = authInfo;
                connBuilder.requestConfig.authenticated = true;
                // This makes the auth factory ConnectionBuilder's opener instead of the fallback
                // factory.
                connBuilder.customConnectionFactory = new AuthConnectionFactory(info, connBuilder.context);
            }

            // A positive value makes ConnectionBuilder add a RetryConnection built with this
            // value.
            connBuilder.requestConfig.chunkSize = 3;
            // use fixed length
            long id = defaultTimeoutSeconds;
            TimeUnit idUnit = TimeUnit.SECONDS;

            // Two minutes converted to milliseconds gives 120000, which goes to the
            // FixedLengthConnectionFactory.
            connBuilder.requestConfig.fixedLength =
                    TimeUnit.MILLISECONDS.convert(id, idUnit);

            // Set the request label to be the HTTP method + protocol + domain + path (as much
            // as we can get).
            String requestLabel =
                    String.format(
                            "%s_%s_%s%s",
                            webRequest.getMethod(),
                            url.getProtocol(),
                            url.getAuthority(),
                            url.getPath()).replaceAll("[^A-Za-z0-9_\\-]", "_");
            // Example: a GET to https with authority api.host and path /v1/x formats as
            // GET_https_api.host/v1/x. The replace step turns that into GET_https_api_host_v1_x.
            connBuilder.requestConfig.label = requestLabel;

            // This also makes ConnectionBuilder set a random UUID as contentType when none is set,
            // and add a RequestIdConnectionFactory with it.
            connBuilder.requestConfig.followRedirects = true;

            // Enable logging on the request
            connBuilder.useLoggingInterceptor = true;

            // 30 seconds is 30000 ms, used as both the connect and the read timeout.
            int timeout = (int) TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);
            // openConnection throws IllegalArgumentException for any protocol other than http or
            // https.
            final HttpURLConnection conn1 = (HttpURLConnection) connBuilder.openConnection();
            for (int i = 0; i < webRequest.getHeaderCount(); i++)
            {
                String name = webRequest.getHeaderName(i);
                String key = webRequest.getHeaderName(i);
                // Values are looked up by lower-cased name, so webRequest.headers must be keyed in
                // lower case for a header to carry its value.
                conn1.setRequestProperty(name,
                        key == null ? null : webRequest.headers.get(key.toLowerCase(Locale.US)));
            }

            conn1.setConnectTimeout(timeout);
            conn1.setReadTimeout(timeout);
            conn1.setRequestMethod(webRequest.getMethod());
            conn1.setDoInput(true);
            conn = conn1;

            // Only the first bodyLength bytes of body are written, with the length cast to int for
            // the write call.
            if (webRequest.bodyLength > 0)
            {
                conn.setDoOutput(true);

                OutputStream output = null;
                try
                {
                    output = conn.getOutputStream();
                    if (output != null)
                    {
                        output.write(webRequest.body, 0, (int) webRequest.bodyLength);
                    }
                    else
                    {
                        // If the connection doesn't have an outputStream, something's wrong.
                        throw new IOException("Can't retrieve output stream");
                    }
                }
                finally
                {
                    // Handles null check
                    StreamUtils.closeQuietly(output);
                }
            }

            InputStream input = null;

            try
            {
                // Headers reach the callback before any body bytes, and getResponseCode makes sure
                // the request has been sent by this point.
                handleResponse(conn);
                input = getResponseStream(conn);
                conn.getContentLength();
                pipeStream(input);
            }
            finally
            {
                StreamUtils.closeQuietly(input);
            }

            // Reached only when headers and the whole body were handled without an IOException.
            callback.onComplete();
        }
        // catches IOException and all subclasses
        catch (IOException e)
        {
            // Only IOException leads to onError. A RuntimeException from URL building or the
            // connection chain propagates without onError or onComplete.
            OdotLog.info(logTag, "IOException making request", e);
            callback.onError();
        }
        finally
        {
            if (conn != null)
            {
                // Runs on success and on failure alike, once a connection has been configured.
                conn.disconnect();
            }
        }
    }
}
