/*
 * Downloads books one request at a time: requests wait in requestQueue, and startNext turns the
 * head into currentTask, a ManifestSession. downloadBook loads the book map, with posted retries,
 * then chooses the pieces overlapping the requested range and the resources they need.
 * enqueueAssets and startNextPending then fetch at most MAX_PARALLEL_ASSETS assets at once, each
 * with its own retries, through pendingQueue and activeAssets. The request's DownloadCallbacks
 * report done, failed or cancelled, and done or failed moves on to the next request. Subclasses
 * receive lifecycle hooks. Every method that touches the queues except removeQueued is
 * synchronized on the instance, and the stopped flag pauses all work.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import unnamed.BookResource.ResourceType;
import unnamed.AssetDownloader.ErrorCallback;
import unnamed.AssetDownloader.FileListener;
import unnamed.AssetDownloader.PieceListener;

/**
 * Download Manager that fetches pieces and resources
 */
public abstract class DownloadManager {

  /**
   * The limit hasFreeSlot compares against the size of activeAssets.
   */
  private static final int MAX_PARALLEL_ASSETS = 4;
  /**
   * Attempts count from 0 and a failure retries while the attempt is at most 4. An asset or book
   * map is therefore tried up to six times: 0 through 5, which is five retries.
   */
  private static final int MAX_RETRIES = 4;

  protected String logTag;
  protected Context appContext;

  /**
   * A LinkedList so that priority and interrupted requests can be pushed to the front with
   * addFirst while normal requests are appended.
   */
  protected LinkedList<DownloadRequest2> requestQueue;
  /**
   * Assets of the current session that have not started yet. It is emptied whenever a session is
   * stopped, so leftover assets never run.
   */
  protected Queue<PendingDownload> pendingQueue;
  /**
   * Assets whose fetch has started and not yet succeeded. Its size is the number of slots in use.
   */
  protected Set<ManifestItem> activeAssets;
  /**
   * Set by stopDownloads and reset, cleared by resumeDownloads. While it is set, the download
   * steps return without starting anything or calling back.
   */
  protected boolean stopped;

  protected DisplayMetrics displayMetrics;
  /**
   * The session of the request being processed, or null when idle. isBusy and isDownloading read
   * it.
   */
  protected ManifestSession currentTask;
  protected ResourceResolver assetResolver;
  protected LibraryDatabase progressStore;
  protected AssetDownloader downloader;

  public DownloadManager(String logTag, Context appContext, AssetDownloader downloader, ResourceResolver assetResolver, LibraryDatabase progressStore, DisplayMetrics displayMetrics) {
    this.logTag = logTag;
    // Keeps the application context rather than the caller's, since the manager outlives any
    // single screen.
    this.appContext = appContext.getApplicationContext();
    this.downloader = downloader;
    this.assetResolver = assetResolver;
    this.progressStore = progressStore;
    this.displayMetrics = displayMetrics;
    this.requestQueue = new LinkedList<>();
    this.pendingQueue = new LinkedList<>();
    this.activeAssets = Collections.synchronizedSet(new HashSet<ManifestItem>());
    this.stopped = false;
  }

  /**
   * A stopped manager returns silently, while a cancelled session reports onCancelled. The asset
   * is marked active before its fetch starts so that slot counting includes it. Pieces go through
   * fetchPiece, and every other item is treated as a Resource and goes through fetch.
   */
  private synchronized void downloadAsset(final ManifestSession session, final ManifestItem asset, final int attempt, final CompletionListener listener, final DownloadCallbacks callbacks) {
    if (stopped) return;
    if (session.isStopped()) {
      Log.i(logTag, "Download of " + session.filter.bookId + " canceled");
      callbacks.onCancelled();
      return;
    }
    activeAssets.add(asset);
    if (asset instanceof Piece) {
      final Piece piece = (Piece) asset;
      downloader.fetchPiece(1, piece.url, new PieceListener() {
        @Override
        public final void onPiece(File file) {
          Log.i(logTag, "Finished downloading piece " + piece + " [" + AppUtils.formatMegabytes(file.length()) + " MB] for " + session.filter.bookId);
          // Frees the slot and starts the next pending asset. Whether the whole session is
          // finished is decided in startNextPending.
          activeAssets.remove(asset);
          if (hasFreeSlot()) {
            startNextPending(session, listener);
          }
        }
      }, new ErrorCallback() {
        @Override
        public final void onFailure(Exception err) {
          // A retry calls downloadAsset again while the asset is still in activeAssets. Adding it
          // to the set again changes nothing, so the retry keeps the same slot. For example, a
          // failure on attempt 4 retries with attempt 5, and a failure on attempt 5 gives up.
          if (attempt <= MAX_RETRIES) {
            Log.e(logTag, "Retrying piece, retry attempt: " + attempt, err);
            downloadAsset(session, asset, attempt + 1, listener, callbacks);
          } else {
            // Once retries are used up, the session's CompletionListener gets the error, and
            // downloadBook's handler stops the whole session.
            listener.onError(err);
          }
        }
      });
      return;
    }
    final Resource resource = (Resource) asset;
    downloader.fetch(1, resource.url, new FileListener() {
      @Override
      public final void onFile(File file) {
        Log.i(logTag, "Finished downloading resource " + resource + " [" + AppUtils.formatMegabytes(file.length()) + " MB] for " + session.filter.bookId);
        // The same slot handling as for pieces, applied to resources.
        activeAssets.remove(asset);
        if (hasFreeSlot()) {
          startNextPending(session, listener);
        }
      }
    }, new ErrorCallback() {
      @Override
      public final void onFailure(Exception err) {
        if (attempt <= MAX_RETRIES) {
          Log.e(logTag, "Retrying resource, retry attempt: " + attempt, err);
          downloadAsset(session, asset, attempt + 1, listener, callbacks);
        } else {
          listener.onError(err);
        }
      }
    });
  }

  private synchronized void downloadPending(final ManifestSession session, PendingDownload pending) {
    downloadAsset(session, pending.asset, 0, pending.listener, pending.callback);
  }

  /**
   * With nothing pending, completion is signalled only when no asset is still in flight. For
   * example, with four assets running and an empty queue, the first three to finish return quietly
   * and the fourth calls onComplete. A stopped session never completes.
   */
  private synchronized void startNextPending(final ManifestSession session, final CompletionListener listener) {
    if (pendingQueue.isEmpty() || session.isStopped()) {
      if (activeAssets.isEmpty() && !session.isStopped()) listener.onComplete();
      return;
    }
    downloadPending(session, pendingQueue.poll());
  }

  /**
   * Starts downloading given assets in parallel
   */
  private synchronized void enqueueAssets(final ManifestSession session, final CompletionListener listener, final DownloadCallbacks callbacks) {
    for (ManifestItem asset : session.items) {
      PendingDownload pendingDownload = new PendingDownload(asset, listener, callbacks);
      pendingQueue.add(pendingDownload);
      if (hasFreeSlot()) downloadPending(session, pendingQueue.poll());
    }
    if (session.items.isEmpty()) listener.onComplete();
  }

  /**
   * Posts a book map fetch unless downloads are stopped or the session is cancelled
   */
  private synchronized void fetchBookLater(final BookMapLoader loader, final ManifestSession session, final int attempt, final BookLoadListener listener, final DownloadCallbacks callbacks) {
    if (stopped) return;
    if (session.isStopped()) {
      callbacks.onCancelled();
      return;
    }
    // Posting through AppUtils runs the fetch in a later step instead of inside the caller.
    // Because of that delay, fetchBook checks stopped and cancellation again.
    AppUtils.post(new Runnable() {
      @Override
      public final void run() {
        fetchBook(loader, session, attempt, listener, callbacks);
      }
    });
  }

  /**
   * Loads the book map, then downloads the pieces and resources the request needs
   */
  private synchronized void downloadBook(final BookMapLoader loader, final ManifestSession session, final DownloadCallbacks callbacks) {
    // The subclass hook runs before the book map is requested.
    onDownloadStarted(session);
    fetchBookLater(loader, session, 0, new BookLoadListener() {
      @Override
      public final void onLoaded(final BookContent bookContent) {
        // The loader leaves the registry after both success and failure.
        BookMapLoaderRegistry.getInstance().remove(loader);
        if (stopped) return;
        if (session.isStopped()) {
          callbacks.onCancelled();
          return;
        }
        onBookReady(session.filter.bookId, bookContent);
        session.response = bookContent;
        ManifestSession bookSession = session;
        ResourceResolver collector = assetResolver;
        DownloadRequest2 filter = session.filter;
        // Pieces are kept when their inclusive position range overlaps the request. For a request
        // of 100–200, a piece at 150–300 is kept and a piece at 250–400 is dropped. A full-book
        // request keeps every piece.
        List<Piece> matchingPieces = new ArrayList<>();
        if (!CollectionUtils.isEmpty(bookContent.manifest.pieces)) {
          for (Piece piece : bookContent.manifest.pieces) {
            if (filter.overlapsRange(piece.positionRange[0], piece.positionRange[1])) matchingPieces.add(piece);
          }
        }
        // Resources are gathered in this order: the font, the vouchers, glyph and text resources
        // for the kept pieces, and the resolver's range-specific resources. A full-book request
        // adds every other resource of another type that fails hasValidType. Pieces are appended
        // last, so resources are queued ahead of them.
        List<ManifestItem> preloadedResources = new ArrayList<>();
        Resource fontResource = CachedAssetLookup.findEntryByType(bookContent, ResourceType.FONT);
        if (fontResource != null) preloadedResources.add(fontResource);
        preloadedResources.addAll(CachedAssetLookup.listEntriesByType(bookContent, ResourceType.VOUCHER));
        preloadedResources.addAll(collector.resourcesForPieces(bookContent, matchingPieces, ResourceType.GLYPH));
        preloadedResources.addAll(collector.resourcesForPieces(bookContent, matchingPieces, ResourceType.TEXT));
        preloadedResources.addAll(collector.filterResources(bookContent, filter));
        if (filter.isFullBook() && !CollectionUtils.isEmpty(bookContent.manifest.resources)) {
          for (Map.Entry<String, Resource> resourceEntry : bookContent.manifest.resources.entrySet()) {
            if (!CachedAssetLookup.hasValidType(resourceEntry.getValue()) && resourceEntry.getValue().type != ResourceType.FONT &&
                resourceEntry.getValue().type != ResourceType.VOUCHER && resourceEntry.getValue().type != ResourceType.GLYPH && resourceEntry.getValue().type != ResourceType.TEXT) {
              preloadedResources.add(resourceEntry.getValue());
            }
          }
        }
        preloadedResources.addAll(matchingPieces);
        bookSession.items = preloadedResources;
        // The text setting matching the session's layout is saved as the book's last-opened size
        // before any asset downloads.
        TextSetting matchingSetting = TextSizeRegistry.getInstance(appContext).findMatchingSetting(session.settings);
        saveProgress(session.filter.bookId, matchingSetting);
        enqueueAssets(session, new CompletionListener() {
          @Override
          public final void onComplete() {
            Log.i(logTag, session.filter + " is fully downloaded");
            callbacks.onDone();
          }

          @Override
          public final void onError(Exception err) {
            // The first asset error stops the session and empties both queues. Errors arriving
            // later from other in-flight assets see the stopped session and return, so onFailed
            // fires once.
            if (session.isStopped()) return;
            session.stop();
            pendingQueue.clear();
            activeAssets.clear();
            callbacks.onFailed(err);
          }
        }, callbacks);
      }

      @Override
      public final void onLoadFailed(Exception err) {
        // Reached only after fetchBook has used up its retries.
        BookMapLoaderRegistry.getInstance().remove(loader);
        callbacks.onFailed(err);
      }
    }, callbacks);
  }

  /**
   * Loads the book map, retrying on errors up to MAX_RETRIES times
   */
  private synchronized void fetchBook(final BookMapLoader loader, final ManifestSession session, final int attempt, final BookLoadListener listener, final DownloadCallbacks callbacks) {
    if (stopped) return;
    if (session.isStopped()) {
      callbacks.onCancelled();
      return;
    }
    // The filter returns true whenever the session or the manager is stopped. Otherwise it returns
    // true only for a book map whose manifest is marked complete.
    loader.loadWithMode(session.filter.options, "APP_DOWNLOAD_MANAGER", new BookMapLoader.MapFilter() {
      @Override
      public final boolean accept(BookContent bookContent) {
        if (!session.isStopped()) {
          if (stopped) return true;
          return bookContent != null && bookContent.manifest != null && bookContent.manifest.manifestComplete;
        }
        return true;
      }
    }, new BookMapLoader.LoadCallback() {
      @Override
      public final void onLoaded(BookContent bookContent, int pagesLoaded) {
        listener.onLoaded(bookContent);
      }
    }, new BookMapLoader.ErrorCallback() {
      @Override
      public final void onError(Exception err) {
        if (attempt <= MAX_RETRIES) {
          Log.e(logTag, "Retrying bookmap, retry attempt: " + attempt, err);
          // Each retry goes back through fetchBookLater, so it is posted again and rechecks
          // cancellation first.
          fetchBookLater(loader, session, attempt + 1, listener, callbacks);
        } else {
          listener.onLoadFailed(err);
        }
      }
    });
  }

  /**
   * Whether the given book is the current, not cancelled download
   */
  private synchronized boolean isDownloading(BookTarget bookId) {
    // A stopped current session counts as not downloading. Because of this, callers can stop a
    // session and then requeue the same book.
    return currentTask != null && currentTask.filter.bookId.equals(bookId) && !currentTask.isStopped();
  }

  /**
   * Removes the first queued request for the book
   */
  private void removeQueued(BookTarget bookId) {
    // Only the first matching request is removed. This method is not synchronized itself and
    // relies on its synchronized callers.
    Iterator<DownloadRequest2> iterator = requestQueue.listIterator();
    while (iterator.hasNext()) {
      DownloadRequest2 next = iterator.next();
      if (next.bookId.equals(bookId)) {
        iterator.remove();
        return;
      }
    }
  }

  /**
   * Whether fewer than MAX_PARALLEL_ASSETS assets are downloading
   */
  private synchronized boolean hasFreeSlot() {
    return activeAssets.size() < MAX_PARALLEL_ASSETS;
  }

  /**
   * Starts the next queued request, or clears the current task when the queue is empty or downloads are stopped
   */
  protected final synchronized void startNext() {
    // When stopped, currentTask is cleared, so isBusy reports idle even if requests remain queued
    // for resumeDownloads.
    if (requestQueue.isEmpty() || stopped) {
      currentTask = null;
      return;
    }
    DownloadRequest2 request = requestQueue.poll();
    final ManifestSession session = new ManifestSession(request);
    currentTask = session;
    // The layout settings are computed once per request and used both to pick the cached loader
    // and later to save the text size.
    session.settings = TextSizeRegistry.getInstance(appContext).loadSetting(appContext,true).toLayoutParams(displayMetrics);
    BookMapLoaderRegistry instance = BookMapLoaderRegistry.getInstance();
    downloadBook(instance.getOrCreate(downloader, request.bookId, session.settings, null), session, new DownloadCallbacks() {
      @Override
      public final void onDone() {
        onBookFinished(session.filter.bookId);
        startNext();
      }

      @Override
      public final void onFailed(Exception err) {
        onBookFailed(session.filter.bookId, err);
        startNext();
      }

      @Override
      public final void onCancelled() {
        Log.i(logTag, "Completed the cancelling of: " + session.filter.bookId);
      }
    });
  }

  abstract void onDownloadStarted(ManifestSession session);

  /**
   * Cancels the book if it is the current download, else removes it from the queue
   */
  protected final synchronized void cancelBook(BookTarget bookId) {
    // The current book is stopped, its queues are emptied, the subclass is told it was
    // downloading, and the next request starts.
    if (isDownloading(bookId)) {
      Log.i(logTag, "Stopping and canceling the current book: " + bookId);
      activeAssets.clear();
      pendingQueue.clear();
      currentTask.stop();
      onBookCancelled(bookId, true);
      startNext();
      return;
    }
    for (DownloadRequest2 next : requestQueue) {
      if (next.bookId.equals(bookId)) {
        Log.i(logTag, "Removing " + next + " from download queue");
        requestQueue.remove(next);
        onBookCancelled(bookId, false);
        // Stopping after the first match avoids continuing the for-each loop over a list that was
        // modified, which would throw ConcurrentModificationException.
        break;
      }
    }
  }

  abstract void onBookReady(BookTarget bookId, BookContent bookContent);

  protected final synchronized void requestBook(BookTarget bookId, StorageMode bookOptions, int downloadMode) {
    requestBookRange(bookId, bookOptions, null, null, downloadMode);
  }

  /**
   * Queues a request unless the book is already downloading; the mode decides its place in the queue
   */
  protected final synchronized void requestBookRange(BookTarget bookId, StorageMode bookOptions, Integer rangeStart, Integer rangeEnd, int downloadMode) {
    // STOP for the current book goes through cancelCurrent. That stops the session, puts the
    // request back at the front, and starts it again.
    if (downloadMode == DownloadMode.STOP && isDownloading(bookId)) {
      cancelCurrent();
      return;
    }
    if (isDownloading(bookId)) {
      Log.i(logTag, "Book is already being downloaded: " + bookId);
      return;
    }
    DownloadRequest2 request = new DownloadRequest2(bookId, bookOptions, rangeStart, rangeEnd);
    // When idle, every mode simply queues the request and starts it at once.
    if (currentTask == null) {
      requestQueue.add(request);
      onBookQueued(bookId);
      startNext();
      return;
    }
    // PRIORITY replaces any earlier queued entry for the book with one at the front, and the
    // current download keeps running.
    if (downloadMode == DownloadMode.PRIORITY) {
      removeQueued(bookId);
      requestQueue.addFirst(request);
      onBookQueued(bookId);
      return;
    }
    // STOP interrupts the current download. Its request goes to the front, then the new request
    // goes in front of it. The queue order becomes new book, interrupted book, then the rest.
    if (downloadMode == DownloadMode.STOP) {
      removeQueued(bookId);
      activeAssets.clear();
      pendingQueue.clear();
      currentTask.stop();
      requestQueue.addFirst(currentTask.filter);
      onBookQueued(currentTask.filter.bookId);
      requestQueue.addFirst(request);
      onBookQueued(bookId);
      startNext();
      return;
    }
    // NORMAL, or any other value, appends without removing an earlier queued entry for the same
    // book.
    requestQueue.add(request);
    onBookQueued(bookId);
  }

  public final synchronized void saveProgress(BookTarget bookId, TextSetting textSettings) {
    // The size is stored under the book's asin and sample flag.
    progressStore.setLastOpenedTextSize(bookId.asin, bookId.sample, textSettings);
  }

  abstract void onBookFailed(BookTarget bookId, Exception err);

  abstract void onBookCancelled(BookTarget bookId, boolean bookWasBeingDownloaded);

  /**
   * Pause downloads
   */
  public final synchronized void stopDownloads() {
    if (stopped) return;
    Log.i(logTag, "Downloads are stopped.");
    stopped = true;
    // cancelCurrent puts the interrupted request at the front of the queue. Its startNext then
    // sees stopped and clears currentTask, so resumeDownloads restarts that book first.
    cancelCurrent();
  }

  abstract void onBookQueued(BookTarget bookId);

  /**
   * Resume downloads
   */
  public final synchronized void resumeDownloads() {
    if (!stopped) return;
    Log.i(logTag, "Downloads will be resumed.");
    stopped = false;
    startNext();
  }

  abstract void onBookFinished(BookTarget bookId);

  /**
   * Cancel and put this request back in queue
   */
  public final synchronized void cancelCurrent() {
    if (currentTask == null) return;
    // The session is stopped before requeueing so that isDownloading returns false.
    // requestBookRange then takes the PRIORITY branch, since currentTask is still set, instead of
    // returning early.
    currentTask.stop();
    activeAssets.clear();
    pendingQueue.clear();
    requestBookRange(currentTask.filter.bookId, currentTask.filter.options, currentTask.filter.rangeStart, currentTask.filter.rangeEnd, DownloadMode.PRIORITY);
    startNext();
  }

  public synchronized void reset() {
    // stopped is left true, so nothing new starts until resumeDownloads is called.
    stopped = true;
    currentTask = null;
    requestQueue.clear();
    pendingQueue.clear();
    activeAssets.clear();
  }

  public final synchronized boolean isBusy() {
    return currentTask != null;
  }

  /**
   * Pairs an asset with the listeners of the session it belongs to, so a later start reports to
   * the right session.
   */
  final class PendingDownload {
    ManifestItem asset;
    CompletionListener listener;
    DownloadCallbacks callback;

    public PendingDownload(ManifestItem asset, CompletionListener listener, DownloadCallbacks callback) {
      this.asset = asset;
      this.listener = listener;
      this.callback = callback;
    }
  }

  /**
   * Modes interpreted by requestBookRange. Any other value behaves like NORMAL.
   */
  public static final class DownloadMode {
    public static final int NORMAL = 1;
    public static final int PRIORITY = 2;
    public static final int STOP = 3;
    protected DownloadMode() { }
  }

  /**
   * The outcome of loading a book map after all retries.
   */
  interface BookLoadListener {
    void onLoaded(BookContent bookContent);
    void onLoadFailed(Exception err);
  }

  /**
   * The outcome for all assets of one session.
   */
  interface CompletionListener {
    void onComplete();
    void onError(Exception err);
  }

  /**
   * The per-request outcome that startNext uses to move on.
   */
  interface DownloadCallbacks {
    void onDone();
    void onFailed(Exception err);
    void onCancelled();
  }
}
