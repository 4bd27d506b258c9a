/*
 * Keeps one notification, with tag FullBookNotifications and id 1, that summarizes full-book
 * downloads from the records FullBookDownloadManager passes to onBookStateChanged. activeBooks
 * holds every reported book whose status is not NONE. With a single unfinished book it listens for
 * that book's relayed progress and shows a progress bar, and with several it shows counts. Once
 * every tracked book has finished or failed, a dismissible summary is shown and the tracking state
 * is cleared. The methods that change state are synchronized on the one shared instance.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.amazon.klite.R;

import java.util.HashSet;
import java.util.Set;

public class FullBookNotifier {

    private static FullBookNotifier instance;

    private BroadcastReceiver progressReceiver;

    /**
     * Membership relies on BookState equality; a record reported with status NONE is removed.
     */
    private Set<BookState> activeBooks;
    private Context context;

    private FullBookNotifier(Context context) {
        this.context = context;
        activeBooks = new HashSet<>();
    }

    public static FullBookNotifier getInstance(Context context) {
        if (instance == null) {
            synchronized (FullBookNotifier.class) {
                if (instance == null) {
                    instance = new FullBookNotifier(context);
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing if no progress receiver is registered.
     */
    private synchronized void unregisterProgressReceiver() {
        if(progressReceiver != null) {
            LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
            broadcaster.unregisterReceiver(progressReceiver);
            progressReceiver = null;
        }
    }

    /**
     * Any earlier receiver is dropped first, so at most one book's progress is followed. Each
     * progress broadcast looks up the title in LibraryDatabase and shows a non-dismissible bar
     * whose maximum is the total size and whose value is the size downloaded so far.
     */
    private synchronized void registerProgressReceiver(BookTarget bookId) {
        unregisterProgressReceiver();
        progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getBundleExtra("FullDownloadContentBundle");
                BookTarget bookId = bundle.getParcelable("FullDownloadBookID");
                int completeSize = bundle.getInt("FullDownloadContentDownloadSize", 0);
                int currentSize = bundle.getInt("FullDownloadContentCurrentSize", 0);

                LibraryDatabase libraryDatabase = LibraryDatabase.getInstance(context);
                BookState record = libraryDatabase.getBook(bookId.asin, bookId.sample);
                showNotification(record.title, null,
                        completeSize, currentSize, false,
                        buildViewIntent(new OpenLibraryAction())
                );
            }
        };
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
        broadcaster.registerReceiver(progressReceiver, new IntentFilter(FullBookDownloadManager.getDownloadAction(bookId)));
    }

    /**
     * The resulting PendingIntent opens the URI built by the action through any browsable
     * ACTION_VIEW handler. Request code 0 is used with FLAG_UPDATE_CURRENT.
     */
    private PendingIntent buildViewIntent(Action action) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        viewIntent.setData(action.buildUri());
        return PendingIntent.getActivity(context, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Drops the progress listener and forgets every tracked book, so the next report starts a new
     * batch.
     */
    private synchronized void clearAll() {
        unregisterProgressReceiver();
        activeBooks.clear();
    }

    public final synchronized void onBookStateChanged(BookState book) {

        // Removing before adding replaces the stored record, so its fresh status is the one
        // counted. This only works if BookState equality identifies the book and not its status.
        if (book.mediaState == FullBookDownloadManager.DownloadStatus.NONE) {
            activeBooks.remove(book);
        } else {
            activeBooks.remove(book);
            activeBooks.add(book);
        }

        // downloadingBooks counts books already finished as well as the one in progress
        int downloadingBooks = 0, successfulBooks = 0, failedBooks = 0;
        for (BookState state : activeBooks) {
            if (state.mediaState == FullBookDownloadManager.DownloadStatus.FULLY_DOWNLOADED) {
                successfulBooks++;
                downloadingBooks++;
            } else if (state.mediaState == FullBookDownloadManager.DownloadStatus.DOWNLOADING) {
                downloadingBooks++;
            } else if (state.mediaState == FullBookDownloadManager.DownloadStatus.ERROR) {
                failedBooks++;
            }
        }

        // Queued or downloading books keep this false. Two finished books and one failed one give
        // 3 == 3, which is true; one finished and one queued give 1 != 2, which is false.
        boolean processCompleted = (successfulBooks + failedBooks) == activeBooks.size();

        // Nothing is tracked, so the shared notification is removed.
        if (activeBooks.isEmpty()) {
            // On API 19 and below the compat manager also queues the cancel on its side channel.
            NotificationManagerCompat.from(context).cancel("FullBookNotifications", 1);
            clearAll();
        } else if (activeBooks.size() == 1) {
            BookState singleBook = activeBooks.iterator().next();
            if (processCompleted) {
                // The listener is dropped before the final message, because a late progress
                // broadcast would otherwise replace it under the same tag and id.
                unregisterProgressReceiver();
                String title, description;
                PendingIntent intent;
                if (singleBook.mediaState == FullBookDownloadManager.DownloadStatus.ERROR) {
                    title = singleBook.title;
                    description = context.getString(R.string.full_book_download_notifications_error_single_book);
                    intent = buildViewIntent(new OpenLibraryAction());
                } else {
                    title = singleBook.title;
                    description = context.getString(R.string.full_book_download_notifications_complete_single_book);
                    intent = buildViewIntent(new OpenBookAction(singleBook.bookId));
                }
                showNotification(title, description, 0, 0, true, intent);
                clearAll();
            } else {
                // A queued single book also registers the listener. The bar starts at maximum 1,
                // value 0, until the relayed sizes arrive.
                registerProgressReceiver(singleBook.bookId);
                showNotification(singleBook.title, null, 1, 0, false, buildViewIntent(new OpenLibraryAction()));
            }
        } else {
            // With four books, three finished and one failed, the with-errors text gets 3 and 1.
            if (processCompleted) {
                String title = context.getString(R.string.full_book_download_notifications_multiple_books_title);
                String description;
                if (failedBooks == 0) {
                    description = context.getString(R.string.full_book_download_notifications_complete_multiple_books, activeBooks.size());
                } else if (successfulBooks == 0) {
                    description = context.getString(R.string.full_book_download_notifications_all_books_failed);
                } else {
                    description = context.getString(
                            R.string.full_book_download_notifications_complete_multiple_books_with_errors,
                            activeBooks.size() - failedBooks,
                            failedBooks
                    );
                }
                PendingIntent intent = buildViewIntent(new OpenLibraryAction());
                showNotification(title, description, 0, 0, true, intent);
                clearAll();
            } else {
                // Progress for individual books is not shown when several are tracked, so the
                // listener is dropped.
                unregisterProgressReceiver();
                String title = context.getString(R.string.full_book_download_notifications_multiple_books_title);
                String description;
                if (failedBooks != 0) {
                    // For one finished, one downloading and one failed book, the arguments are 2
                    // in progress, 2 not failed and 1 failed. Queued books count in the total but
                    // not in the first number.
                    description = context.getString(R.string.full_book_download_notifications_multiple_books_description_with_error, downloadingBooks, activeBooks.size() - failedBooks, failedBooks);
                } else {
                    description = context.getString(R.string.full_book_download_notifications_multiple_books_description, downloadingBooks, activeBooks.size());
                }
                PendingIntent intent = buildViewIntent(new OpenLibraryAction());
                showNotification(title, description, 0, 0, false, intent);

            }
        }
    }


    /**
     * Every call uses the same tag and id 1, so each call replaces the previous notification
     * rather than adding a new one.
     */
    public final synchronized void showNotification(String title, String body,
                                              int maxProgress, int progress, boolean dismissible,
                                              PendingIntent contentIntent) {
        NotificationBuilder.showNotification(
                this.context,
                title,
                body,
                null,
                null,
                maxProgress,
                progress,
                dismissible,
                contentIntent,
                null,
                "book_downloads",
                "book_downloads",
                "FullBookNotifications",
                1
        );
    }

}
