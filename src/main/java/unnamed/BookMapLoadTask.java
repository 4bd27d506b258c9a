/*
 * Runs one book map request. It looks up the book in the service's cache, then the book's layout
 * for the render settings, its resources and that layout's pieces. It then queues a render request
 * and either builds the book map from the cache and delivers it or asks the service to start a
 * load. The run reads and changes state on the shared service: the sequence counter, the queue and
 * the hit and miss counts. Both callbacks travel inside the queued request rather than being
 * called here.
 */
package unnamed;

import android.util.Log;

import java.util.List;

/**
 * Cache lookup for a book map, then either delivery from the cache or a load.
 */
public final class BookMapLoadTask implements Runnable {
    final AssetDownloader service;
    final BookTarget bookId;
    final LayoutParams key;
    final int rank;
    final StorageMode policy;
    final Integer pageIndex;
    final AssetDownloader.LoadSuccessCallback successCallback;
    final AssetDownloader.ErrorCallback errorCallback;
    /**
     * Always false, so every branch that skips the cache is never taken.
     */
    final boolean skipCache = false;

    public BookMapLoadTask(AssetDownloader service, BookTarget bookId, LayoutParams key, int rank, StorageMode policy, Integer pageIndex, AssetDownloader.LoadSuccessCallback successCallback, AssetDownloader.ErrorCallback errorCallback) {
        this.service = service;
        this.bookId = bookId;
        this.key = key;
        this.rank = rank;
        this.policy = policy;
        this.pageIndex = pageIndex;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }

    @Override
    public void run() {
        Book cachedInstance = null;
        ContentResult cachedResult = null;
        List cachedResources = null;
        List cachedFragments;
        // Each lookup depends on the previous one: instance, then layout and resources, then
        // pieces of that layout.
        if(!this.skipCache) {
            cachedInstance = this.service.cache.findBookForLayout(this.bookId, this.key);
            if(cachedInstance != null) {
                cachedResult = this.service.cache.findLayoutForBook(cachedInstance.id, this.key);
                // Resources are looked up whenever the instance is cached, even if no layout
                // matches the key, so the voucher check and the miss log still see them.
                cachedResources = this.service.cache.getResources(cachedInstance.id);
                if(cachedResult != null) {
                    // Pieces belong to a layout rather than to the book, so they are keyed by
                    // layoutId. Their order is the order that createBookMap later receives.
                    cachedFragments = this.service.cache.getPiecesOrdered(cachedResult.layoutId);
                } else {
                    cachedFragments = null;
                }
            }else {
                cachedFragments = null;
                cachedResources = null;
            }
        } else {
            cachedFragments = null;
        }
        // Both flags come from whatever the cache held and may be given null when nothing was
        // cached. They go into the request and, on a miss, into startLoad as well.
        boolean evicting = AssetDownloader.hasVoucher(cachedResources);
        boolean preemptive = AssetDownloader.hasInitialMrpr(cachedInstance);
        // The request is queued before hit or miss is known, so both paths complete the same
        // queued request. sequence++ is not atomic and assumes one thread runs this.
        BookRenderRequest request = new BookRenderRequest(this.service.sequence++, this.rank, this.bookId, this.key, this.policy, this.pageIndex, evicting, preemptive, this.successCallback, this.errorCallback);
        this.service.queue.enqueue(request);
        // A hit requires a completed layout plus non-empty resources and pieces; a partial cache
        // counts as a miss.
        if(!this.skipCache && cachedInstance != null && cachedResult != null && !CollectionUtils.isEmpty(cachedResources) && !CollectionUtils.isEmpty(cachedFragments) && cachedResult.completed) {
            if(this.policy == StorageMode.PERMANENT) {
                // With the PERMANENT policy, the accessor is also invoked on a hit, with this
                // book, key and policy.
                this.service.setStorageMode(this.bookId, this.key, this.policy);
            }
            // Each run raises exactly one of hitCount and missCount, so their sum counts every
            // request this task handled.
            ++this.service.stats.hitCount;
            Log.i("ContentManager", "Book map cache hit for " + this.bookId + " in render settings {" + this.key + "}. ");
            Metrics.logAccumulatedEvent(Metrics.Screen.CONTENT_MANAGER, Metrics.EventName.LOCAL_BOOK_CACHE_HIT, 1.0D, this.service.context);
            BookContent cachedBook = AssetDownloader.createBookMap(cachedInstance, cachedResult, cachedFragments, cachedResources);
            // deliver receives the request queued above together with the map built only from the
            // cached rows.
            this.service.deliver(request, cachedBook);
        } else {
            ++this.service.stats.missCount;
            Log.i("ContentManager", "Book map cache miss for " + this.bookId + " in render settings {" + this.key + "}.\nInstance cached? " + (cachedInstance != null?"true":"false") + "\nLayout cached? " + (cachedResult != null?"true":"false") + "\nLayout completed? " + (cachedResult != null && cachedResult.completed) + "\nPieces cached? " + !CollectionUtils.isEmpty(cachedFragments) + "\nResources cached? " + !CollectionUtils.isEmpty(cachedResources));
            Metrics.logAccumulatedEvent(Metrics.Screen.CONTENT_MANAGER, Metrics.EventName.LOCAL_BOOK_CACHE_MISS, 1.0D, this.service.context);
            // The load gets the same book, key, page index, flags and policy that the queued
            // request carries, plus the request itself.
            this.service.startLoad(this.bookId, this.key, this.pageIndex, evicting, preemptive, this.policy, request);
        }

    }
}
