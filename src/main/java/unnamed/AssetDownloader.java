/*
 * Keeps a local cache of book content: book maps built from cache rows, and the piece and resource
 * files those maps point to. Two pools share the work. A single-thread executor owns the book
 * cache database and the queue of book-map requests, and a four-thread pool runs manifest fetches
 * and file downloads. A fetch call resolves its URI on the executor and answers at once on a cache
 * hit; otherwise it queues a download task that runDownloads takes up on the pool. A finished
 * download writes the file, marks its row downloaded, records usage and broadcasts progress. Map
 * loads go the other way: they fetch on the pool and store on the executor.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The content manager (also known as the book map service). It keeps the book cache database and
 * the downloaded files of books: it loads book maps (from the cache, or from the manifest service
 * on a miss), resolves the bookpiece: and bookresource: URIs of a map to files, downloading them
 * when needed, and reports, clears and deletes cached content.
 * <p>
 * Cache work and book map loads run one at a time on {@link #executor}; downloads run on up to
 * {@link #MAX_PARALLEL_DOWNLOADS} threads of their own, highest priority (lowest rank) first.
 */
public final class AssetDownloader {
    private static final String LOG_TAG = "ContentManager";
    /**
     * Size of the download pool and the cap on runDownloads loops running at once.
     */
    private static final int MAX_PARALLEL_DOWNLOADS = 4;

    private static AssetDownloader instance;

    Context context;
    BookCacheDatabase cache;
    /**
     * Runs cache work and book map loads, one task at a time.
     */
    ExecutorService executor;
    /**
     * Book map requests that wait for their result. Requests for the same book and layout share
     * one result.
     */
    TaskQueue queue;
    int sequence;
    /**
     * Counters incremented from both the executor thread and the download threads.
     */
    CacheStats stats;

    private ExecutorService downloadExecutor;
    /**
     * Piece and resource downloads that wait for a download thread.
     */
    private TaskQueue downloads;
    /**
     * runDownloads loops started and not yet finished; read and changed only under the downloads
     * lock.
     */
    private int activeDownloads;
    /**
     * Each new download task takes the next value. It is only changed on the executor thread, so
     * it needs no lock.
     */
    private int downloadSequence;
    /**
     * Each book row gets a subdirectory named by its row id, holding piece_<id> and resource_<id>
     * files.
     */
    private File contentDir;
    /**
     * Shared by every fetcher and by recordDownload, which asks it for the transport type.
     */
    private DownloadRequest connectivity;

    private AssetDownloader(Context context) {
        // The application context lives as long as the process, so this singleton holds no
        // activity.
        this.context = context.getApplicationContext();
        this.cache = new BookCacheDatabase(this.context, LibraryDatabase.getInstance(this.context));
        // One thread, so cache queries and writes queued through execute never overlap.
        this.executor = Executors.newSingleThreadExecutor();
        this.queue = new TaskQueue();
        this.sequence = 0;
        this.stats = new CacheStats();
        this.downloadExecutor = Executors.newFixedThreadPool(MAX_PARALLEL_DOWNLOADS);
        this.downloads = new TaskQueue();
        this.activeDownloads = 0;
        this.downloadSequence = 0;
        this.contentDir = new File(this.context.getFilesDir(), "book_content");
        this.connectivity = new DownloadRequest(this.context);
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static AssetDownloader getInstance(Context context) {
        if (instance == null) {
            synchronized (AssetDownloader.class) {
                if (instance == null) {
                    instance = new AssetDownloader(context);
                }
            }
        }
        return instance;
    }

    /**
     * Cache work goes through here so it stays on the single executor thread; tasks run in the
     * order they were submitted.
     */
    public final void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * The action of the local broadcast that reports download progress of a book in one layout.
     */
    public static String buildFilterAction(BookTarget bookId, LayoutParams layoutParams) {
        // Example: asin ABC that is not a sample gives
        // ASSET_DOWNLOADER_CONTENT_DOWNLOADABC:FULL:{...}, with the layout's toString inside the
        // braces. A receiver must build it from equal LayoutParams to match.
        return "ASSET_DOWNLOADER_CONTENT_DOWNLOAD" + bookId.asin + ":" + (bookId.sample ? "SAMPLE" : "FULL") + ":{" + layoutParams + "}";
    }

    /**
     * Whether the cached resources hold the book's voucher, so a manifest need not embed it again.
     */
    static boolean hasVoucher(List<BookResource> resources) {
        return CachedAssetLookup.findFirstByType(resources, BookResource.ResourceType.VOUCHER) != null;
    }

    /**
     * Whether the cached book already has the read position the service sent with its first
     * manifest, so later manifests need not include it.
     */
    static boolean hasInitialMrpr(Book book) {
        return book != null && book.initialMrpr != null;
    }

    /**
     * Builds the book map of a cached layout: every piece becomes a bookpiece: URI with its page and
     * position range, every resource a bookresource: URI under its name.
     */
    static BookContent createBookMap(Book book, ContentResult layout, List<PageRange> pieces, List<BookResource> resources) {
        Manifest manifest = new Manifest();
        // Every map built here carries format version 3.
        manifest.formatVersion = 3;
        manifest.manifestComplete = layout.completed;
        manifest.pieces = new ArrayList<>();
        manifest.resources = new LinkedHashMap<>();
        // These stay null until the first piece, so a layout with no pieces leaves the map's page
        // and position ranges unset.
        Integer firstPage = null;
        Integer lastPage = null;
        Integer firstPosition = null;
        Integer lastPosition = null;
        for (PageRange range : pieces) {
            Piece piece = new Piece();
            piece.url = BookPieceUri.format(book, layout, range);
            piece.size = range.getSize();
            piece.pageRange = new int[]{range.pageStart, range.pageEnd};
            piece.positionRange = new int[]{range.positionStart, range.positionEnd};
            manifest.pieces.add(piece);
            // Min and max over all pieces, so their order doesn't matter. Pieces at pages 1-10,
            // positions 0-500 and pages 11-20, positions 501-1000 give pageRange [1, 20] and
            // positionRange [0, 1000].
            firstPage = firstPage == null ? range.pageStart : Math.min(firstPage, range.pageStart);
            lastPage = lastPage == null ? range.pageEnd : Math.max(lastPage, range.pageEnd);
            firstPosition = firstPosition == null ? range.positionStart : Math.min(firstPosition, range.positionStart);
            lastPosition = lastPosition == null ? range.positionEnd : Math.max(lastPosition, range.positionEnd);
        }
        if (firstPage != null) {
            manifest.pageRange = new int[]{firstPage, lastPage};
            manifest.positionRange = new int[]{firstPosition, lastPosition};
        }
        for (BookResource bookResource : resources) {
            Resource resource = new Resource();
            resource.url = BookResourceUri.format(book, bookResource);
            resource.size = bookResource.getSize();
            resource.type = bookResource.type;
            // Keyed by path in insertion order; a second resource with the same path replaces the
            // first one's value but keeps its place.
            manifest.resources.put(bookResource.path, resource);
        }
        return new BookContent(book, layout, pieces, resources, manifest);
    }

    /**
     * Hands a loaded map to the request and to every queued request for the same book and layout.
     * Runs on the executor, like every other use of the request queue.
     */
    final void deliver(BookRenderRequest request, BookContent content) {
        List<QueuedTask> requests;
        synchronized (queue) {
            requests = queue.removeConflicting(request);
        }
        // Callbacks run after the lock is released, so other threads that use the queue are not
        // held up by a slow callback.
        for (QueuedTask task : requests) {
            ((BookRenderRequest) task).successCallback.onLoaded(content);
        }
    }

    /**
     * Like deliver, but every request waiting for the same book and layout gets the exception.
     */
    private void fail(BookRenderRequest request, Exception e) {
        List<QueuedTask> requests;
        synchronized (queue) {
            requests = queue.removeConflicting(request);
        }
        for (QueuedTask task : requests) {
            task.notifyFailure(e);
        }
    }

    /**
     * Fetches the manifest of the book in the layout on a download thread, then stores it in the
     * cache and delivers the map built from the cache. resourcesCached leaves the voucher out of
     * the request and instanceCached the read position.
     */
    final void startLoad(final BookTarget bookId, final LayoutParams key, final Integer pageIndex,
                         final boolean resourcesCached, final boolean instanceCached,
                         final StorageMode policy, final BookRenderRequest request) {
        // The network fetch runs on the download pool, which keeps the single executor free for
        // cache work meanwhile.
        downloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final MdsManifest manifest;
                try {
                    // The voucher is requested only when the cache lacks it, and the initial read
                    // position only when the cached book lacks one.
                    manifest = new ManifestFetcher(context, connectivity).fetch(bookId.asin, bookId.sample, key,
                            pageIndex, !resourcesCached, !instanceCached);
                } catch (final Exception e) {
                    ++stats.loadExceptionCount;
                    Log.w(LOG_TAG, "Failed to load the manifest of " + bookId, e);
                    // The request queue is only touched on the executor.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            fail(request, e);
                        }
                    });
                    return;
                }
                // Storing returns to the executor, so the cache writes run in line with all other
                // cache work.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        BookContent content;
                        try {
                            content = storeManifest(bookId, key, policy, manifest);
                        } catch (RuntimeException e) {
                            ++stats.loadExceptionCount;
                            Log.e(LOG_TAG, "Failed to store the manifest of " + bookId, e);
                            fail(request, e);
                            return;
                        }
                        ++stats.loadSuccessCount;
                        deliver(request, content);
                    }
                });
            }
        });
    }

    /**
     * Merges a delivered manifest into the cache: the book copy (by content GUID and YJR version)
     * and the layout are created when missing, and pieces and resources not yet stored are added.
     * When a delivered piece overlaps stored pieces without matching one, the stored pieces of the
     * layout no longer line up and are replaced by the delivered ones.
     */
    private BookContent storeManifest(BookTarget bookId, LayoutParams key, StorageMode policy, MdsManifest manifest) {
        RenderInfo info = manifest.metadata;
        BookMetadata metadata = manifest.rendererMetadata;
        // A manifest without metadata gives null keys and an incomplete layout.
        String contentGuid = info == null ? null : info.contentGuid;
        String yjrVersion = info == null ? null : info.yjrVersion;
        String acr = info == null ? null : info.acr;
        boolean complete = info != null && info.manifestComplete;
        Integer mrpr = info == null ? null : info.mrpr;
        long now = System.currentTimeMillis();

        // The key includes the YJR version and content GUID, so a changed version or GUID creates
        // a new book row beside the old one.
        Book book = cache.getBookByKey(new BookKey(bookId.asin, bookId.sample, yjrVersion, contentGuid));
        long bookRowId;
        if (book == null) {
            // The read position's timestamp is stored only when a read position came with the
            // manifest.
            bookRowId = cache.insertBook(bookId, contentGuid, yjrVersion, acr, metadata != null,
                    metadata == null ? null : metadata.title, metadata == null ? null : metadata.authors,
                    metadata == null ? null : metadata.language, metadata == null ? null : metadata.srl,
                    metadata == null ? null : metadata.erl, metadata == null ? null : metadata.coverPosition,
                    mrpr, mrpr == null ? null : Long.valueOf(now));
        } else {
            bookRowId = book.id;
            if (metadata != null) {
                // Stored metadata is overwritten only when the manifest carries some.
                cache.setRendererMetadata(bookRowId, acr, metadata.title, metadata.authors, metadata.language,
                        metadata.srl, metadata.erl, metadata.coverPosition);
            }
            if (mrpr != null) {
                // A later read position replaces the stored one and takes the current time.
                cache.setInitialMrpr(bookRowId, mrpr, now);
            }
        }

        ContentResult layout = cache.findLayoutForBook(bookRowId, key);
        // A new layout takes the requested policy and completion state. An existing layout keeps
        // its download type unless it is raised to PERMANENT below.
        long layoutId = layout == null ? cache.insertLayout(bookRowId, key, policy, complete) : layout.layoutId;
        // A permanent request keeps the layout permanently, as on a cache hit.
        if (layout != null && policy == StorageMode.PERMANENT) {
            cache.setDownloadType(layoutId, policy);
        }
        // With no stored layout there are no stored pieces, so every delivered piece counts as
        // new.
        List<PageRange> storedPieces = layout == null ? new ArrayList<PageRange>() : cache.getPiecesOrdered(layoutId);
        List<BookResource> storedResources = cache.getResources(bookRowId);

        List<KaramelPieceResource> deliveredPieces = new ArrayList<>();
        List<BookCacheDatabase.ResourceRecord> newResources = new ArrayList<>();
        Set<String> newResourceNames = new HashSet<>();
        boolean misaligned = false;
        if (manifest.resources != null) {
            for (ManifestResource entry : manifest.resources) {
                if (entry instanceof KaramelPieceResource) {
                    KaramelPieceResource piece = (KaramelPieceResource) entry;
                    if (piece.metadata == null) {
                        // Pieces without metadata have no page or position range and are ignored.
                        continue;
                    }
                    deliveredPieces.add(piece);
                    // Example: stored pieces cover pages 1-10 and 11-20, and a delivered piece
                    // covers pages 5-15. No stored piece matches it, but stored pieces overlap it,
                    // so the layout is marked misaligned.
                    if (CachedAssetLookup.findForViewport(storedPieces, piece) == null
                            && CachedAssetLookup.containsViewport(storedPieces, piece)) {
                        misaligned = true;
                    }
                } else if (entry instanceof KaramelResource || entry instanceof PlainResource) {
                    // Skips resources already in the cache and repeats within this manifest; a
                    // second entry with the same id is dropped because the set's add returns
                    // false.
                    if (CachedAssetLookup.findByKey(storedResources, entry.id) != null || !newResourceNames.add(entry.id)) {
                        continue;
                    }
                    BookResource.ResourceType type;
                    if (entry instanceof PlainResource) {
                        // Every plain resource is stored as the voucher type; a Karamel resource
                        // takes the type named in its metadata, or null when it has none.
                        type = BookResource.ResourceType.VOUCHER;
                    } else {
                        KaramelResourceMetadata resourceMetadata = ((KaramelResource) entry).metadata;
                        type = resourceMetadata == null ? null : BookResource.ResourceType.fromLabel(resourceMetadata.type);
                    }
                    newResources.add(new BookCacheDatabase.ResourceRecord(entry.id, entry.url, entry.optimalUrl,
                            entry.optimalUrlExpiration, entry.optimalUrl == null ? null : Long.valueOf(now), entry.size, type));
                }
            }
        }

        if (misaligned) {
            Log.i(LOG_TAG, "Stored pieces of " + bookId + " do not match the delivered manifest; replacing them.");
            // Delete results are ignored and the rows are dropped anyway; storedPieces is emptied
            // so every delivered piece is inserted below.
            for (PageRange stored : storedPieces) {
                pieceFile(bookRowId, stored).delete();
            }
            cache.deletePieces(layoutId);
            storedPieces = new ArrayList<>();
        }

        List<BookCacheDatabase.PieceRecord> newPieces = new ArrayList<>();
        for (KaramelPieceResource piece : deliveredPieces) {
            // A piece already stored with the same range keeps its row as it is, including its
            // downloaded state.
            if (CachedAssetLookup.findForViewport(storedPieces, piece) != null) {
                continue;
            }
            KaramelPieceMetadata range = piece.metadata;
            newPieces.add(new BookCacheDatabase.PieceRecord(piece.url, piece.optimalUrl, piece.optimalUrlExpiration,
                    piece.optimalUrl == null ? null : Long.valueOf(now), piece.size,
                    range.pageStart, range.pageEnd, range.positionStart, range.positionEnd));
        }

        if (!newPieces.isEmpty()) {
            cache.insertPieces(layoutId, newPieces);
        }
        if (!newResources.isEmpty()) {
            cache.insertResources(bookRowId, newResources);
        }
        // Completion is only ever set here, never cleared.
        if (complete) {
            cache.setLayoutCompleted(layoutId, true);
        }
        Log.i(LOG_TAG, "Stored manifest of " + bookId + ": " + newPieces.size() + " new pieces, "
                + newResources.size() + " new resources" + (complete ? ", layout complete." : "."));

        // Rebuilt from the cache, so the map holds earlier stored pieces and resources as well as
        // the new ones.
        return createBookMap(cache.getBookById(bookRowId), cache.getLayoutById(layoutId),
                cache.getPiecesOrdered(layoutId), cache.getResources(bookRowId));
    }

    /**
     * Sets the download type of the book's layouts: of the one for the given render settings, or
     * of all of them when key is null.
     */
    final void setStorageMode(BookTarget bookId, LayoutParams key, StorageMode mode) {
        // Acts on every cached copy of the book, whatever its content GUID or YJR version.
        for (Book book : cache.getBooks(bookId)) {
            List<ContentResult> layouts;
            if (key == null) {
                layouts = cache.getLayoutsForBook(book.id);
            } else {
                layouts = new ArrayList<>();
                ContentResult layout = cache.findLayoutForBook(book.id, key);
                if (layout != null) {
                    layouts.add(layout);
                }
            }
            for (ContentResult layout : layouts) {
                cache.setDownloadType(layout.layoutId, mode);
            }
        }
    }

    /**
     * Makes the book's content streamed again, so it is dropped with the rest of the temporary
     * cache.
     */
    public final void scheduleContentEviction(BookTarget bookId) {
        execute(new StreamedStorageModeTask(this, bookId));
    }

    /**
     * Deletes the downloaded files of every piece and resource stored with the given download type
     * and marks them not downloaded. Returns whether every file could be deleted.
     */
    final Boolean clearContent(StorageMode mode) {
        // A file that exists but can't be deleted keeps its downloaded mark, so a later clear
        // tries it again; a file already gone is just marked not downloaded.
        boolean cleared = true;
        List<PageRange> pieces = cache.queryPieces(null, null, Boolean.TRUE, mode, null, null, null);
        for (PageRange piece : pieces) {
            ContentResult layout = cache.getLayoutById(piece.layoutId);
            // A piece whose layout row is gone has no known directory, so it is only marked not
            // downloaded.
            if (layout != null) {
                File file = pieceFile(layout.instanceId, piece);
                if (file.exists() && !file.delete()) {
                    cleared = false;
                    continue;
                }
            }
            cache.setPieceDownload(piece.getId(), false, null);
        }
        List<BookResource> resources = cache.queryResources(null, null, Boolean.TRUE, mode, null, null, null);
        for (BookResource resource : resources) {
            File file = resourceFile(resource);
            if (file.exists() && !file.delete()) {
                cleared = false;
                continue;
            }
            cache.setResourceDownload(resource.getId(), false, null, null);
        }
        // Counts calls to clear, not removed files.
        ++stats.evictionCount;
        Log.i(LOG_TAG, "Cleared " + pieces.size() + " pieces and " + resources.size() + " resources stored as " + mode);
        return Boolean.valueOf(cleared);
    }

    /**
     * Reports the bytes downloaded for content of the given download type.
     */
    public final void getCacheSize(final StorageMode mode, final SizeCallback callback) {
        execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor, so the total includes cache writes queued before this
                // call.
                callback.onSize(cache.getTotalDownloadSize(mode));
            }
        });
    }

    /**
     * Deletes every cached copy of the book with its files. The future gives whether all files
     * could be deleted.
     */
    public final Future<Boolean> deleteContent(final BookTarget bookId) {
        // cancelBook is queued first, so on the single executor the queued downloads are dropped
        // before the deletion runs.
        cancelBook(bookId);
        return executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                boolean deleted = true;
                for (Book book : cache.getBooks(bookId)) {
                    File bookDir = new File(contentDir, String.valueOf(book.id));
                    // Success is judged by whether the directory still exists afterwards; the
                    // cache rows are deleted either way.
                    FileUtils.deleteRecursively(bookDir);
                    if (bookDir.exists()) {
                        deleted = false;
                    }
                    cache.deleteBook(book.id);
                }
                return Boolean.valueOf(deleted);
            }
        });
    }

    /**
     * Drops the queued downloads of the book; their callers get a CancellationException.
     */
    public final void cancelBook(final BookTarget bookId) {
        execute(new Runnable() {
            @Override
            public void run() {
                // Ids of every cached copy of the book and of all their layouts, collected before
                // the downloads lock is taken.
                Set<Long> bookIds = new HashSet<>();
                Set<Long> layoutIds = new HashSet<>();
                for (Book book : cache.getBooks(bookId)) {
                    bookIds.add(book.id);
                    for (ContentResult layout : cache.getLayoutsForBook(book.id)) {
                        layoutIds.add(layout.layoutId);
                    }
                }
                List<QueuedTask> cancelled = new ArrayList<>();
                synchronized (downloads) {
                    for (QueuedTask task : downloads.tasks) {
                        if ((task instanceof PieceChange && layoutIds.contains(((PieceChange) task).piece.layoutId))
                                || (task instanceof ResourceChange && bookIds.contains(((ResourceChange) task).resource.layoutId))) {
                            cancelled.add(task);
                        }
                    }
                    // Removed under the lock; the callers are told afterwards, outside it.
                    downloads.tasks.removeAll(cancelled);
                }
                for (QueuedTask task : cancelled) {
                    task.notifyFailure(new CancellationException("Download of " + bookId + " cancelled"));
                }
            }
        });
    }

    /**
     * Reports the cached layout of the book for the render settings with its pieces and
     * resources, how many bytes they take and how many of them are downloaded. A book or layout
     * not in the cache is reported as null with nothing to download.
     */
    public final void downloadAssets(final BookTarget bookId, final LayoutParams layoutParams, final ProgressListener listener) {
        execute(new Runnable() {
            @Override
            public void run() {
                // findBookForLayout decides which cached copy is reported.
                Book book = cache.findBookForLayout(bookId, layoutParams);
                ContentResult layout = book == null ? null : cache.findLayoutForBook(book.id, layoutParams);
                if (layout == null) {
                    // Nothing is cached for these settings: the listener gets a null layout, empty
                    // lists and zero sizes.
                    listener.onProgress(null, Collections.<PageRange>emptyList(), Collections.<BookResource>emptyList(), 0, 0);
                    return;
                }
                List<PageRange> pieces = cache.getPiecesOrdered(layout.layoutId);
                List<BookResource> resources = cache.getResources(book.id);
                int[] sizes = downloadSizes(pieces, resources);
                listener.onProgress(layout, pieces, resources, sizes[0], sizes[1]);
            }
        });
    }

    /**
     * Total and downloaded bytes of the given pieces and resources.
     */
    private static int[] downloadSizes(List<PageRange> pieces, List<BookResource> resources) {
        // Example: pieces of 100 and 200 bytes with only the first downloaded, plus one downloaded
        // resource of 50 bytes, give [350, 150]. The sums are kept in long and cast to int at the
        // end.
        long total = 0L;
        long downloaded = 0L;
        for (PageRange piece : pieces) {
            total += piece.getSize();
            if (piece.isDownloaded()) {
                downloaded += piece.getSize();
            }
        }
        for (BookResource resource : resources) {
            total += resource.getSize();
            if (resource.isDownloaded()) {
                downloaded += resource.getSize();
            }
        }
        return new int[]{(int) total, (int) downloaded};
    }

    /**
     * Delivers the file of a bookpiece: or bookresource: URI, downloading it first when it is not
     * on the device.
     */
    public final void fetch(final int rank, final String uri, final FileListener listener, final ErrorCallback errorCallback) {
        // fetch and fetchPiece each hand a URI to the other only when it is the kind the other
        // handles, so a URI is forwarded at most once. A URI that parses as neither fails with
        // FileNotFoundException on the executor.
        if (BookPieceUri.parse(uri) != null) {
            fetchPiece(rank, uri, new PieceListener() {
                @Override
                public void onPiece(File file) {
                    listener.onFile(file);
                }
            }, errorCallback);
            return;
        }
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookResourceUri resourceUri = BookResourceUri.parse(uri);
                    if (resourceUri == null) {
                        throw new FileNotFoundException("Not a book content URI: " + uri);
                    }
                    // Each of the three lookups reports a miss to errorCallback as
                    // FileNotFoundException.
                    Book book = cache.getBookByKey(new BookKey(resourceUri));
                    if (book == null) {
                        throw new FileNotFoundException("Book not in the cache: " + uri);
                    }
                    BookResource resource = CachedAssetLookup.findByKey(cache.getResources(book.id), resourceUri.path);
                    if (resource == null) {
                        throw new FileNotFoundException("Resource not in the cache: " + uri);
                    }
                    File file = resourceFile(resource);
                    // A hit needs both the downloaded mark and the file on disk; a file removed
                    // while its row says downloaded is fetched again.
                    if (resource.isDownloaded() && file.exists()) {
                        // On a hit the listener runs on the executor thread; after a download it
                        // runs on a download thread.
                        listener.onFile(file);
                        return;
                    }
                    // rank sets the download's priority in the queue.
                    enqueueDownload(new ResourceChange(downloadSequence++, rank, resource, listener, errorCallback));
                } catch (IOException | RuntimeException e) {
                    errorCallback.onFailure(e);
                }
            }
        });
    }

    /**
     * Delivers the file of a bookpiece: URI, downloading it first when it is not on the device.
     * A bookresource: URI is handed to fetch.
     */
    public final void fetchPiece(final int rank, final String uri, final PieceListener listener, final ErrorCallback errorCallback) {
        // Parsed on the calling thread so a resource URI can be forwarded before anything is
        // queued.
        final BookPieceUri pieceUri = BookPieceUri.parse(uri);
        if (pieceUri == null && BookResourceUri.parse(uri) != null) {
            fetch(rank, uri, new FileListener() {
                @Override
                public void onFile(File file) {
                    listener.onPiece(file);
                }
            }, errorCallback);
            return;
        }
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (pieceUri == null) {
                        throw new FileNotFoundException("Not a book content URI: " + uri);
                    }
                    Book book = cache.getBookByKey(new BookKey(pieceUri));
                    ContentResult layout = book == null ? null : cache.findLayoutForBook(book.id, pieceUri.key);
                    if (layout == null) {
                        throw new FileNotFoundException("Book layout not in the cache: " + uri);
                    }
                    // The piece is found by the page and position range encoded in the URI.
                    PageRange piece = CachedAssetLookup.findAtPosition(cache.getPiecesOrdered(layout.layoutId),
                            pieceUri.pageStart, pieceUri.pageEnd, pieceUri.positionStart, pieceUri.positionEnd);
                    if (piece == null) {
                        throw new FileNotFoundException("Piece not in the cache: " + uri);
                    }
                    File file = pieceFile(book.id, piece);
                    if (piece.isDownloaded() && file.exists()) {
                        listener.onPiece(file);
                        return;
                    }
                    enqueueDownload(new PieceChange(downloadSequence++, rank, piece, listener, errorCallback));
                } catch (IOException | RuntimeException e) {
                    errorCallback.onFailure(e);
                }
            }
        });
    }

    private void enqueueDownload(QueuedTask task) {
        synchronized (downloads) {
            // Counts downloads queued, not cache hits.
            ++stats.requestCount;
            downloads.enqueue(task);
            // Starts loops up to the cap, but never more loops than there are queued tasks.
            // Example: with no loop active, the first task starts one loop. A second task queued
            // before that loop takes the first starts another. Queued after it, the queue holds
            // one task with one loop active, so the running loop takes it up later.
            while (activeDownloads < MAX_PARALLEL_DOWNLOADS && activeDownloads < downloads.tasks.size()) {
                ++activeDownloads;
                downloadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        runDownloads();
                    }
                });
            }
        }
    }

    /**
     * Takes queued downloads until none is left. Each finished file goes to the task and to every
     * task queued for the same piece or resource meanwhile.
     */
    private void runDownloads() {
        while (true) {
            QueuedTask task;
            synchronized (downloads) {
                task = downloads.tasks.poll();
                // The empty check and the decrement share a lock with enqueueDownload, so a task
                // queued at this moment is either taken by this loop or starts a new one; none is
                // left without a loop.
                if (task == null) {
                    --activeDownloads;
                    return;
                }
            }
            File file;
            try {
                // The download runs outside the lock so other threads can queue and take tasks
                // meanwhile.
                file = task instanceof PieceChange ? downloadPiece(((PieceChange) task).piece) : downloadResource(((ResourceChange) task).resource);
            } catch (IOException | RuntimeException e) {
                Log.w(LOG_TAG, "Download failed", e);
                // A failure goes to this task and to every task for the same piece or resource
                // queued meanwhile.
                for (QueuedTask failed : takeWith(task)) {
                    failed.notifyFailure(e);
                }
                // The loop goes on to the next task; one failed download doesn't end the thread's
                // work.
                continue;
            }
            for (QueuedTask done : takeWith(task)) {
                if (done instanceof PieceChange) {
                    ((PieceChange) done).source.onPiece(file);
                } else {
                    ((ResourceChange) done).resourceSource.onFile(file);
                }
            }
        }
    }

    private List<QueuedTask> takeWith(QueuedTask task) {
        List<QueuedTask> tasks;
        synchronized (downloads) {
            tasks = downloads.removeConflicting(task);
        }
        // The polled task, already out of the queue, is put first in the list.
        tasks.add(0, task);
        return tasks;
    }

    private File downloadPiece(PageRange piece) throws IOException {
        ContentResult layout = cache.getLayoutById(piece.layoutId);
        if (layout == null) {
            // The layout row was deleted after the task was queued, so there is no longer a
            // directory to write to.
            throw new FileNotFoundException("Piece " + piece + " no longer in the cache");
        }
        File file = pieceFile(layout.instanceId, piece);
        // A piece asked for twice may have arrived meanwhile.
        List<PageRange> current = cache.queryPieces(piece.getId(), null, Boolean.TRUE, null, null, null, null);
        // The piece counts as done only when its row is still marked downloaded and the file
        // exists.
        if (!current.isEmpty() && file.exists()) {
            return file;
        }
        // The url, optimal url and its expiration and retrieval time are the first fields of a
        // piece record.
        byte[] data = new AuthenticatedFetcher(context, connectivity).fetchBytes("piece", piece.getName(), piece.getChecksum(),
                false, piece.getPageIndex(), piece.getLastModified());
        // The file is written before the row is marked, so if writing fails the row stays not
        // downloaded.
        writeFile(file, data);
        // The byte count actually received is stored as the download size.
        cache.setPieceDownload(piece.getId(), true, Long.valueOf(data.length));
        recordDownload(data.length, true);
        // A layout's instanceId is its book row id.
        Book book = cache.getBookById(layout.instanceId);
        if (book != null) {
            broadcastProgress(book, layout);
        }
        return file;
    }

    private File downloadResource(BookResource resource) throws IOException {
        File file = resourceFile(resource);
        List<BookResource> current = cache.queryResources(resource.getId(), null, Boolean.TRUE, null, null, null, null);
        if (!current.isEmpty() && file.exists()) {
            return file;
        }
        byte[] data = new AuthenticatedFetcher(context, connectivity).fetchBytes("resource", resource.getName(), resource.getChecksum(),
                false, resource.getPageIndex(), resource.getLastModified());
        writeFile(file, data);
        cache.setResourceDownload(resource.getId(), true, Long.valueOf(data.length), null);
        recordDownload(data.length, false);
        // A resource belongs to the book (its layoutId is the book row id), so progress changes
        // for every layout of the book.
        Book book = cache.getBookById(resource.layoutId);
        if (book != null) {
            for (ContentResult layout : cache.getLayoutsForBook(book.id)) {
                broadcastProgress(book, layout);
            }
        }
        return file;
    }

    /**
     * Counts the bytes in the data usage records and the download size metrics.
     */
    private void recordDownload(long size, boolean piece) {
        // The transport type is read once and used for both records.
        int transport = connectivity.getTransportType();
        DataUsageDatabase.getInstance(context).recordUsage(piece ? DataUsageDatabase.DataType.BOOK_PIECE : DataUsageDatabase.DataType.BOOK_RESOURCE,
                transport, size, System.currentTimeMillis());
        // Only transport type 2 picks the Wi-Fi events; every other value counts as mobile.
        boolean wifi = transport == 2;
        Metrics.EventName event = piece
                ? (wifi ? Metrics.EventName.WIFI_BOOK_FRAGMENT_DOWNLOAD_SIZE : Metrics.EventName.MOBILE_BOOK_FRAGMENT_DOWNLOAD_SIZE)
                : (wifi ? Metrics.EventName.WIFI_BOOK_RESOURCE_DOWNLOAD_SIZE : Metrics.EventName.MOBILE_BOOK_RESOURCE_DOWNLOAD_SIZE);
        // Logged as an accumulated event whose value is the byte count.
        Metrics.logAccumulatedEvent(Metrics.Screen.CONTENT_MANAGER, event, (double) size, context);
    }

    /**
     * Sends the download progress of the book in the layout under its filter action.
     */
    private void broadcastProgress(Book book, ContentResult layout) {
        // Sizes are recomputed from every row of the layout and the book, so each broadcast
        // carries totals rather than the size of the last file.
        int[] sizes = downloadSizes(cache.getPiecesOrdered(layout.layoutId), cache.getResources(book.id));
        Bundle bundle = new Bundle();
        bundle.putParcelable("BookId", book.getTarget());
        bundle.putInt("AssetsDownloadSize", sizes[0]);
        bundle.putInt("AssetsCurrentDownloadedSize", sizes[1]);
        // The action matches buildFilterAction, so only receivers registered for this book and
        // layout get the broadcast.
        Intent intent = new Intent(buildFilterAction(book.getTarget(), layout.key));
        intent.putExtra("ContentBundle", bundle);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void writeFile(File file, byte[] data) throws IOException {
        File dir = file.getParentFile();
        // Creates the book's directory on first use; the write is aborted when mkdirs fails and
        // the directory still doesn't exist.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        FileUtils.writeBytes(file, data);
    }

    private File pieceFile(long bookRowId, PageRange piece) {
        // Example: book row 7 and piece id 42 give book_content/7/piece_42.
        return new File(new File(contentDir, String.valueOf(bookRowId)), "piece_" + piece.getId());
    }

    private File resourceFile(BookResource resource) {
        // A resource's layoutId is its book row id, so resources share their book's directory with
        // the pieces, and deleteContent removes both.
        return new File(new File(contentDir, String.valueOf(resource.layoutId)), "resource_" + resource.getId());
    }

    public interface LoadSuccessCallback {
        void onLoaded(BookContent content);
    }

    public interface ErrorCallback {
        void onFailure(Exception e);
    }

    public interface PieceListener {
        void onPiece(File file);
    }

    public interface FileListener {
        void onFile(File file);
    }

    public interface ProgressListener {
        /**
         * Sizes are in bytes, from downloadSizes; layout is null when the book isn't cached for
         * the settings.
         */
        void onProgress(ContentResult layout, List<PageRange> pieces, List<BookResource> resources, int downloadableSize, int downloadedSize);
    }

    public interface SizeCallback {
        /**
         * Total bytes downloaded for one download type, as the cache reports them.
         */
        void onSize(int size);
    }
}
