/*
 * Holds only counters and limits; no method here computes a delay, so callers read and update
 * attempts and multiplier themselves.
 */
package unnamed;

import java.util.Random;

/**
 * State of an exponential backoff: the delay is baseDelayMillis times multiplier, the multiplier
 * doubling per attempt while the delay stays within maxDelayMillis, spread by jitterPercent.
 */
public final class ExponentialBackoff {
    /**
     * Starts at zero attempts and a multiplier of 1, so the first delay is the 1000 ms base.
     */
    int attempts = 0;
    final int baseDelayMillis = 1000;
    int multiplier = 1;
    final int maxDelayMillis;
    final int jitterPercent = 20;
    final Random random = new Random();

    public ExponentialBackoff(int maxDelayMillis) {
        this.maxDelayMillis = maxDelayMillis;
    }
}
