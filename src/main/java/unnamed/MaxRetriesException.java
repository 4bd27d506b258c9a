/*
 * Reported to queued load requests when a loader stops retrying.
 */
package unnamed;

public final class MaxRetriesException extends Exception {
}
