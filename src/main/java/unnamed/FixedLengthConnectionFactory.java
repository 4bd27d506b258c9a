/*
 * Wraps every connection the delegate makes so its timeouts never exceed the time left under one
 * overall limit. The clock runs from the uploader's progress start time, and while that is still 0
 * no time counts as spent. When the limit has already passed, the chain is not used: a
 * FailedConnection built from the delegate's connection and a SocketTimeoutException is returned
 * instead.
 */
package unnamed;

import android.content.Context;

import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

/**
 * Outermost link: holds one logical request, retries included, to a fixed time limit counted from
 * the uploader's start. Each connection's connect and read timeouts are cut to the time left, and
 * once none is left the request fails with a timeout.
 */
public final class FixedLengthConnectionFactory extends ChainedConnectionFactory {
    private final long limitMillis;
    private final Uploader uploader;

    /**
     * The context is accepted for the chain's common shape; the limit needs none.
     */
    public FixedLengthConnectionFactory(long limitMillis, Uploader uploader, Context context) {
        this.limitMillis = limitMillis;
        this.uploader = uploader;
    }

    private long remainingMillis() {
        long startNanos = uploader.progress.startNanos;
        long elapsedMillis = startNanos == 0L ? 0L
                : TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
        // A negative result means the limit is overrun; openConnection treats zero or less as
        // expired.
        return limitMillis - elapsedMillis;
    }

    private void limitTimeouts(URLConnection connection) {
        // At least 1 ms is kept, because a timeout of 0 would mean no limit. For example, a limit
        // of 30000 ms with 29990 ms spent gives a cap of 10 ms.
        long remaining = Math.max(1L, remainingMillis());
        // The long is clamped before the cast so a very large limit cannot wrap to a negative int.
        int cap = (int) Math.min(Integer.MAX_VALUE, remaining);
        // A timeout of 0 means "no limit", so it is replaced by the time left as well.
        if (connection.getConnectTimeout() == 0 || connection.getConnectTimeout() > cap) {
            connection.setConnectTimeout(cap);
        }
        if (connection.getReadTimeout() == 0 || connection.getReadTimeout() > cap) {
            connection.setReadTimeout(cap);
        }
    }

    @Override
    protected final URLConnection openConnection(final ConnectionFactory2 delegate) {
        if (remainingMillis() <= 0L) {
            return FailedConnection.fromFailure(delegate.createConnection(),
                    new SocketTimeoutException("Request exceeded its time limit of " + limitMillis + " ms"),
                    uploader);
        }
        // The time left is recomputed on each call, so every retry through this wrapper gets a
        // smaller cap than the one before.
        return super.openConnection(new ConnectionFactory2() {
            @Override
            public URLConnection createConnection() {
                URLConnection connection = delegate.createConnection();
                limitTimeouts(connection);
                return connection;
            }

            @Override
            public void configure(URLConnection connection) {
                // Timeouts are cut again after the delegate configures the connection, since
                // configure may set its own larger values.
                delegate.configure(connection);
                limitTimeouts(connection);
            }

            @Override
            public URL getURL2() {
                return delegate.getURL2();
            }
        });
    }
}
