/*
 * Retries a request until it gets a response that should not be retried, runs out of retries, or
 * would exceed the connect timeout of the first connection. openConnection returns a
 * BufferedConnection, so the body is captured in memory and sendWithRetries runs only when that
 * buffer is flushed. Each later attempt opens a new connection through the chain, with the
 * remaining time as its connect timeout, rewrites the body and reads the status. Waits come from
 * Retry-After or X-ADP-Call-After when present, and otherwise from exponential backoff, with
 * random jitter in both cases. The current connection, delegate and retry count are held in
 * fields.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class RetryConnection extends ChainedConnectionFactory {
    private static final String LOG_TAG = OdotLog.tagFor(RetryConnection.class);
    private static final SecureRandom random = new SecureRandom();
    /**
     * Cap on backoff delays: 30 seconds, held as 30,000 ms.
     */
    private static final int maxBackoffMillis = (int) TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);
    /**
     * The sleep loop stops once it is within 30 ms of the target, instead of sleeping again for a
     * tiny remainder.
     */
    private static final long sleepSlackNanos = TimeUnit.NANOSECONDS.convert(30, TimeUnit.MILLISECONDS);
    private ConnectionFactory2 delegate;
    private URLConnection connection;
    private long startNanos;
    private long connectTimeoutNanos;
    private byte[] body = null;
    private int retriesLeft;
    private final Uploader request;
    private final ExponentialBackoff backoff;

    public RetryConnection(int retriesLeft, Uploader request) {
        this.retriesLeft = retriesLeft;
        this.request = request;
        this.backoff = new ExponentialBackoff(maxBackoffMillis);
    }

    /**
     * Returns the wait in nanoseconds before the next attempt, or -1 when no retry is wanted. The
     * first call reuses the connection opened in openConnection; later calls close the previous
     * connection and open a new one through the chain. Status 408, 409 and anything from 500 up is
     * retried: 404 gives -1, while 503 asks nextRetryDelay. An IOException is retried too.
     */
    private long connect(final long timeoutNanos, boolean initial) {
        if (!initial) {
            if (connection != null) {
                closeStreams();
            }
            connection = super.openConnection(new ConnectionFactory2() {
                @Override
                public final URLConnection createConnection() {
                    URLConnection urlConnection = delegate.createConnection();
                    return urlConnection;
                }

                @Override
                public final void configure(URLConnection urlConnection) {
                    delegate.configure(urlConnection);
                    // The connect timeout shrinks to the time left in the overall budget,
                    // truncated to whole milliseconds.
                    urlConnection.setConnectTimeout((int) TimeUnit.MILLISECONDS.convert(timeoutNanos, TimeUnit.NANOSECONDS));
                }

                @Override
                public final URL getURL2() {
                    return delegate.getURL2();
                }
            });
        }

        try {
            // Write the body if there was one supplied at send
            if (this.body != null && this.body.length > 0) {
                OutputStream os = null;
                try {
                    os = this.connection.getOutputStream();
                    os.write(body);
                } finally {
                    StreamUtils.closeQuietly(os);
                }
            }

            // open the connection and read the status code
            if (connection instanceof HttpURLConnection) {
                final HttpURLConnection httpUrlConnection = (HttpURLConnection) connection;
                int statusCode = httpUrlConnection.getResponseCode();
                boolean shouldRetry = (statusCode != 408 && statusCode != 409 && statusCode < 500) ? false : true;
                if (!shouldRetry) {
                    return -1;
                } else {
                    return nextRetryDelay(connection);
                }
            }

            // There is nothing we could do if it is not a HTTP connection.
            return -1;
        } catch (IOException e) {
            Logger.error(LOG_TAG, "Error occurred while establishing connection!", e);
            closeStreams();
            return nextRetryDelay(connection);
        }
    }

    /**
     * Accepts delta-seconds or an HTTP-date; "120" gives 120,000,000,000 ns. Empty values,
     * "never", unparseable dates and dates already past all give -1.
     */
    private static long parseRetryDelay(String headerValue) {
        long rv = -1;
        if (headerValue != null) {
            if (headerValue.isEmpty()) {
                rv = -1;
            } else if (headerValue.equalsIgnoreCase("never")) {
                rv = -1;
            } else if (headerValue.matches("\\d+")) {
                rv = TimeUnit.NANOSECONDS.convert(Long.parseLong(headerValue), TimeUnit.SECONDS);
            } else {
                try {
                    Date date = DateUtils.parseDate(headerValue);
                    long dateMillis = date.getTime();
                    long nowMillis = new Date().getTime();
                    rv = TimeUnit.NANOSECONDS.convert(dateMillis - nowMillis, TimeUnit.MILLISECONDS);
                    if (rv < 0) {
                        String message = "Looks like the device and server clocks are not synchronized.";
                        Logger.warn(LOG_TAG, message);
                    }
                } catch (DateParseException e) {
                    String message = String.format("Cannot parse HTTP-date value '%s'.", headerValue);
                    Logger.warn(LOG_TAG, message);
                }
            }
        }

        return (rv >= 0) ? rv : -1;
    }

    /**
     * The larger of the two header hints wins, so -1 results only if neither header gives a usable
     * delay. A hint gets up to 30% jitter added, capped at Integer.MAX_VALUE ns: 2 s gives 2 to
     * 2.6 s, while a hint of 0 gives 0, which means an immediate retry.
     */
    private long nextRetryDelay(URLConnection urlConnection) {
        long retryDelay = parseRetryDelay(urlConnection.getHeaderField("Retry-After"));
        long retryDelayADP = parseRetryDelay(urlConnection.getHeaderField("X-ADP-Call-After"));
        retryDelay = Math.max(retryDelayADP, retryDelay);
        if (retryDelay != -1) {
            int jitter = (int) Math.min(Integer.MAX_VALUE, 30 * retryDelay / 100);
            return (jitter > 0) ? (retryDelay + random.nextInt(jitter)) : jitter;
        } else {
            // No server hint: fall back to exponential backoff with jitter
            backoff.attempts++;
            int delayMillis = backoff.baseDelayMillis * backoff.multiplier;
            // Doubling stops once the next delay would pass maxDelayMillis. From then on, each
            // attempt uses the last delay within the cap.
            if (delayMillis * 2 <= backoff.maxDelayMillis) {
                backoff.multiplier *= 2;
            }
            // The result is spread by jitterPercent in both directions. With a 1,000 ms delay and
            // 50%, jitterRange is 1,000 and the delay lands between 500 and 1,499 ms.
            int jitterRange = (int) Math.min(2147483647L, backoff.jitterPercent * 2L * delayMillis / 100L);
            if (jitterRange != 0) {
                delayMillis = delayMillis - jitterRange / 2 + backoff.random.nextInt(jitterRange);
            }
            return TimeUnit.NANOSECONDS.convert(delayMillis, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The first connection's connect timeout becomes the budget for all attempts and the waits
     * between them. A retry runs only if retries remain and the elapsed time plus the wait fits in
     * the budget. Returns the last connection, or a failed connection if the thread is interrupted
     * while waiting, with the interrupt flag restored.
     */
    private URLConnection sendWithRetries(byte[] bytes) {
        this.body = bytes;
        startNanos = System.nanoTime();
        connectTimeoutNanos = TimeUnit.NANOSECONDS.convert(connection.getConnectTimeout(), TimeUnit.MILLISECONDS);
        long nextAttemptDelayNanos = connect(connectTimeoutNanos, true);
        while (nextAttemptDelayNanos != -1) {
            try {
                long elapsedTimeNanos = System.nanoTime() - startNanos;
                if (retriesLeft == 0 ||
                        (elapsedTimeNanos + nextAttemptDelayNanos) > connectTimeoutNanos) {
                    nextAttemptDelayNanos = -1;
                } else {
                    if (nextAttemptDelayNanos > 0) {
                        String message = String.format("Connection attempt will be performed in %d sec",
                                TimeUnit.SECONDS.convert(nextAttemptDelayNanos, TimeUnit.NANOSECONDS));
                        Logger.info(LOG_TAG, message);
                        long sleepUntilNanos = System.nanoTime() + nextAttemptDelayNanos;
                        try {
                            // Keep sleeping until the target time is reached, within a small slack
                            while (true) {
                                long sleepNow = System.nanoTime();
                                if (sleepUntilNanos <= (sleepNow + sleepSlackNanos)) {
                                    break;
                                }
                                // Truncating to milliseconds can leave a sleep short, so the loop
                                // rechecks nanoTime before stopping.
                                Thread.sleep(TimeUnit.MILLISECONDS.convert(sleepUntilNanos - sleepNow,
                                        TimeUnit.NANOSECONDS));
                            }
                        } catch (InterruptedException e) {
                            String warnMsg =
                                    "Connection thread was interrupted. No connection attempt will be performed.";
                            Logger.warn(LOG_TAG, warnMsg);
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException(e.getMessage());
                        }
                    }
                    // A 10 s budget with 2 s elapsed and a 3 s wait gives the next attempt a 5 s
                    // connect timeout.
                    long newTimeoutNanos = connectTimeoutNanos - elapsedTimeNanos - nextAttemptDelayNanos;
                    retriesLeft -= 1;
                    nextAttemptDelayNanos = connect(newTimeoutNanos, false);
                }
            } catch (InterruptedIOException e) {
                return FailedConnection.fromFailure(connection, e, request);
            }
        }
        return connection;
    }

    /**
     * Closes the input, output and error streams and then disconnects. An IOException from
     * fetching a stream, which an HTTP error status can cause for the input stream, is ignored.
     */
    private void closeStreams() {
        if (connection.getDoInput()) {
            try {
                StreamUtils.closeQuietly(connection.getInputStream());
            } catch (IOException ignore) {
            }
        }

        if (connection.getDoOutput()) {
            try {
                StreamUtils.closeQuietly(connection.getOutputStream());
            } catch (IOException ignore) {
            }
        }

        if (connection instanceof HttpURLConnection) {
            final HttpURLConnection httpUrlConnection = (HttpURLConnection) connection;
            InputStream errstream = httpUrlConnection.getErrorStream();
            StreamUtils.closeQuietly(errstream);
            httpUrlConnection.disconnect();
        }
    }

    /**
     * The delegate is kept for later attempts, and the first connection is opened at once. Once
     * the body is flushed, the callback's result from sendWithRetries replaces the buffer's
     * delegate.
     */
    @Override
    protected final URLConnection openConnection(ConnectionFactory2 delegate) {
        this.delegate = delegate;
        this.connection = super.openConnection(this.delegate);

        // Buffer the request body so that each attempt can send it again
        return new BufferedConnection(this.connection, new BodyConnectionFactory() {
            @Override
            public URLConnection open(byte[] bytes) {
                return sendWithRetries(bytes);
            }
        });
    }

}
