/*
 * Process-wide holder of the bookmark store, the library database and the broadcast manager;
 * handlers read its released flag and fields directly, and its public instance methods are
 * synchronized on the one instance. buildSidecar turns the stored last read position and bookmarks
 * into the document for upload, while release() deletes the bookmark store and drops the
 * singleton.
 */
package unnamed;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.amazon.klite.annotations.AnnotationsUploadService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AnnotationsManager {
    private static AnnotationsManager instance;
    /**
     * Set only by release(); handlers holding this instance check it after each asynchronous step.
     */
    boolean released = false;
    public Context context;
    LocalBroadcastManager broadcastManager;
    public LibraryDatabase bookRepository;
    BookmarkDatabase annotationStore;
    public AssetDownloader settingsProvider;

    private AnnotationsManager(Context context,
                               LibraryDatabase bookRepository,
                               BookmarkDatabase annotationStore,
                               AssetDownloader settingsProvider,
                               LocalBroadcastManager broadcastManager) {
        // Keeps the application context, so the long-lived singleton holds no reference to a
        // caller's activity.
        this.context = context.getApplicationContext();
        this.bookRepository = bookRepository;
        this.annotationStore = annotationStore;
        this.settingsProvider = settingsProvider;
        this.broadcastManager = broadcastManager;
    }

    /**
     * Only the first call's context is used; later calls ignore the argument until release()
     * clears instance.
     */
    public static AnnotationsManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AnnotationsManager.class) {
                if (instance == null) {
                    AssetDownloader settingsProvider = AssetDownloader.getInstance(context);
                    LibraryDatabase bookRepository = LibraryDatabase.getInstance(context);
                    BookmarkDatabase annotationStore = BookmarkDatabase.getInstance(context);
                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);

                    instance = new AnnotationsManager(context,
                            bookRepository,
                            annotationStore,
                            settingsProvider,
                            broadcastManager);
                }
            }
        }
        return instance;
    }

    public final synchronized List<Bookmark> getAnnotations(BookTarget bookTarget) {
        return annotationStore.getModifiedBookmarks(bookTarget.asin, bookTarget.sample);
    }

    /**
     * The flag is set before the store is deleted, and a later getInstance builds a fresh manager
     * with released false.
     */
    public final synchronized void release() {
        released = true;
        annotationStore.deleteDatabase(context);
        instance = null;
    }

    /**
     * Both the creation time and the last-modified time are set to now; each call logs one
     * bookmark metric.
     */
    public final synchronized void addBookmark(BookTarget bookTarget, int position) {
        annotationStore.createBookmark(
                bookTarget.asin,
                bookTarget.sample,
                position,
                new Date(),
                new Date());

        Metrics.logAccumulatedEvent(Metrics.Screen.BOOKMARK, Metrics.EventName.BOOKMARK_MADE, 1.0, context);
    }

    public final synchronized void startUpload(BookTarget bookTarget, String acr) {
        AnnotationsUploadService.startUpload(context, bookTarget, acr);
    }

    /**
     * Example: a stored last position and two bookmarks give three annotations, with the last read
     * position first. All stored bookmarks are taken, not just modified ones.
     */
    public final synchronized SidecarWrapper buildSidecar(BookTarget target, String acr) {

        SidecarWrapper wrapper = new SidecarWrapper(target, acr);
        List<Annotation> annotations = new ArrayList<>();

        int lastPosition = bookRepository.getBook(target.asin, target.sample).lastPosition;
        annotations.add(new LastReadPosition(lastPosition));

        List<Bookmark> records = annotationStore.getBookmarks(target.asin, target.sample);
        for (Bookmark record : records) {
            KindleBookmark bookmark = new KindleBookmark(record.position);
            // Dates go in as epoch milliseconds; setTimestamp formats them into the ISO string.
            bookmark.setLastModificationTime(record.lastModified.getTime());
            bookmark.setTimestamp(record.timestamp.getTime());
            bookmark.setTextSnippet(record.text);

            annotations.add(bookmark);
        }

        wrapper.sidecar.annotations = annotations;

        return wrapper;
    }

    /** Adds a bookmark at the position, or removes the one that is there. */
    public final synchronized void toggleBookmark(BookTarget bookTarget, int position) {
        // Matches exact positions only: with bookmarks at 100 and 250, toggling 250 removes it and
        // toggling 300 adds one.
        for (Bookmark bookmark : annotationStore.getBookmarks(bookTarget.asin, bookTarget.sample)) {
            if (bookmark.position == position) {
                removeBookmark(bookTarget, position);
                return;
            }
        }
        addBookmark(bookTarget, position);
    }

    public final synchronized void removeBookmark(BookTarget bookTarget, int position) {
        annotationStore.removeBookmark(bookTarget.asin, bookTarget.sample, position);
    }
}
