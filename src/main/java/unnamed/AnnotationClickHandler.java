/*
 * Runs once a book's map has loaded: after the to-do fetch completes it either announces the book
 * right away or first pulls the book's sidecar from the server and merges its bookmarks into the
 * local store. Every step is asynchronous, so the manager's released flag is rechecked in each
 * callback and work stops once it is set. Both success paths end with the same local broadcast
 * carrying the book id and the content's acr; failures are only logged.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.amazon.klite.R;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AnnotationClickHandler implements BookMapLoader.LoadCallback {
    final BookState book;
    final AnnotationsManager manager;
    /**
     * When true, the sidecar is fetched for an online book even if it is not archived.
     */
    final boolean forceSidecar;

    public AnnotationClickHandler(final AnnotationsManager annotationsManager, final BookState libraryBook, final boolean forceSidecar) {
        this.manager = annotationsManager;
        this.book = libraryBook;
        this.forceSidecar = forceSidecar;
    }

    @Override
    public final void onLoaded(final BookContent bookContent, final int n) {
        // A released manager has already deleted its bookmark store, so nothing past this point
        // may run.
        if (this.manager.released) {
            return;
        }
        // The sidecar logic lives entirely in this callback, so it runs only after the to-do fetch
        // completes.
        TodoManager.fetchTodos(this.manager.context, "Customer", new TodoManager.Callback() {
            @Override
            public final void onComplete() {
                if (manager.released) {
                    return;
                }
                // Re-reads the book so the archived flag reflects the current library state rather
                // than the snapshot passed in.
                final BookState byBookId = manager.bookRepository.getBook(book.bookId.asin, book.bookId.sample);
                // Example: offline gives a broadcast with no fetch; online, not archived and
                // forceSidecar false also broadcasts; online with archived true or forceSidecar
                // true falls through to the request.
                if (!NetworkUtils.isOnline(manager.context) || (!byBookId.archived && !forceSidecar)) {
                    final Intent intent = new Intent("AnnotationsManagerDownloadBroadcast");
                    intent.putExtra("BookId", book.bookId);
                    intent.putExtra("acr", bookContent.acr);
                    manager.broadcastManager.sendBroadcast(intent);
                    return;
                }
                if (!manager.released) {
                    // Query: key is the asin, type is EBSP for a sample and EBOK otherwise, guid
                    // is the content's acr, all appended to the sidecar_url string resource.
                    final String string = Uri.parse(manager.context.getString(R.string.sidecar_url)).buildUpon().appendQueryParameter("key", byBookId.bookId.asin).appendQueryParameter("type", byBookId.bookId.sample ? "EBSP" : "EBOK").appendQueryParameter("guid", bookContent.acr).build().toString();
                    final AuthenticatedGetRequest authenticatedGetRequest = new AuthenticatedGetRequest("Retrieve Sidecar", string, null, manager.context);
                    authenticatedGetRequest.setReadTimeout(TimeUnit.SECONDS);
                    authenticatedGetRequest.addListener(new HttpRequest.ResponseListener() {
                        @Override
                        public final void onRequestComplete(final RequestResult requestResult) {
                            if (manager.released) {
                                return;
                            }
                            String s;
                            Exception exception;
                            if (requestResult.success) {
                                final String s2 = new String(requestResult.response.body, StandardCharsets.UTF_8);
                                // Preset as the log message used if parsing below throws.
                                s = "Unable to write to sidecar file";
                                try {
                                    final JSONObject jsonObject = new JSONObject(s2);
                                    // A missing payload, type, key or records field throws
                                    // JSONException and ends in the log line, with no broadcast.
                                    final JSONObject jsonObject2 = jsonObject.getJSONObject("payload");
                                    final String string = jsonObject2.getString("type");
                                    final String string2 = jsonObject2.getString("key");
                                    final JSONArray jsonArray = jsonObject2.getJSONArray("records");
                                    // The sample flag and asin come from the response payload, not
                                    // from the request; only the exact string EBSP counts as a
                                    // sample.
                                    final boolean equals = string.equals("EBSP");
                                    // Snapshot of locally modified bookmarks, taken before the
                                    // server's bookmarks are written.
                                    final List<Bookmark> modifiedBookmarks = manager.annotationStore.getModifiedBookmarks(string2, equals);
                                    final ArrayList<Bookmark> list = new ArrayList<Bookmark>();
                                    int n = 0;
                                    // Only records that parse to KindleBookmark are kept; unknown
                                    // types come back null and are skipped, and a bad date throws
                                    // ParseException and abandons the whole response.
                                    while (n < jsonArray.length()) {
                                        final Annotation fromJson = Annotation.fromJson(jsonArray.getJSONObject(n));
                                        if (fromJson != null) {
                                            if (fromJson instanceof KindleBookmark) {
                                                final KindleBookmark kindleBookmark = (KindleBookmark)fromJson;
                                                list.add(new Bookmark(string2, equals, ChangeType.CREATE, kindleBookmark.startPosition, null, kindleBookmark.getLastModificationTime(), kindleBookmark.getDate()));
                                            }
                                        }
                                        ++n;
                                    }
                                    for (final Bookmark annotationRecord : list) {
                                        // Every server bookmark is written, whether or not it
                                        // already exists locally.
                                        manager.annotationStore.createBookmark(string2, equals, annotationRecord.position, annotationRecord.timestamp, annotationRecord.lastModified);
                                    }
                                    // local bookmarks that the server no longer has are dropped
                                    modifiedBookmarks.removeAll(list);
                                    if (!CollectionUtils.isEmpty(modifiedBookmarks)) {
                                        for (final Bookmark annotationRecord2 : modifiedBookmarks) {
                                            manager.annotationStore.removeBookmark(string2, equals, annotationRecord2.position);
                                        }
                                    }
                                    // Cleared only after the merge completes, so a failed request
                                    // or parse leaves the flag unchanged.
                                    LibraryDatabase.getInstance(manager.context).setUpdateAnnotations(byBookId.bookId.asin, byBookId.bookId.sample, false);
                                    final Intent intent = new Intent("AnnotationsManagerDownloadBroadcast");
                                    intent.putExtra("BookId", byBookId.bookId);
                                    intent.putExtra("acr", bookContent.acr);
                                    manager.broadcastManager.sendBroadcast(intent);
                                    return;
                                }
                                catch (JSONException | ParseException ex) {
                                    exception = ex;
                                }
                            }
                            else {
                                s = "Annotations request failed";
                                exception = requestResult.exception;
                            }
                            // Failure ends here with no broadcast, so listeners hear nothing for
                            // this book.
                            Log.e("AnnotationsManager", s, exception);
                        }
                    });
                    // Queues the request; the listener above handles the result on completion.
                    NetworkManager.getInstance().execute(authenticatedGetRequest);
                }
            }
        });
    }
}
