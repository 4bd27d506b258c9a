/*
 * Background job that pulls library metadata changes from a sync endpoint and stores them. Static
 * entry points enqueue work under one job id, adding the ForceRefresh, ItemCount or HasMore
 * extras. onHandleWork checks the shared state, the network and the account, then performSync
 * revokes removed books, applies a throttle, sends an authenticated GET carrying the saved sync
 * token, parses the reply, refilters the library and saves the new token. serviceState is a static
 * switch shared by all calls: work proceeds only after markRunning, and startSyncWithCallback sets
 * it to pending so the next check ends the service and fires the callback. A local broadcast
 * reports whether any books changed.
 */
package com.amazon.klite.library;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.amazon.klite.R;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import unnamed.AssetDownloader;
import unnamed.AsinMapper;
import unnamed.AuthenticatedGetRequest;
import unnamed.BookOwnershipHelper;
import unnamed.BookTarget;
import unnamed.CollectionUtils;
import unnamed.HeaderBuilder;
import unnamed.HttpRequest;
import unnamed.HttpResponse;
import unnamed.BookState;
import unnamed.LibraryDatabase;
import unnamed.LibraryFilter;
import unnamed.MapAccountHelper;
import unnamed.Metrics;
import unnamed.NetworkManager;
import unnamed.NetworkUtils;
import unnamed.Preferences;
import unnamed.RequestResult;
import unnamed.SyncMetadataParser;
import unnamed.SyncResult;
import unnamed.TodoManager;

public class LibrarySyncService extends JobIntentService {

  /**
   * Throttle window of 60000 ms between ordinary syncs.
   */
  private static final long syncIntervalMillis = TimeUnit.MINUTES.toMillis(1);

  /**
   * Polled by the library filter and the response parser so that long work can be abandoned
   * part-way.
   */
  public interface StopCondition {

    boolean isStopRequested();
  }

  public interface SyncCallback {

    void onTerminated();
  }

  /**
   * Sets ForceRefresh, which bypasses the throttle. The item count and the more-data flag are not
   * sent.
   */
  public static void forceRefresh(Context context) {
    enqueueSync(context, null, null, true);
  }

  /**
   * The job queued here sees PENDING_TERMINATION in its first shouldStop call. That call moves the
   * state to TERMINATED and invokes cb. A later call replaces any earlier callback.
   */
  public static void startSyncWithCallback(Context context, SyncCallback cb) {
    terminationCallback = cb;
    serviceState = SyncState.PENDING_TERMINATION;
    start(context);
  }

  static enum SyncState {RUNNING, PENDING_TERMINATION, TERMINATED}

  /**
   * When forceRefresh is set, the other arguments are ignored. Otherwise only non-null values
   * become extras. JobIntentService expects the same job id for every enqueue of one service
   * class.
   */
  private static synchronized void enqueueSync(Context context, Integer itemCount, Boolean moreDataAvailable, boolean forceRefresh) {
    Intent intent = new Intent(context, LibrarySyncService.class);
    if (forceRefresh) {
      intent.putExtra("ForceRefresh", true);
    } else {
      if (itemCount != null) {
        intent.putExtra("ItemCount", itemCount);
      }
      if (moreDataAvailable != null) {
        intent.putExtra("HasMore", moreDataAvailable);
      }
    }
    enqueueWork(context, LibrarySyncService.class, 1000, intent);
  }

  public static void broadcastUpdate(Context context, boolean someBooksUpdated) {
    final Intent intent = new Intent("LibrarySyncServiceBroadcast");
    intent.putExtra("SomeBooksUpdated", someBooksUpdated);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  public static synchronized void start(Context context) {
    enqueueSync(context, null, null, false);
  }

  /**
   * Starts as TERMINATED, so queued work returns at once until markRunning is called.
   */
  private static SyncState serviceState = SyncState.TERMINATED;

  /**
   * True in both non-running states. Unlike shouldStop, it changes no state and never fires the
   * callback.
   */
  private static StopCondition stopCondition = new StopCondition() {

    @Override
    public final boolean isStopRequested() {
      if (serviceState == SyncState.PENDING_TERMINATION ||
        serviceState == SyncState.TERMINATED) {
        return true;
      }
      return false;
    }
  };

  private static SyncCallback terminationCallback;

  @Override
  protected final void onHandleWork(Intent intent) {
    final Context context = this;
    Log.i("LibrarySyncService", "SyncMetadata requested, service state = " + serviceState);
    // Checked before the network, so a pending termination is completed even when offline. This
    // path returns without broadcasting.
    if (shouldStop()) {
      return;
    }
    if (!NetworkUtils.isOnline(context)) {
      broadcastUpdate(context, false);
      Log.w("LibrarySyncService", "SyncMetadata request canceled due to no network availability");
      return;
    }
    // Anonymous users get only a local library filter pass and no server request.
    if (MapAccountHelper.isAnonymousUser(this)) {
      LibraryFilter.filterLibrary(context, false, stopCondition);
      broadcastUpdate(context, false);
      return;
    }
    TodoManager.fetchTodos(this, "Customer", null);

    performSync(intent);
  }

  private void performSync(Intent intent) {

    // Removed books are handled on every run, before the throttle check. A book is deleted from
    // the database only after its ownership is revoked successfully. An exception anywhere in the
    // loop ends the processing of the remaining books.
    List<BookState> booksToBeRemoved = LibraryDatabase.getInstance(this)
        .getBooksByRemoveState(LibraryDatabase.RemoveBookFilter.REMOVED);
    if (!CollectionUtils.isEmpty(booksToBeRemoved)) {
      try {
        LibraryDatabase libraryDatabase = LibraryDatabase.getInstance(this);
        for (BookState libraryBook : booksToBeRemoved) {
          Log.i("LibrarySyncService", "Revoking ownership: " + AsinMapper.getAsin(libraryBook.bookId.asin));
          //revoke ownership
          Boolean rval = BookOwnershipHelper
              .updateOwnership(LibrarySyncService.this, libraryBook, BookOwnershipHelper.OwnershipAction.REVOKE);
          if (rval) {
            libraryDatabase.deleteBook(libraryBook.bookId.asin, true);
            try {
              // Blocks until the content deletion completes. A failure is only logged, and by then
              // the database row is already gone.
              rval = AssetDownloader.getInstance(this)
                  .deleteContent(new BookTarget(libraryBook.bookId.asin, libraryBook.bookId.sample))
                  .get();
              if (!rval) {
                Log.w("LibrarySyncService", "Could not delete cached content for "
                    + AsinMapper.getAsin(libraryBook.bookId.asin)
                    + " now. It wil get recycled later.");
              }
            } catch (InterruptedException | ExecutionException e) {
              Log.e("LibrarySyncService", "Error while deleting book content for " + AsinMapper
                  .getAsin(libraryBook.bookId.asin), e);
            }
          }
        }
      } catch (Exception e) {
        Log.e("LibrarySyncService", "Revoking ownership of books failed", e);
      }
    }

    boolean someBooksUpdated = false;

    boolean forceRefresh = intent.getBooleanExtra("ForceRefresh", false);
    boolean moreDataAvailable = intent.getBooleanExtra("HasMore", false);

    final Context context = this;
    final long lastSyncTime = Preferences.getInstance(context).getLong("last_sync_time", 0L);
    final long currentTime = new Date().getTime();
    // For example, a last sync 30000 ms ago is under 60000, so the request is skipped unless
    // HasMore or ForceRefresh is set.
    if ((currentTime - lastSyncTime < syncIntervalMillis) && !moreDataAvailable && !forceRefresh) {
      Log.i("LibrarySyncService", "SyncMetadata service request was skipped");
      broadcastUpdate(context, false);
      return;
    }

    final Integer itemCount;
    // Only partial syncs carry ItemCount (30 from requestPartialSync). Null marks a full sync and
    // omits the item_count parameter.
    if (intent.hasExtra("ItemCount")) {
      itemCount = intent.getIntExtra("ItemCount", 0);
    } else {
      itemCount = null;
    }

    SyncResult syncResult = null;

    final String lastSyncTimeSimple = Preferences.getInstance(context).getString("last_sync_time_token", null);
    final StopCondition stopCondition = LibrarySyncService.stopCondition;

    Uri.Builder uriBuilder = Uri.parse(getString(R.string.sync_metadata_url)).buildUpon();
    // With no saved token, as on a first sync or after clearSyncState, the request omits
    // last_sync_time.
    if (lastSyncTimeSimple != null) {
      uriBuilder.appendQueryParameter("last_sync_time", lastSyncTimeSimple);
    }
    if (itemCount != null) {
      uriBuilder.appendQueryParameter("item_count", String.valueOf(itemCount));
    }
    final String url = uriBuilder.build().toString();
    HeaderBuilder headerBuilder = new HeaderBuilder()
        .addHeader("X-ADP-APP-SW", "0.1")
        .addHeader("X-ADP-Reason", "Customer");
    final HttpRequest request =
        new AuthenticatedGetRequest("SyncMetadata", url, headerBuilder, this);
    request.setReadTimeout(TimeUnit.SECONDS);

    final RequestResult requestResult = NetworkManager.runSync(request);

    if (!requestResult.success) {
      Log.e("SyncMetadataHelper", "SyncMetadata failed", requestResult.exception);
    } else {
      final HttpResponse response = requestResult.response;

      // The request's elapsed time goes to a separate metric for unmetered and metered networks.
      if (NetworkUtils.getNetworkType(context).isUnmetered()) {
        Metrics.logEventValue(Metrics.Screen.LIBRARY, Metrics.EventName.WIFI_SYNC_METADATA, response.elapsedMillis, context);
      } else {
        Metrics.logEventValue(Metrics.Screen.LIBRARY, Metrics.EventName.MOBILE_SYNC_METADATA, response.elapsedMillis, context);
      }

      // The body is decoded as UTF-8 and parsed only when no stop is pending. The result is
      // dropped if a stop arrives during parsing, so no token gets saved.
      if (!stopCondition.isStopRequested()) {
        final long startTimeNs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());

        syncResult = SyncMetadataParser
            .parseSyncResponse(context, new String(response.body, StandardCharsets.UTF_8), stopCondition);

        final long endTimeNs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
        Log.i("SyncMetadataHelper", String.format("SyncMetadata response stored: %d ms", endTimeNs - startTimeNs));
        if (stopCondition.isStopRequested()) {
          syncResult = null;
        } else if (syncResult == null) {
          Log.i("SyncMetadataHelper", "SyncMetadata service returned with status: NO UPDATE");
        }
      }
    }
    // Reached on a failed request, a response with no update, or a stop. Here someBooksUpdated is
    // still false.
    if (syncResult == null) {
      broadcastUpdate(context, someBooksUpdated);
      return;
    }

    // The second argument is true only for a full sync, meaning no ItemCount was sent.
    LibraryFilter.filterLibrary(context, itemCount == null, stopCondition);

    // Stop process if needed
    if (shouldStop()) {
      return;
    }

    // Saves the time taken before the request was sent, not when it finished. Both values stay
    // unsaved if the run was stopped just above.
    Preferences.getInstance(context).setLong("last_sync_time", currentTime);
    Preferences.getInstance(context).setString("last_sync_time_token", syncResult.syncToken);
    if (syncResult.hasMore) {
      // A follow-up job carries HasMore, so it passes the throttle even within the 60-second
      // window.
      enqueueSync(context, null, true, false);
    }

    someBooksUpdated = syncResult.booksAdded || syncResult.booksUpdated;

    broadcastUpdate(context, someBooksUpdated);
  }

  public static void requestPartialSync(Context context) {
    enqueueSync(context, 30, null, false);
  }

  public static void markRunning() {
    serviceState = SyncState.RUNNING;
  }

  public static void clearSyncState(Context context) {
    // Removing both keys makes the next sync skip the throttle and request without a token.
    Preferences.getInstance(context).remove(new String[]{"last_sync_time", "last_sync_time_token"});
  }

  /**
   * Besides answering, this moves PENDING_TERMINATION to TERMINATED and calls the callback, so the
   * callback fires on only one call. Any other state, such as null, throws.
   */
  private static boolean shouldStop() {
    if (serviceState == SyncState.RUNNING) {
      return false;
    } else if (serviceState == SyncState.TERMINATED) {
      return true;
    } else {
      if (serviceState != SyncState.PENDING_TERMINATION) {
        throw new RuntimeException("Unexpected service state");
      }
      Log.i("LibrarySyncService", "Terminating SyncMetadata service");
      serviceState = SyncState.TERMINATED;
      if (terminationCallback != null) {
        terminationCallback.onTerminated();
      }
      return true;
    }
  }
}
