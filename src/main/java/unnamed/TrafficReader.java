/*
 * Turns the platform's running per-uid received-byte totals into deltas. The one shared instance
 * keeps each uid's last total, and the synchronized getter swaps it for the new total on every
 * call.
 */
package unnamed;

import android.net.TrafficStats;
import android.util.SparseArray;

/**
 * Reads the bytes an app has received, as the count since the previous reading for the same uid.
 */
public final class TrafficReader {
    private static final TrafficReader instance = new TrafficReader();

    /**
     * Last total read for each uid.
     */
    private final SparseArray<Long> lastTotals = new SparseArray<>();

    private TrafficReader() {
    }

    public static TrafficReader getInstance() {
        return instance;
    }

    /**
     * Returns the bytes received by the uid since the previous call, or -1 on the first call for
     * that uid or when the platform keeps no traffic count.
     */
    public synchronized long getBytesForUid(int uid) {
        long total = TrafficStats.getUidRxBytes(uid);
        if (total == TrafficStats.UNSUPPORTED) {
            return -1;
        }
        Long previous = lastTotals.get(uid);
        // Stored before the checks, so the next call measures from this reading even when this one
        // returns -1. For example, totals 1000 then 1500 give -1 then 500.
        lastTotals.put(uid, total);
        if (previous == null || total < previous) {
            return -1;
        }
        return total - previous;
    }
}
