/*
 * Runnable that sets the book's storage mode to STREAMED through the downloader each time it runs.
 * Unlike StorageModeTask, the key and mode are fixed here rather than chosen by the caller.
 */
package unnamed;

public final class StreamedStorageModeTask implements Runnable {
    final AssetDownloader service;
    final BookTarget bookId;

    public StreamedStorageModeTask(AssetDownloader service, BookTarget bookId) {
        this.service = service;
        this.bookId = bookId;
    }

    @Override
    public void run() {
        // Passes a null LayoutParams with the STREAMED policy.
        service.setStorageMode(this.bookId, null, StorageMode.STREAMED);
    }
}
