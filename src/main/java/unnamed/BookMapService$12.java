package unnamed;

import android.util.Log;

import java.util.List;

/**
 * Cache lookup for a book map, then either delivery from the cache or a load.
 */
public final class BookMapService$12 implements Runnable {
    final BookMapService service;
    final BookId bookId;
    final ContentKey key;
    final int rank;
    final CachePolicy policy;
    final Integer pageIndex;
    final BookMapService.LoadSuccessCallback successCallback;
    final BookMapService.LoadErrorCallback errorCallback;
    /**
     * Always false, so every branch that skips the cache is never taken.
     */
    final boolean skipCache = false;

    public BookMapService$12(BookMapService service, BookId bookId, ContentKey key, int rank, CachePolicy policy, Integer pageIndex, BookMapService.LoadSuccessCallback successCallback, BookMapService.LoadErrorCallback errorCallback) {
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
        BookInstance cachedInstance = null;
        ContentResult cachedResult = null;
        List cachedResources = null;
        List cachedFragments;
        // Each lookup depends on the previous one: instance, then layout and resources, then
        // pieces of that layout.
        if(!this.skipCache) {
            cachedInstance = this.service.cache.findInstance(this.bookId, this.key);
            if(cachedInstance != null) {
                cachedResult = this.service.cache.findLayout(cachedInstance.id, this.key);
                cachedResources = this.service.cache.findResources(cachedInstance.id);
                if(cachedResult != null) {
                    cachedFragments = this.service.cache.findPieces(cachedResult.layoutId);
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
        boolean evicting = BookMapService.access$1900(this.service, cachedResources);
        boolean preemptive = BookMapService.access$1600(cachedInstance);
        // The request is queued before hit or miss is known, so both paths complete the same
        // queued request. sequence++ is not atomic and assumes one thread runs this.
        BookRenderRequest request = new BookRenderRequest(this.service.sequence++, this.rank, this.bookId, this.key, this.policy, this.pageIndex, evicting, preemptive, this.successCallback, this.errorCallback);
        this.service.queue.add(request);
        // A hit requires a completed layout plus non-empty resources and pieces; a partial cache
        // counts as a miss.
        if(!this.skipCache && cachedInstance != null && cachedResult != null && !CollectionChecks.isEmpty(cachedResources) && !CollectionChecks.isEmpty(cachedFragments) && cachedResult.completed) {
            if(this.policy == CachePolicy.PERMANENT) {
                // With the PERMANENT policy, the accessor is also invoked on a hit, with this
                // book, key and policy.
                BookMapService.access$1300(this.service, this.bookId, this.key, this.policy);
            }
            ++this.service.stats.hitCount;
            Log.i("ContentManager", "Book map cache hit for " + this.bookId + " in render settings {" + this.key + "}. ");
            MetricsLogger.logAccumulatedEvent(MetricsLogger.Category.CONTENT_MANAGER, MetricsLogger.Event.LOCAL_BOOK_CACHE_HIT, 1.0D, this.service.context);
            BookMap cachedBook = BookMapService.createBookMap(cachedInstance, cachedResult, cachedFragments, cachedResources);
            BookMapService.access$600(this.service, request, cachedBook);
        } else {
            ++this.service.stats.missCount;
            Log.i("ContentManager", "Book map cache miss for " + this.bookId + " in render settings {" + this.key + "}.\nInstance cached? " + (cachedInstance != null?"true":"false") + "\nLayout cached? " + (cachedResult != null?"true":"false") + "\nLayout completed? " + (cachedResult != null && cachedResult.completed) + "\nPieces cached? " + !CollectionChecks.isEmpty(cachedFragments) + "\nResources cached? " + !CollectionChecks.isEmpty(cachedResources));
            MetricsLogger.logAccumulatedEvent(MetricsLogger.Category.CONTENT_MANAGER, MetricsLogger.Event.LOCAL_BOOK_CACHE_MISS, 1.0D, this.service.context);
            this.service.startLoad(this.bookId, this.key, this.pageIndex, evicting, preemptive, this.policy, request);
        }

    }
}
