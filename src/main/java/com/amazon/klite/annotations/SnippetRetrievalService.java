/*
 * Fetches text snippets for a book's bookmarks that have no text yet. startRetrieval queues a job
 * carrying the BookTarget as a parcelable extra. onHandleWork reads the book's modified bookmarks,
 * collects the positions of those with empty text and posts them as JSON. It then stores each
 * returned snippet by position and sends the local "SnippetsDownloadBroadcast" with the same book
 * id. The nested classes are the Gson-mapped request and response bodies.
 */
package com.amazon.klite.annotations;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.AuthenticatedPostRequest;
import unnamed.Bookmark;
import unnamed.BookmarkDatabase;
import unnamed.BookTarget;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.NetworkManager;
import unnamed.RegionConfig;
import unnamed.RequestResult;
import unnamed.StringUtils2;
import com.google.gson.annotations.SerializedName;

/**
 * Provides ability to retrieve and deliver text snippets for a book
 */
public class SnippetRetrievalService extends JobIntentService {
    /**
     * Assigned at the start of every onHandleWork run.
     */
    private BookmarkDatabase snippetStore;

    public static void startRetrieval(Context context, BookTarget bookId) {
        Intent intent = new Intent(context, SnippetRetrievalService.class);
        intent.putExtra("bookId", bookId);
        // The BookTarget travels as a parcelable extra under "bookId", which onHandleWork reads
        // back; all work uses job id 1006.
        enqueueWork(context, SnippetRetrievalService.class, 1006, intent);
    }

    @Override
    protected final void onHandleWork(Intent intent) {
        snippetStore = BookmarkDatabase.getInstance(this);

        BookTarget bookId = intent.getParcelableExtra("bookId");
        try {
            // fromDevice runs first and its return value is discarded; the URL then comes from the
            // static getter on the next line.
            RegionConfig.fromDevice(this);
            String textSnippetUrl = RegionConfig.getBookmarkSnippetsUrl();
            List<Bookmark> snippetlessBookmarks = snippetStore.getModifiedBookmarks(bookId.asin, bookId.sample);

            List<Integer> positions = new ArrayList<>();
            for (Bookmark bookmark : snippetlessBookmarks) {
                // Only bookmarks without text send their position; if none lack it, no request is
                // made.
                if (StringUtils2.isEmpty(bookmark.text)) {
                    positions.add(bookmark.position);
                }
            }
            if (!positions.isEmpty()) {
                SnippetsRequest snippetRetrieveBody = new SnippetsRequest(bookId.asin, bookId.sample, positions);
                // For example, two textless bookmarks at positions 120 and 455 produce
                // {"asin":…,"sample":false,"positions":[120,455]}. The JSON is encoded as UTF-8
                // and posted with no extra headers.
                byte[] postData = AppUtils.toJson(snippetRetrieveBody).getBytes(StandardCharsets.UTF_8);
                RequestResult result = NetworkManager.runSync(new AuthenticatedPostRequest("Retrieve snippets", textSnippetUrl, postData, null, this));
                if (result.success) {
                    // Gson maps the response's "textSnippets" array onto
                    // SnippetsResponse.snippets.
                    SnippetsResponse textSnippets = result.response.parseAs(SnippetsResponse.class);
                    for (TextSnippet textSnippet : textSnippets.snippets) {
                        // Each snippet is written to the bookmark at the matching position for
                        // this asin and sample flag.
                        snippetStore.setTextSnippet(bookId.asin, bookId.sample, textSnippet.position, textSnippet.text);
                    }
                    // The broadcast goes out only after a successful response has been stored; a
                    // failed request is only logged.
                    Intent successIntent = new Intent("SnippetsDownloadBroadcast");
                    successIntent.putExtra("bookId", bookId);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(successIntent);
                    Log.i("SnippetRetrievalService", "Success getting snippets: " + textSnippets);
                } else {
                    Log.e("SnippetRetrievalService", "Could not get snippets", result.exception);
                }
            }
        } catch (IOException e) {
            Log.e("SnippetRetrievalService", "Unable to get text snippets for: " + bookId);
        }
    }

    // JSON Data types

    static class SnippetsResponse {
        @SerializedName("textSnippets")
        List<TextSnippet> snippets;

        /**
         * Gson constructs these through reflection, so the private no-argument constructor is
         * enough.
         */
        private SnippetsResponse() {}
    }


    /**
     * Serialized by AppUtils.toJson as the snippet request body.
     */
    static final class SnippetsRequest {
        @SerializedName("asin")
        private String asin;

        @SerializedName("sample")
        private boolean sample;

        @SerializedName("positions")
        private List<Integer> positions;

        public SnippetsRequest(String asin, boolean sample, List<Integer> positions) {
            this.asin = asin;
            this.sample = sample;
            this.positions = positions;
        }
    }

    /**
     * One returned snippet: the bookmark position it belongs to and its text.
     */
    static final class TextSnippet {
        @SerializedName("position")
        int position;

        @SerializedName("text")
        String text;

        private TextSnippet() {}
    }
}
