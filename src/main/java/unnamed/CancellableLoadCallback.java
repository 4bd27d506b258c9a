/*
 * Once a book map finishes loading, this callback fetches to-do items. Then, if the stored book is
 * marked favorite, it asks the annotations service for the most recent read position and passes
 * the parsed result to the caller's callback. Control crosses three asynchronous hops: the load
 * callback, the to-do completion and the HTTP response listener. The shared SyncCancellation flag
 * is checked at the load, after the to-do fetch and again before delivery, so a cancellation at
 * any of those points suppresses the result.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.amazon.klite.R;

import java.nio.charset.StandardCharsets;

public final class CancellableLoadCallback implements BookMapLoader.LoadCallback {

    final SyncCancellation cancellation;
    final Context context;
    final LibraryDatabase database;
    final BookTarget target;
    final WhisperSyncHelper.Callback callback;

    public CancellableLoadCallback(
        final SyncCancellation cancellation,
        final Context context,
        final LibraryDatabase database,
        final BookTarget target,
        final WhisperSyncHelper.Callback callback) {
        this.cancellation = cancellation;
        this.context = context;
        this.database = database;
        this.target = target;
        this.callback = callback;
    }

    @Override
    public final void onLoaded(final BookContent content, final int ticket) {
        // A cancellation before the map arrives ends the chain before any network work starts.
        if (cancellation.cancelled) {
            return;
        }

        // The position request is built only inside the to-do completion, so it always runs after
        // that round trip; the loaded content is captured here and read later inside the nested
        // callbacks.
        TodoManager.fetchTodos(
            context,
            "Customer",
            new TodoManager.Callback() {
                @Override
                public final void onComplete() {
                    if (cancellation.cancelled) {
                        return;
                    }

                    // The stored book is looked up by asin and sample flag; a missing book, or one
                    // not marked favorite, ends the chain silently with no callback.
                    final BookState book =
                        database.getBook(target.asin, target.sample);

                    if (book != null) {
                        if (book.favorite) {
                            final Context ctx = context;
                            final String key = target.asin;
                            final String name = content.guid;
                            // This wrapper lets a cancellation that arrives while the HTTP request
                            // is in flight still suppress the result. The outer field is reached
                            // through CancellableLoadCallback.this because this local variable
                            // shadows it.
                            final WhisperSyncHelper.Callback callback =
                                new WhisperSyncHelper.Callback() {
                                    @Override
                                    public final void onResult(final ReadingPosition position) {
                                        if (cancellation.cancelled) {
                                            return;
                                        }
                                        CancellableLoadCallback.this.callback.onResult(position);
                                    }
                                };

                            // When the device is offline, the code logs and returns without
                            // calling back, so the caller gets no result at all rather than null.
                            if (!NetworkUtils.isOnline(ctx)) {
                                Log.e("WhisperSyncHelper", "Could not upload MRPP - device offline.");
                                return;
                            }

                            final String service = ctx.getString(R.string.annotations_url);
                            // The query parameters added to the configured annotations URL are the
                            // book's asin, a fixed EBOK type, a most-recent-read filter and the
                            // loaded content's guid.
                            final String url = Uri.parse(service)
                                .buildUpon()
                                .appendQueryParameter("key", key)
                                .appendQueryParameter("type", "EBOK")
                                .appendQueryParameter("filter", "kindle.most_recent_read")
                                .appendQueryParameter("guid", name)
                                .build()
                                .toString();
                            final HeaderBuilder builder = new HeaderBuilder()
                                .addHeader("Accept-Language", "en-US")
                                .addHeader("X-ADP-AttemptCount", "1");

                            final HttpRequest request =
                                new AuthenticatedGetRequest("WhisperSync Download", url, builder, ctx);

                            request
                                .execute(new HttpRequest.ResponseListener() {
                                    @Override
                                    public final void onRequestComplete(final RequestResult result) {
                                        // A failed request is only logged, and the callback is not
                                        // invoked on this path.
                                        if (!result.success) {
                                            Log.e("WhisperSyncHelper", "Error getting WhisperSync request", result.exception);
                                            return;
                                        }

                                        // The body is decoded as UTF-8 XML. parseMostRecentRead
                                        // returns null on a parse failure, and that null is passed
                                        // straight to the callback.
                                        final String xml =
                                            new String(result.response.body, StandardCharsets.UTF_8);
                                        callback.onResult(WhisperSyncHelper.parseMostRecentRead(xml));
                                    }
                                })
                                .deliverOnMainThread = true;
                            NetworkManager.getInstance().execute(request);
                        }
                    }
                }
            });
    }
}
