/*
 * Runs one HTTP exchange with retries and hands the outcome to listeners. Subclasses open and
 * configure the connection, write the body and read success or error responses, while
 * performRequest drives those hooks in order, picks timeouts and retry spacing from the current
 * ConnectionQuality, and returns a RequestResult. run calls performRequest and delivers the result
 * to every registered listener, while call returns the result without notifying anyone. execute
 * only resets the listener list to a single listener; it does not start the request.
 */
package unnamed;

import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;

public abstract class HttpRequest implements Runnable, Callable {

    protected String name;
    protected String logTag;
    protected HeaderBuilder headers;
    protected int maxBodySize;
    protected long lastRequestTime;

    public boolean deliverOnMainThread;

    protected Integer connectTimeout;
    protected Integer readTimeout;

    NetworkManager requestMonitor;
    List<ResponseListener> listeners;
    private BandwidthSampler networkMonitor;

    /**
     * Status codes that trigger another attempt; -1 is what HttpURLConnection.getResponseCode
     * returns when the reply is not valid HTTP.
     */
    private static int[] retryStatusCodes = {
        HttpURLConnection.HTTP_INTERNAL_ERROR,
        HttpURLConnection.HTTP_BAD_GATEWAY,
        HttpURLConnection.HTTP_UNAVAILABLE,
        HttpURLConnection.HTTP_GATEWAY_TIMEOUT,
        -1
    };

    public HttpRequest(String name, String logTag, HeaderBuilder headers) {
        this.name = name == null ? "Generic" : name;
        this.logTag = logTag;
        this.headers = headers;
        this.maxBodySize = 1024 * 1024; // 1MB
        networkMonitor = BandwidthSampler.InstanceHolder.INSTANCE;
        deliverOnMainThread = false;
        listeners = new ArrayList<>();

        Log.d(getLogTag(), "Created request: " + name);
    }

    /**
     * Replaces any earlier listeners with this one and returns the request so the caller can then
     * run or submit it.
     */
    public final HttpRequest execute(ResponseListener listener) {
        if(!CollectionUtils.isEmpty(listeners)) {
            listeners.clear();
        }
        return addListener(listener);
    }

    abstract HttpURLConnection openConnection() throws IOException;

    abstract void configureConnection(HttpURLConnection conn) throws IOException;

    /**
     * The quantity is fixed at five of the given unit: TimeUnit.SECONDS stores 5000 ms and
     * TimeUnit.MILLISECONDS stores 5 ms. While connectTimeout stays null, performRequest uses the
     * connection quality threshold instead.
     */
    public final void setConnectTimeout(TimeUnit timeUnit) {
        this.connectTimeout = (int) timeUnit.toMillis(5);
    }

    public final HttpRequest addListener(ResponseListener listener) {
        listeners.add(listener);
        return this;
    }

    abstract String getLogTag();

    abstract void writeBody(HttpURLConnection conn) throws IOException;

    /**
     * Same rule as setConnectTimeout, applied to the read timeout.
     */
    public final void setReadTimeout(TimeUnit timeUnit) {
        this.readTimeout = (int) timeUnit.toMillis(5);
    }

    public final long getLastRequestTime() {
        return lastRequestTime;
    }

    abstract HttpResponse readResponse(HttpURLConnection conn) throws IOException, AppException;

    @Override
    public Object call() throws Exception {
        return performRequest();
    }

    public final RequestResult performRequest() {
        // One ConnectionQuality supplies the default timeouts, the number of attempts and the
        // back-off multiplier for the whole call.
        ConnectionQuality connectionQuality = ConnectionQuality.qualityByBandwidth.get(NetworkUtils.getDefaultInstance());

        int connectTimeoutMs = connectTimeout == null ? connectionQuality.thresholdMs : connectTimeout;
        int readTimeoutMs = readTimeout == null ? connectionQuality.thresholdMs : readTimeout;

        RequestResult requestResult = null;

        if (requestMonitor != null) {
            requestMonitor.trackRequest(this);
        }

        // Makes at most retries attempts; if retries is zero the loop never runs and null is
        // returned. A 200 or a non-retryable status ends the loop, while a retryable status or a
        // non-interrupt IOException moves on to the next attempt. The result of the last attempt
        // is the one returned.
        for (int tries = 0; tries < connectionQuality.retries; tries++) {
            lastRequestTime = System.currentTimeMillis();
            Log.d(getLogTag(), this + " request executing");

            try {
                // Linear back-off: attempt n waits n × multiplier seconds, so with a multiplier of
                // 1.5 the first attempt waits 0 ms, the second 1500 ms and the third 3000 ms.
                long sleepTime = (long) (tries * connectionQuality.multiplier * 1000);
                if (sleepTime > 0) {
                    Thread.sleep(sleepTime);
                }

                HttpURLConnection connection = openConnection();
                connection.setConnectTimeout(connectTimeoutMs);
                connection.setReadTimeout(readTimeoutMs);

                // Add headers
                if (headers != null) {
                    // Headers must be set before writeBody, because HttpURLConnection rejects
                    // request properties once the connection is open.
                    for (Pair<String, String> header : headers.headers) {
                        connection.setRequestProperty(header.first, header.second);
                    }
                }

                configureConnection(connection);

                writeBody(connection);

                // Start bandwidth sampling if it is not already running
                if (!networkMonitor.isActive()) {
                    // Only the caller that moves pendingCount up from zero starts sampling and
                    // records the sample start time; other callers just add to the count.
                    if (networkMonitor.pendingCount.getAndIncrement() == 0) {
                        networkMonitor.handler.sendEmptyMessage(1);
                        networkMonitor.lastSampleTime = SystemClock.elapsedRealtime();
                    }
                }

                int status = connection.getResponseCode();
                HttpResponse resp;
                if (status == HttpURLConnection.HTTP_OK) {
                    resp = readResponse(connection);

                    if (networkMonitor.isActive()) {
                        networkMonitor.release();
                    }

                    Log.d(getLogTag(), name + " request completed in " + resp.elapsedMillis + "ms with status code " + resp.statusCode);

                    requestResult = new RequestResult(this, resp);
                    break;
                } else {
                    // A non-200 reply is still read through readErrorResponse so its status can be
                    // logged and checked, but the result carries a StatusException instead of the
                    // response.
                    resp = readErrorResponse(connection);

                    if (networkMonitor.isActive()) {
                        networkMonitor.release();
                    }

                    Log.w(getLogTag(), this + " Request failed with status: " + resp.statusCode);
                    requestResult = new RequestResult(this, new StatusException(this + " Request failed with status: " +
                            resp.statusCode));
                    // Retry only for retryable status codes
                    if (ArrayUtils.contains(retryStatusCodes, resp.statusCode)) {
                        continue;
                    }
                    break;
                }
            } catch (InterruptedException | IOException e) {
                Log.e(getLogTag(), this + " Request execution failed.", e);
                requestResult = new RequestResult(this, e);
                // An interrupt is not retried; the thread's interrupt flag is restored so code
                // further up the stack can still see it.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    break;
                }
            } catch (AppException e) {
                Log.e(getLogTag(), this + " Read/Error stream size limit exceeded " + maxBodySize, e);
                requestResult = new RequestResult(this, e);
                break;
            }
        }

        // Pairs with trackRequest above once the attempts end.
        if (requestMonitor != null) {
            requestMonitor.untrackRequest(this);
        }

        return requestResult;
    }

    abstract HttpResponse readErrorResponse(HttpURLConnection connection)
            throws IOException, AppException;

    @Override
    public void run() {
        final RequestResult result = performRequest();

        // Listeners see the result only through run. When deliverOnMainThread is set the loop is
        // posted with AppUtils.post; otherwise it runs on the thread that ran the request.
        if (!CollectionUtils.isEmpty(listeners)) {
            if (deliverOnMainThread) {
                AppUtils.post(new Runnable() {
                    @Override
                    public final void run() {
                        for (ResponseListener listener : listeners) {
                            listener.onRequestComplete(result);
                        }
                    }
                });
            } else {
                for (ResponseListener listener : listeners) {
                    listener.onRequestComplete(result);
                }
            }
        }
    }

    @Override
    public String toString() {
        return name;
    }

    public interface ResponseListener {
        void onRequestComplete(RequestResult requestResult);
    }

}
