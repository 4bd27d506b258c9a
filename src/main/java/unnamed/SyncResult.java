/*
 * Immutable holder of one sync response's outcome. Every field is final and set only by the
 * constructor, so a parsed result cannot change after it is handed on.
 */
package unnamed;

/**
 * Outcome of one parsed library sync response: whether books were added or updated, whether
 * books were removed (booksUpdated), the server's token for the next sync and whether the server
 * holds more records.
 */
public final class SyncResult {
    public final boolean booksAdded;
    public final boolean booksUpdated;
    public final String syncToken;
    public final boolean hasMore;

    public SyncResult(boolean booksAdded, boolean booksUpdated, String syncToken, boolean hasMore) {
        this.booksAdded = booksAdded;
        this.booksUpdated = booksUpdated;
        this.syncToken = syncToken;
        this.hasMore = hasMore;
    }
}
