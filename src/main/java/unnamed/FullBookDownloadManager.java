/*
 * Tracks whole-book downloads through DownloadManager's callbacks. Each status change is written
 * to progressStore, broadcast locally, and passed as the stored book record to FullBookNotifier.
 * When a download starts, a local receiver listens for the asset downloader's progress for that
 * book and re-sends the sizes under the action from getDownloadAction, which the notifier listens
 * for. One content receiver is held at a time: a new download start replaces it, and finishing,
 * failing, trial cancellation and reset drop it. One lazily built instance is shared, and reset
 * clears it so the next getInstance builds a fresh one.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FullBookDownloadManager extends DownloadManager {
    /**
     * Shared instance built by getInstance and set back to null by reset.
     */
    private static FullBookDownloadManager instance;
    private FullBookNotifier notifier;
    LocalBroadcastManager broadcaster;

    /**
     * Progress relay for the book whose download started most recently, or null when none is
     * registered.
     */
    private BroadcastReceiver contentReceiver;


    private FullBookDownloadManager(Context context, AssetDownloader downloader,
                                    ResourceResolver assetResolver, LibraryDatabase libraryDatabase,
                                    DisplayMetrics metrics, FullBookNotifier notifier) {
        super("FullBookDownloadManager", context, downloader, assetResolver, libraryDatabase, metrics);
        this.broadcaster = LocalBroadcastManager.getInstance(context);
        this.notifier = notifier;
    }

    /**
     * Only the context from the first call after creation or reset is used; contexts passed on
     * later calls are ignored.
     */
    public static FullBookDownloadManager getInstance(Context appContext) {
        if (instance == null) {
            synchronized (FullBookDownloadManager.class) {
                if (instance == null) {
                    instance = new FullBookDownloadManager(
                            appContext,
                            AssetDownloader.getInstance(appContext),
                            new ResourceResolver(),
                            LibraryDatabase.getInstance(appContext),
                            AppUtils.getScreenMetrics(appContext),
                            FullBookNotifier.getInstance(appContext)
                    );
                }
            }
        }
        return instance;
    }

    /**
     * The status and error are written before the record is read back, so the notifier receives
     * the stored record with the new status and the book's title.
     */
    private synchronized void setStatus(BookTarget bookId, DownloadStatus status, Exception e) {
        Log.i("FullBookDownloadManager", bookId + " status changed: " + status.name());
        progressStore.setDownloadStatus(bookId.asin, bookId.sample, status, DownloadError.fromException(e));
        BookState state = progressStore.getBook(bookId.asin, bookId.sample);
        Intent intent = new Intent("FullDownloadManagerStatusChangeBroadcast");
        intent.putExtra("BookID", bookId);
        intent.putExtra("DownloadStatus", status);
        broadcaster.sendBroadcast(intent);

        notifier.onBookStateChanged(state);
    }

    /**
     * For asin "B1" and a full book this returns "FULL_DOWNLOAD_CONTENT_DOWNLOADB1:FULL"; a sample
     * ends in ":SAMPLE". There is no separator between the prefix and the asin.
     */
    public static String getDownloadAction(BookTarget bookId) {
        String actionPrefix = "FULL_DOWNLOAD_CONTENT_DOWNLOAD" + bookId.asin + ":";
        return actionPrefix + (bookId.sample ? "SAMPLE" : "FULL");
    }

    /**
     * Switches the book back to streamed storage, schedules eviction of its downloaded content,
     * and reports NONE, which makes the notifier stop tracking it.
     */
    private void markStreamed(BookTarget bookId) {
        progressStore.setDownloadType(bookId.asin, bookId.sample, StorageMode.STREAMED);
        downloader.scheduleContentEviction(bookId);
        setStatus(bookId, DownloadStatus.NONE, null);
    }

    @Override
    final synchronized void onDownloadStarted(ManifestSession ms) {
        Log.i("FullBookDownloadManager", "Book downloading: " + ms.filter.bookId);
        progressStore.setDownloadStatus(ms.filter.bookId.asin, ms.filter.bookId.sample, DownloadStatus.DOWNLOADING, null);
        setStatus(ms.filter.bookId, DownloadStatus.DOWNLOADING, null);
        // The old relay has to be unregistered before the field is overwritten, because this field
        // is its only reference and it would otherwise keep forwarding with no way to remove it.
        unregisterContentReceiver();
        // Re-broadcasts asset download progress under the book's full-download action
        contentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                Bundle contentBundle = i.getBundleExtra("ContentBundle");
                BookTarget bookId = contentBundle.getParcelable("BookId");
                // Sizes missing from the bundle count as 0.
                int assetsDownloadSize = contentBundle.getInt("AssetsDownloadSize", 0);
                int assetsCurrentDownloadedSize = contentBundle.getInt("AssetsCurrentDownloadedSize", 0);

                Bundle fullBookContentBundle = new Bundle();
                fullBookContentBundle.putParcelable("FullDownloadBookID", bookId);
                fullBookContentBundle.putInt("FullDownloadContentDownloadSize", assetsDownloadSize);
                fullBookContentBundle.putInt("FullDownloadContentCurrentSize", assetsCurrentDownloadedSize);

                // The action is built from the book id carried in the incoming bundle, not from
                // ms, so the notifier's filter for that book matches.
                Intent outIntent = new Intent(getDownloadAction(bookId));
                outIntent.putExtra("FullDownloadContentBundle", fullBookContentBundle);
                broadcaster.sendBroadcast(outIntent);
            }
        };

        // Matches only the asset downloader's progress action for this book and these session
        // settings.
        IntentFilter assetDownloaderFilter = new IntentFilter(AssetDownloader.buildFilterAction(ms.filter.bookId, ms.settings));

        broadcaster.registerReceiver(contentReceiver, assetDownloaderFilter);
    }

    /**
     * The storage mode is stored as PERMANENT before the request, so resumePermanentDownloads can
     * find the book later by that type.
     */
    public final synchronized void markPermanent(BookTarget bookId, int delayInSec) {
        progressStore.setDownloadType(bookId.asin, bookId.sample, StorageMode.PERMANENT);
        requestBook(bookId, StorageMode.PERMANENT, delayInSec);
    }

    @Override
    final void onBookReady(BookTarget bookId, BookContent content) {
        Log.i("FullBookDownloadManager", "Book map retrieved for: " + bookId);
        List<Piece> contentSet = content.manifest.pieces;
        Map<String, Resource> attachmentSet = content.manifest.resources;

        double size = 0.0;
        for (Piece capsule : contentSet) {
            size += (double) capsule.size;
        }
        for (Resource capsule : attachmentSet.values()) {
            size += (double) capsule.size;
        }

        Metrics.logAccumulatedEvent(Metrics.Screen.FULL_BOOK_DOWNLOADS,
                Metrics.EventName.FULL_BOOK_DOWNLOADS_BOOK_DOWNLOAD_SIZE,
                size, appContext);

    }

    /**
     * Does nothing when no receiver is held.
     */
    private void unregisterContentReceiver() {
        if (this.contentReceiver != null) {
            broadcaster.unregisterReceiver(contentReceiver);
            contentReceiver = null;
        }
    }

    @Override
    final synchronized void onBookFailed(BookTarget bookId, Exception e) {
        Log.e("FullBookDownloadManager", "Failed to download book: " + bookId.asin, e);
        setStatus(bookId, DownloadStatus.ERROR, e);
        unregisterContentReceiver();
    }

    @Override
    final synchronized void onBookCancelled(BookTarget bookId, boolean cancellationReasonTrial) {
        Log.i("FullBookDownloadManager", "Book was canceled: " + bookId);
        markStreamed(bookId);
        if (cancellationReasonTrial) {
            unregisterContentReceiver();
        }
    }

    @Override
    final synchronized void onBookQueued(BookTarget bookId) {
        Log.i("FullBookDownloadManager", "Book queued: " + bookId);
        setStatus(bookId, DownloadStatus.QUEUED_TO_DOWNLOAD, null);
    }

    @Override
    final synchronized void onBookFinished(BookTarget bookId) {
        Log.i("FullBookDownloadManager", "Book completed downloading: " + bookId);
        setStatus(bookId, DownloadStatus.FULLY_DOWNLOADED, null);
        unregisterContentReceiver();
    }

    /**
     * A finished or failed book is made streamed again, a queued or active one is cancelled, and
     * NONE or an unknown book does nothing.
     */
    public final synchronized void cancelOrRemoveDownload(BookTarget bookId) {
        // Unknown books return early; for a book in NONE neither branch runs.
        BookState record = progressStore.getBook(bookId.asin, bookId.sample);
        if (record == null) {
            return;
        }
        DownloadStatus curStatus = record.mediaState;
        if (curStatus == DownloadStatus.FULLY_DOWNLOADED || curStatus == DownloadStatus.ERROR) {
            markStreamed(bookId);
        } else if (curStatus == DownloadStatus.QUEUED_TO_DOWNLOAD || curStatus == DownloadStatus.DOWNLOADING) {
            cancelBook(bookId);
        }
    }

    @Override
    public final synchronized void reset() {
        super.reset();
        unregisterContentReceiver();
        this.broadcaster = null;
        instance = null;
    }

    /**
     * Only permanent books left queued or downloading are requested again, with NORMAL mode and no
     * delay. Finished, failed and NONE books are skipped.
     */
    public final void resumePermanentDownloads() {
        List<BookState> books = progressStore.getBooksByDownloadType(StorageMode.PERMANENT);
        for(BookState book : books) {
            if(book.mediaState == DownloadStatus.QUEUED_TO_DOWNLOAD || book.mediaState == DownloadStatus.DOWNLOADING) {
                Log.i("FullBookDownloadManager", "Continuing download of " + book.bookId);
                requestBook(book.bookId, StorageMode.PERMANENT, DownloadMode.NORMAL);
            }
        }
    }

    /**
     * Each status has a fixed integer code used by fromCode.
     */
    public enum DownloadStatus {
        NONE(0),
        QUEUED_TO_DOWNLOAD(1),
        DOWNLOADING(2),
        FULLY_DOWNLOADED(3),
        ERROR(4);

        public int code;

        DownloadStatus(int code) {
            this.code = code;
        }

        /**
         * Returns null for a code no status has, for example 7.
         */
        public static DownloadStatus fromCode(int code) {
            for (DownloadStatus status : values()) {
                if (status.code == code) return status;
            }
            return null;
        }

    }
}
