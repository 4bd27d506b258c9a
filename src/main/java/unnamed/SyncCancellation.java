package unnamed;

/**
 * Cancellation flag for a whispersync load.
 */
public final class SyncCancellation {
    /**
     * Only read by the callbacks; it is not synchronized or volatile.
     */
    public boolean cancelled;

    public SyncCancellation() {
        cancelled = false;
    }
}
