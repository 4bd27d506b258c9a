package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Waits until the network is connected, or wait times out.
 */
public class ConnectivityWaiter {
    /**
     * Logs are written under this tag when blocking starts and when a matching connection comes
     * up.
     */
    static final String logTag = OdotLog.tagFor(ConnectivityWaiter.class);

    private static final long ONE_MINUTE_MS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);
    /**
     * Amount of time to wait for connectivity to come up.
     */
    long timeoutMs;
    private Context context;
    /**
     * Holds the service to determine if network is connected.
     */
    ConnectivityHolder connectivity;
    /**
     * Set to -1 if any connectivity is acceptable, otherwise the ConnectivityManager network type
     * constant for the type of connectivity required.
     */
    int networkType;

    public ConnectivityWaiter(long timeoutMs, Context context,
            ConnectivityHolder connectivity,
            int networkType) {
        this.timeoutMs = timeoutMs;
        this.context = context;
        this.connectivity = connectivity;
        this.networkType = networkType;
    }

    /**
     * Runs on the caller's thread and returns true only if a matching connectivity broadcast
     * arrives within timeoutMs; on timeout or interrupt it returns false.
     */
    final Boolean waitForConnection() {
        String waitingFor = String.format(Locale.US, "Blocking for network type %d connectivity",
                networkType);
        OdotLog.info(logTag, waitingFor);
        final CountDownLatch latch = new CountDownLatch(1);
        // Other network types may broadcast too, so the latch is released only when the active
        // network matches networkType.
        BroadcastReceiver sniffer = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                if (NetworkTypeChecker.isConnectedToType(connectivity, networkType)) {
                    String connected =
                            String.format(Locale.US, "Connection with type %d is up.", networkType);
                    OdotLog.info(logTag, connected);
                    latch.countDown();
                }
            }
        };
        context.registerReceiver(sniffer,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        try {
            // A change that happens before the receiver is registered is missed; isConnectedOrWait
            // checks first to cover the common case.
            return latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see it.
            Thread.currentThread().interrupt();
        } finally {
            // Always unregistered, even on timeout, so the receiver never outlives the wait.
            context.unregisterReceiver(sniffer);
        }
        return false;
    }

    /**
     * Checks on a background thread whether the required network type is connected, waiting up
     * to {@link #timeoutMs} for it to come up when the timeout is positive.
     *
     * @return true if the network is connected, false otherwise or on failure
     */
    public final Boolean isConnectedOrWait() {
        // Each call creates a new single-thread executor and blocks on its future, so the caller
        // waits up to timeoutMs.
        Future<Boolean> future = Executors.newSingleThreadExecutor().submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if (NetworkTypeChecker.isConnectedToType(connectivity, networkType)) {
                    String message = String.format(Locale.US,
                            "Network with type %d is already connected",
                            networkType);
                    OdotLog.info(logTag, message);
                    return true;
                } else if (timeoutMs > 0) {
                    return waitForConnection();
                } else {
                    return false;
                }
            }
        });
        try {
            // Any failure in the task comes back as ExecutionException and is logged, and false is
            // returned.
            return future.get();
        } catch (InterruptedException e) {
            OdotLog.info(logTag, "InterruptedException", e);
        } catch (ExecutionException e) {
            OdotLog.info(logTag, "ExecutionException", e);
        }
        return false;
    }
}
