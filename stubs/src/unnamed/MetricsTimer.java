// Stand-in for the sign-in SDK's call timer: measures how long a named call takes.
package unnamed;

import android.os.SystemClock;

public final class MetricsTimer {
    private final String name;
    private final long startMillis;

    private MetricsTimer(String name, long startMillis) {
        this.name = name;
        this.startMillis = startMillis;
    }

    public static MetricsTimer start(String name) {
        return new MetricsTimer(name, SystemClock.elapsedRealtime());
    }

    public TimerResult stop() {
        return new TimerResult(name, SystemClock.elapsedRealtime() - startMillis);
    }
}
