/*
 * Captures a downloader, a book, a key and a mode so that setStorageMode can run later, on
 * whatever executes the Runnable. run passes the stored values through unchanged and can be run
 * more than once.
 */
package unnamed;

/**
 * Deferred call of the same accessor with a caller-supplied key and policy.
 */
public final class StorageModeTask implements Runnable {
    final AssetDownloader service;
    final BookTarget bookId;
    final LayoutParams key;
    final StorageMode policy;

    public StorageModeTask(AssetDownloader service, BookTarget bookId, LayoutParams key, StorageMode policy) {
        this.service = service;
        this.bookId = bookId;
        this.key = key;
        this.policy = policy;
    }

    @Override
    public void run() {
        service.setStorageMode(this.bookId, this.key, this.policy);
    }
}
