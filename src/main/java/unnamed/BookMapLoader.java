/*
 * Loads the map for one book target and layout, shares each result among all waiting callers, and
 * retries incomplete loads with a growing delay. The public load methods move the call onto the
 * main thread, wrap the callback with an optional filter, and queue a PendingRequest through
 * enqueueLoad. While the loading flag is set, new requests only join the queue. The downloader's
 * success or failure is posted back and answers every queued request at once. The loading flag,
 * pendingRequests, attemptCount and the retry timing are state shared by these steps on the main
 * thread.
 */
package unnamed;

import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class BookMapLoader {
    BookTarget bookId;
    LayoutParams contentKey;

    AssetDownloader service;
    /**
     * Time the latest load task started; the retry delay is measured from this start, not from
     * when the task finished.
     */
    long lastLoadTime;
    /**
     * Last map delivered by a successful load, which may be incomplete; null until the first
     * success.
     */
    BookContent loadedMap = null;

    /**
     * Number of successful loads. It is passed to callbacks and compared with maxLoads to decide
     * whether the cached incomplete map may be returned without loading again.
     */
    int loadCount = 0;
    Integer cacheVersion;

    List<PendingRequest> pendingRequests = new ArrayList<>();
    /**
     * True from the moment a load is scheduled until its result is handled on the main thread.
     */
    boolean loading = false;

    private int attemptCount = 0;
    private int retryDelayMs = 250;

    /**
     * When set, results arriving from the downloader are discarded and the queued requests are
     * left unanswered.
     */
    boolean cancelled = false;

    public BookMapLoader(AssetDownloader assetDownloader, BookTarget loadBookId, LayoutParams loadLayoutParams, Integer loadCacheVersion) {
        service = assetDownloader;
        bookId = loadBookId;
        contentKey = loadLayoutParams;
        cacheVersion = loadCacheVersion;
    }

    /**
     * A map counts as complete only when the map and its manifest are present and the manifest is
     * flagged complete; a null map yields false.
     */
    static boolean isComplete(BookContent map) {
        return map != null && map.manifest != null && map.manifest.manifestComplete;
    }

    // Queues a load request; must be called on the UI thread
    final void enqueueLoad(final int flags, final StorageMode mode, final String path, final int maxLoads, final LoadCallback callback, final ErrorCallback errorCallback) {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException("BookMapLoader is expected to be called from UI thread");
        }
        // A complete map is answered at once without loading. A PERMANENT request first submits a
        // StorageModeTask carrying that mode for this book.
        if (isComplete(loadedMap)) {
            if (mode == StorageMode.PERMANENT) {
                service.execute(new StorageModeTask(service, bookId, contentKey, mode));
            }
            callback.onLoaded(loadedMap, loadCount);
            return;
        } else if (loadCount > maxLoads) {
            callback.onLoaded(loadedMap, loadCount);
            return;
        }

        PendingRequest req = new PendingRequest((byte) 0);
        req.callback = callback;
        req.errorCallback = errorCallback;
        req.path = path;
        req.mode = mode;
        pendingRequests.add(req);
        if (loading) {                                                                      //A load is already in progress
            return;
        }
        // Setting the flag before scheduling keeps later calls from starting a second load.
        loading = true;
        attemptCount++;
        // Counts load starts over the loader's whole lifetime, not per request. On the 154th start
        // the loading flag is cleared and every queued request is answered with an error.
        if (attemptCount == 154) {                                                             //Give up on the 154th attempt
            loading = false;
            // The queue is copied and cleared before posting, so the error callbacks see an empty
            // queue that new requests can refill.
            final List<PendingRequest> failedRequests = new ArrayList<>(pendingRequests);
            pendingRequests.clear();
            AppUtils.post(new Runnable() {
                @Override
                public final void run() {
                    for (PendingRequest obj : failedRequests) {
                        if (obj.errorCallback != null) {
                            obj.errorCallback.onError(new MaxRetriesException());
                        }
                    }
                }
            });
            return;
        }
        // The first attempt runs at once; later attempts wait out the backoff.
        long delay = 0L;
        if (attemptCount != 1) {                                                            //Retrying after an earlier attempt
            // Example: if the last load started at 10000 ms, it is now 10100 ms and this is
            // attempt 3, the delay is 10000 + 500 - 10100 = 400 ms. A backoff that has already
            // passed clamps to 0.
            long currTime = System.currentTimeMillis();
            // Attempt 2 uses 250 ms, attempt 3 uses 500, attempt 4 uses 1000, attempt 5 uses 2000,
            // and attempt 6 onward stay at the 4000 cap.
            retryDelayMs = (attemptCount == 2) ? 250 : (int) Math.min(retryDelayMs * 2.0f, 4000.0f);
            delay = Math.max(0L, lastLoadTime + retryDelayMs - currTime);                   //Calculate retry delay until retry load
        }
        Log.i("BookMapLoader", "Book map not loaded. Reloading: attempt = " + attemptCount + ", delay = " + delay + " ms.");
        AppUtils.postDelayed(delay, new Runnable() {
            @Override
            public final void run() {
                // The storage mode is decided when the task runs, so requests queued during the
                // delay can still raise it to PERMANENT. The outer mode parameter is not read
                // here.
                StorageMode mode = StorageMode.STREAMED;
                lastLoadTime = System.currentTimeMillis();
                for (PendingRequest pendingRequest : pendingRequests) {
                    if (pendingRequest.mode == StorageMode.PERMANENT) {                     //Use permanent storage if any pending request asks for it
                        mode = StorageMode.PERMANENT;
                        break;
                    }
                }

                final StorageMode loadingMode = mode;
                final int createCutoff = flags;
                final BookTarget localBookId = bookId;
                final LayoutParams localLayoutParams = contentKey;
                final Integer localCacheVersion = cacheVersion;
                final AssetDownloader.LoadSuccessCallback successCallback = new AssetDownloader.LoadSuccessCallback() {
                    @Override
                    public final void onLoaded(final BookContent map) {
                        AppUtils.post(new Runnable() {
                            @Override
                            public final void run() {
                                if (cancelled) {
                                    return;
                                }
                                // The flag is cleared and the queue emptied before the callbacks
                                // run. A filter callback that calls back into loadWithFilter
                                // therefore starts a fresh load instead of joining this finished
                                // one.
                                loading = false;
                                loadedMap = map;
                                loadCount++;
                                if (!CollectionUtils.isEmpty(pendingRequests)) {
                                    List<PendingRequest> requests = new ArrayList<>(pendingRequests);
                                    pendingRequests.clear();
                                    for (PendingRequest obj : requests) {
                                        obj.callback.onLoaded(map, loadCount);
                                    }
                                }
                            }
                        });
                    }
                };
                final AssetDownloader.ErrorCallback errorCallback = new AssetDownloader.ErrorCallback() {
                    @Override
                    public final void onFailure(final Exception exc) {
                        AppUtils.post(new Runnable() {
                            @Override
                            public final void run() {
                                // On failure nothing is cached and loadCount is unchanged. Every
                                // queued request gets the same exception, and a request without an
                                // error callback gets no answer.
                                loading = false;
                                if (cancelled) {
                                    return;
                                }
                                if (!CollectionUtils.isEmpty(pendingRequests)) {
                                    List<PendingRequest> requests = new ArrayList<>(pendingRequests);
                                    pendingRequests.clear();
                                    for (PendingRequest obj : requests) {
                                        if (obj.errorCallback != null) {
                                            obj.errorCallback.onError(exc);
                                        }
                                    }
                                }
                            }
                        });
                    }
                };
                service.execute(new BookMapLoadTask(service, localBookId, localLayoutParams, createCutoff, loadingMode, localCacheVersion, successCallback, errorCallback));             //Re-attempt to load book map for required mode
            }
        });
    }

    /**
     * Passes flags 1 with the caller's mode; the streamed variants below pass flags 0.
     */
    public final void loadWithMode(StorageMode mode, String resId, MapFilter filter, LoadCallback callback, ErrorCallback errorCallback) {
        loadOnUiThread(1, mode, resId, filter, callback, errorCallback);
    }

    /**
     * Without an error callback, a failure or an unsatisfiable filter goes unreported to this
     * caller.
     */
    public final void loadStreamed(String path, MapFilter filter, LoadCallback callback) {
        loadOnUiThread(0, StorageMode.STREAMED, path, filter, callback, null);
    }

    public final void loadStreamedWithError(String path, MapFilter filter, LoadCallback callback, ErrorCallback errorCallback) {
        loadOnUiThread(0, StorageMode.STREAMED, path, filter, callback, errorCallback);
    }

    /**
     * Off the main thread, the call is re-dispatched through AppUtils.post, because enqueueLoad
     * throws unless it runs on the main looper's thread. Both paths start with maxLoads 0.
     */
    final void loadOnUiThread(final int flags, final StorageMode mode, final String path, final MapFilter filter, final LoadCallback callback, final ErrorCallback errorCallback) {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            AppUtils.post(new Runnable() {
                @Override
                public final void run() {
                    loadWithFilter(flags, mode, path, 0, filter, callback, errorCallback);
                }
            });
            return;
        }
        loadWithFilter(flags, mode, path, 0, filter, callback, errorCallback);
    }

    /**
     * A rejected incomplete map re-enters with maxLoads set to the count just seen, so enqueueLoad
     * cannot hand back the same cached map and must load again. Example: the first load ends with
     * loadCount 1 and the filter rejects it; the retry has maxLoads 1, and since 1 > 1 is false, a
     * new load is queued.
     */
    final void loadWithFilter(final int flags, final StorageMode mode, final String path, final int maxLoads, final MapFilter filter, final LoadCallback callback, final ErrorCallback errorCallback) {

        enqueueLoad(flags, mode, path, maxLoads, new LoadCallback() {
            @Override
            public final void onLoaded(BookContent map, int loadCount) {
                if (filter == null || filter.accept(map)) {
                    callback.onLoaded(map, loadCount);
                } else if (isComplete(map)) {
                    //The map is complete but still rejected, so reloading cannot help
                    if (errorCallback != null) {
                        errorCallback.onError(new FilterNotSatisfiedException());
                    }
                } else {
                    loadWithFilter(flags, mode, path, loadCount, filter, callback, errorCallback);
                }
            }
        }, new ErrorCallback() {
            @Override
            public final void onError(Exception exception) {
                if (errorCallback != null) {
                    errorCallback.onError(exception);
                }
            }
        });
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        BookMapLoader swipeNavigation = (BookMapLoader) obj;
        return Objects.equals(bookId, swipeNavigation.bookId) && Objects.equals(contentKey, swipeNavigation.contentKey);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(bookId, contentKey);
    }

    public interface ErrorCallback {
        void onError(Exception exc);
    }

    // Receives the loaded map and the number of completed loads
    public interface LoadCallback {
        void onLoaded(BookContent map, int loadCount);
    }

    /**
     * Decides whether a delivered map is good enough for the caller; a null filter accepts any
     * map.
     */
    public interface MapFilter {
        boolean accept(BookContent swipeMap);
    }

    final class PendingRequest {                                                           //A queued load request
        public ErrorCallback errorCallback;
        public LoadCallback callback;
        public String path;
        public StorageMode mode;

        private PendingRequest() {
        }

        PendingRequest(byte ignored) {
            this();
        }
    }
}
