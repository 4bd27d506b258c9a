/*
 * Fetches streamed page ranges of books through the DownloadManager callbacks and keeps the
 * redownload list in step with the results. Finished books, and books that fail with anything
 * other than WrappedIOException or DrmIOException, are taken off the list through
 * ContentCacheUpgradeToV3.removeRedownload. Those two exception types leave the entry so the book
 * is tried again later. A single instance is shared and built lazily, and reset drops it.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

public class PartialBookDownloadManager extends DownloadManager {
    private static PartialBookDownloadManager instance;

    private PartialBookDownloadManager(Context context, AssetDownloader downloader,
                                       ResourceResolver assetResolver,
                                       LibraryDatabase database,
                                       DisplayMetrics metrics) {
            super("PartialBookDownloadMan", context, downloader, assetResolver, database, metrics);
    }

    public static PartialBookDownloadManager getInstance(Context appContext) {
        if (instance == null) {
            synchronized (PartialBookDownloadManager.class) {
                if (instance == null) {
                    instance = new PartialBookDownloadManager(
                            appContext,
                            AssetDownloader.getInstance(appContext),
                            new ResourceResolver(),
                            LibraryDatabase.getInstance(appContext),
                            AppUtils.getScreenMetrics(appContext));
                }
            }
        }
        return instance;
    }

    @Override
    final void onDownloadStarted(ManifestSession ms) {
        Log.i("PartialBookDownloadMan", "Started downloading " + ms.filter.bookId);
    }

    @Override
    final void onBookReady(BookTarget bookId, BookContent map) {
    }

    @Override
    final void onBookFailed(BookTarget bookId, Exception e) {
        // Because instanceof is used, subclasses of the two exception types are also treated as
        // retriable.
        if (e instanceof WrappedIOException || e instanceof DrmIOException) {
            Log.w("PartialBookDownloadMan", "Error downloading " + bookId + " (" + e + "). This is a retriable error. The book will be retried next time.", e);
        } else {
            Log.i("PartialBookDownloadMan", "Error downloading " + bookId + " (" + e + "). This is a non-retriable error. The book will"
                    + " be removed from the to-download list.", e);
            ContentCacheUpgradeToV3.removeRedownload(appContext, bookId);
        }
    }

    /**
     * The range is requested in STREAMED storage with NORMAL mode, unlike the permanent requests
     * in FullBookDownloadManager.
     */
    public final void startStreamedDownload(BookTarget bookId, Integer ps, Integer pe) {
        requestBookRange(bookId, StorageMode.STREAMED, ps, pe, DownloadMode.NORMAL);
    }

    @Override
    final void onBookCancelled(BookTarget bookId, boolean cancellationReasonTrial) {
        Log.e("PartialBookDownloadMan", "Download of " + bookId + " canceled. This should not have happened.");
    }

    @Override
    final void onBookQueued(BookTarget bookId) {
    }

    @Override
    final void onBookFinished(BookTarget bookId) {
        Log.i("PartialBookDownloadMan", "Completed downloading " + bookId);
        ContentCacheUpgradeToV3.removeRedownload(appContext, bookId);
    }

    @Override
    public final synchronized void reset() {
        super.reset();
        instance = null;
    }

}
