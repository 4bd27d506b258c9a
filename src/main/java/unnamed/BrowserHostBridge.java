/*
 * Exposes methods to JavaScript running in a WebView through @JavascriptInterface, so page scripts
 * can call into the app. Most of these entry points only write a log line tagged BrowserHost, with
 * book-ID arguments first passed through AsinMapper.getAsin. openBook is the one that acts: it
 * posts work through AppUtils.post, parses its JSON argument with parseBookInfo into a BookInfo,
 * and hands the result to the hosting MainActivity, the book data store and BookOpener. Every call
 * shares the activity given to the constructor, and that activity must be a MainActivity for
 * openBook's cast to succeed.
 */
package unnamed;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;
import com.amazon.klite.library.LibrarySyncService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BrowserHostBridge
{
    final Activity activity;
    
    public BrowserHostBridge(final Activity activity) {
        this.activity = activity;
    }
    
    private static void logCall(final String s) {
        Log.i("BrowserHost", "BrowserHost::" + s);
    }
    
    /**
     * Returns null instead of throwing when the string is not valid JSON, lacks "asin", or has a
     * "sample" value that cannot be read as a boolean, since JSONException covers those cases.
     * "title" and "authors" are optional and stay null when absent.
     */
    final BookInfo parseBookInfo(final String s) {
        try {
            final JSONObject jsonObject = new JSONObject(s);
            final String string = jsonObject.getString("asin");
            boolean sample = false;
            // When both keys exist, "type" decides and "sample" is ignored:
            // {"asin":"A","type":"EBSP","sample":false} yields true. This flag ends up as
            // BookInfo.isEbook.
            if (jsonObject.has("type")) {
                sample = StringUtils2.equals(jsonObject.getString("type"), "EBSP");
            }
            else if (jsonObject.has("sample")) {
                sample = jsonObject.getBoolean("sample");
            }
            String string2 = null;
            if (jsonObject.has("title")) {
                string2 = jsonObject.getString("title");
            }
            // "authors" may be either a JSON array or a single string
            List<String> list = null;
            if (jsonObject.has("authors")) {
                final Object value = jsonObject.get("authors");
                if (value instanceof JSONArray) {
                    list = new ArrayList<String>();
                    final JSONArray jsonArray = (JSONArray)value;
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        list.add(jsonArray.getString(i));
                    }
                }
                else if (value instanceof String) {
                    // A single string becomes a one-element list; a value of any other type, such
                    // as a number, leaves the list null.
                    list = (List<String>)new ArrayList<String>();
                    ((ArrayList<String>)list).add((String)value);
                }
            }
            return new BookInfo(string, sample, string2, list);
        }
        catch (JSONException ex) {
            return null;
        }
    }
    
    @JavascriptInterface
    public final void bookStatus(final String s) {
        // Like most of the bridge methods below, this only logs the call, with the argument mapped
        // by AsinMapper.getAsin before logging.
        logCall("bookStatus(" + AsinMapper.getAsin(s) + ")");
    }
    
    @JavascriptInterface
    public final void canDownloadBook(final String s) {
        logCall("canDownloadBook(" + AsinMapper.getAsin(s) + ")");
    }
    
    @JavascriptInterface
    public final void checkTODO(final String s) {
        logCall("checkTODO(" + s + ")");
    }
    
    @JavascriptInterface
    public final void closeAndGoto(final String s) {
        logCall("closeAndGoto(" + s + ")");
    }
    
    @JavascriptInterface
    public final void closeStore() {
        logCall("closeStore()");
    }
    
    @JavascriptInterface
    public final void dismissKeyboard() {
        logCall("dismissKeyboard()");
    }
    
    @JavascriptInterface
    public final void goToLauncher() {
        logCall("goToLauncher()");
    }
    
    @JavascriptInterface
    public final void onStoreFullyLoaded() {
        logCall("onStoreFullyLoaded()");
    }
    
    @JavascriptInterface
    public final void openBook(final String s) {
        // Posted so that the activity and fragment work below runs through AppUtils.post instead
        // of on the JavaScript bridge thread.
        AppUtils.post(new Runnable() {
            @Override
            public final void run() {
                // Parsing happens inside the posted task, so a bad argument is only reported in
                // the log and the JavaScript caller gets no error back.
                final BookInfo bookInfo = parseBookInfo(s);
                if (bookInfo == null) {
                    Log.e("BrowserHost", "Invalid browser host book ASIN: " + s);
                    return;
                }
                Log.i("BrowserHost", "BrowserHost::openBook(" + AsinMapper.getAsin(bookInfo.asin) + ")");
                final MainActivity mainActivity = (MainActivity)activity;
                final String asin = bookInfo.asin;
                final boolean isEbook = bookInfo.isEbook;
                final String title = bookInfo.title;
                final List<String> authors = bookInfo.authors;
                // Nothing happens once the activity is finishing. Otherwise the order is: close
                // the store if it is open, update the book in the data store, open it, then record
                // the metric, start library sync and notify the activity.
                if (!mainActivity.isFinishing()) {
                    if (mainActivity.storeOpen) {
                        mainActivity.closeStore(Integer.valueOf(R.anim.slide_down));
                    }
                    final BookDataStore bookDataStore = BookDataStore.getInstance(mainActivity);
                    // The book is updated in the data store before BookOpener receives that same
                    // store instance.
                    bookDataStore.updateBook(asin, isEbook, false);
                    BookOpener.open(mainActivity, bookDataStore, MapAccountHelper.newAuthClient(mainActivity).getAccountId(), asin, isEbook, title, null, authors, null, null);
                    Metrics.logAccumulatedEvent(Metrics.Screen.HOME, Metrics.EventName.BOOK_OPEN_COUNT, 1.0, mainActivity);
                    LibrarySyncService.start(mainActivity.getApplicationContext());
                    mainActivity.onBookOpened(asin, isEbook);
                }
            }
        });
    }
    
    @JavascriptInterface
    public final void openInExternalBrowser(final String s) {
        logCall("openInExternalBrowser(" + s + ")");
    }
    
    @JavascriptInterface
    public final void pageReady() {
        logCall("pageReady()");
    }
    
    @JavascriptInterface
    public final void reportMetrics(final String s) {
        logCall("reportMetrics(" + s + ")");
    }
    
    @JavascriptInterface
    public final void toggleForward(final String s) {
        logCall("toggleForward(" + s + ")");
    }
    
    @JavascriptInterface
    public final void toggleMenu(final String s) {
        logCall("toggleMenu(" + s + ")");
    }
    
    /**
     * Holder for the parsed fields; title may be null and authors may be null or hold one or more
     * names.
     */
    final class BookInfo
    {
        String asin;
        boolean isEbook;
        String title;
        List<String> authors;
        
        public BookInfo(final String asin, final boolean isEbook, final String title, final List<String> authors) {
            this.asin = asin;
            this.isEbook = isEbook;
            this.title = title;
            this.authors = authors;
        }
    }
}
