/*
 * Holds a string-to-string map and a fixed expiry of one day, stored as 86,400,000 milliseconds.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class ExpiringCache {
    private final Map<String, String> cache;
    private final long expiryMillis;

    public ExpiringCache() {
        this.cache = new HashMap<String, String>();
        this.expiryMillis = TimeUnit.DAYS.toMillis(1);
    }
}
