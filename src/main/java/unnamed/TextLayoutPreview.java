/*
 * Drives a WebView that cannot be touched and that renders a sample page of a downloaded book at
 * the current text setting. The constructor registers two JavaScript bridges, downloads the first
 * book it can from a queue of keys, and only then loads the renderer's index page. The page script
 * pulls the book map and its pieces through BookProviderBridge, and each answer goes back through
 * JavascriptCaller as a script posted to the WebView. When the script reports clientLoaded, the
 * page for the current setting is opened; applyTextSetting later jumps to new positions, and
 * pageFullyRendered notifies the listener once.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.ArrayDeque;
import java.util.Queue;
import com.google.gson.annotations.SerializedName;

public final class TextLayoutPreview {
    /**
     * Stays null until a download succeeds. getPagePosition and the piece and resource bridges
     * check for that.
     */
    TextLayoutBook book;
    Context context;
    DisplayMetrics displayMetrics;
    /**
     * Optional. It is told false when no book could be downloaded, and true once, on the first
     * fully rendered page.
     */
    PreviewLoadListener loadListener;
    private TextLayoutBookManager.LayoutLanguage bookProvider;
    private TextSetting setting;
    WebView webView;
    /**
     * Set inside the clientLoaded handler. applyTextSetting sends navigation only after this is
     * true.
     */
    boolean clientLoaded = false;
    /**
     * Stops loadListener from being told about rendering more than once.
     */
    boolean pageRendered = false;
    JavascriptCaller jsCaller = new JavascriptCaller();
    /**
     * When true, the constructor skips both in-book keys and tries only the welcome key.
     */
    private boolean useCachedBook = false;

    public interface PreviewLoadListener {
        void onLoaded(boolean z);
    }

    public TextLayoutPreview(Context context, WebView webView, String targetLanguage, DisplayMetrics displayMetrics, boolean useCachedBook) {
        this.context = context;
        this.webView = webView;
        this.displayMetrics = displayMetrics;
        this.bookProvider = TextLayoutBookManager.LayoutLanguage.fromCode(targetLanguage);
        this.useCachedBook = useCachedBook;
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDisplayZoomControls(false);
        this.webView.setLongClickable(false);
        // Consumes every touch, so the preview cannot be scrolled, tapped or zoomed by the user.
        this.webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // These two names are the globals the page script calls, so they must match the renderer's
        // script.
        this.webView.addJavascriptInterface(new BookProviderBridge(), "kindleLiteBookProvider");
        this.webView.addJavascriptInterface(new CallbackBridge(), "kindleLiteCallbackListener");
        // Keys are tried in this order: target-language in-book key, system-language in-book key,
        // then system-language welcome key. With useCachedBook true, only the welcome key is
        // queued.
        ArrayDeque bookKeys = new ArrayDeque();
        if (!this.useCachedBook) {
            bookKeys.add(this.bookProvider.getInBookKey());
            bookKeys.add(TextLayoutBookManager.LayoutLanguage.fromCode(AppUtils.getSystemLanguage()).getInBookKey());
        }
        bookKeys.add(TextLayoutBookManager.LayoutLanguage.fromCode(AppUtils.getSystemLanguage()).getWelcomeKey());
        loadPieces(bookKeys, false, new TextLayoutBookManager.TextLayoutBookCallback() {
            @Override
            public final void onFailure() {
                Log.e("TextLayoutPreviewCtrl", "Failed to load text layout preview. Unable to download book");
                if (TextLayoutPreview.this.loadListener != null) {
                    TextLayoutPreview.this.loadListener.onLoaded(false);
                }
            }

            @Override
            public final void onSuccess(TextLayoutBook textLayoutBook) {
                TextLayoutPreview.this.book = textLayoutBook;
                // The index page is loaded only after the book is stored, so bridge calls made by
                // the page find a book.
                TextLayoutPreview.this.webView.loadUrl(RendererFiles.getIndexUrl(TextLayoutPreview.this.context));
            }
        });
    }

    /**
     * Called from page script through the JavaScript interface. No method returns a value; each
     * answers later by call id through jsCaller.
     */
    final class BookProviderBridge implements BookDataSource {
        private BookProviderBridge() {
        }

        @Override
        @JavascriptInterface
        public final void getBookMap(int callId, int ignored) {
            BookRequestPayload bookRequestPayload = new BookRequestPayload();
            // Wraps the book's manifest with format version 1. Its JSON becomes the data argument
            // of the response.
            bookRequestPayload.bookmap = TextLayoutPreview.this.book.store;
            bookRequestPayload.version = 1;
            TextLayoutPreview.this.jsCaller.resolveCallback(callId, AppUtils.toJson(bookRequestPayload));
        }

        @Override
        @JavascriptInterface
        public final void getBookPiece(int callId, String pieceKey) {
            if (TextLayoutPreview.this.book != null) {
                // A key missing from fileKeys gives null, which String.format writes into the
                // response script as the literal null. While no book is loaded, no response is
                // sent.
                TextLayoutPreview.this.jsCaller.resolveCallback(callId, TextLayoutPreview.this.book.fileKeys.get(pieceKey));
            }
        }

        @Override
        @JavascriptInterface
        public final void getResourceData(int callId, String resourcePath, String ignored) {
            if (TextLayoutPreview.this.book != null) {
                TextLayoutPreview.this.jsCaller.resolveCallback(callId, TextLayoutPreview.this.book.fileNames.get(resourcePath));
            }
        }
    }

    final class BookRequestPayload {
        @SerializedName("bookmap")
        public Manifest bookmap;
        @SerializedName("version")
        public int version;

        private BookRequestPayload() {
        }
    }

    final class CallbackBridge {
        private CallbackBridge() {
        }

        @JavascriptInterface
        public final void clientLoaded() {
            // The state change and position lookup run inside a Runnable handed to AppUtils.post,
            // not directly in the bridge call.
            AppUtils.post(new Runnable() {
                @Override
                public final void run() {
                    TextLayoutPreview.this.clientLoaded = true;
                    final Integer pagePosition = TextLayoutPreview.this.getPagePosition();
                    // When there is no book, no piece at the setting's index or no valid range,
                    // openBook is not called.
                    if (pagePosition != null) {
                        // openBook gets null, the start position, the night-theme flag, the fixed
                        // flags false, false, true, then the screen width and height in dp. For
                        // example, 1080 px at density 2.625 gives 411.
                        final String script = String.format("openBook(%s, %s, %s, false, false, true, %s, %s)", AppUtils.toJson((Object) null), AppUtils.toJson(pagePosition), AppUtils.toJson(Boolean.valueOf(ThemeHelper.isNightTheme(TextLayoutPreview.this.context))), AppUtils.toJson(Integer.valueOf(Math.round(TextLayoutPreview.this.displayMetrics.widthPixels / TextLayoutPreview.this.displayMetrics.density))), AppUtils.toJson(Integer.valueOf(Math.round(TextLayoutPreview.this.displayMetrics.heightPixels / TextLayoutPreview.this.displayMetrics.density))));
                        TextLayoutPreview.this.webView.post(new Runnable() {
                            @Override
                            public final void run() {
                                TextLayoutPreview.this.webView.evaluateJavascript(script, null);
                            }
                        });
                    }
                }
            });
        }

        @JavascriptInterface
        public final void pageFullyRendered() {
            // Nothing is reported when no listener is set, and only the first rendered page is
            // reported.
            if (TextLayoutPreview.this.loadListener == null || TextLayoutPreview.this.pageRendered) {
                return;
            }
            AppUtils.post(new Runnable() {
                @Override
                public final void run() {
                    TextLayoutPreview.this.pageRendered = true;
                    TextLayoutPreview.this.loadListener.onLoaded(true);
                }
            });
        }
    }

    final class JavascriptCaller {
        private JavascriptCaller() {
        }

        /**
         * Calls the page's response function with the call id, "success", the data and null. The
         * data string is inserted unquoted, so it must already be JSON or a literal; for example
         * id 7 with {"a":1} sends (7, "success", {"a":1}, null).
         */
        final void resolveCallback(int i, String str) {
            final String script = String.format("%s(%s, %s, %s, %s)", "kindleLiteBookProviderResponse", Integer.valueOf(i), AppUtils.toJson((Object) "success"), str, AppUtils.toJson((Object) null));
            // WebView methods must run on its own thread, so evaluation is posted there instead of
            // running on the bridge thread.
            TextLayoutPreview.this.webView.post(new Runnable() {
                @Override
                public final void run() {
                    TextLayoutPreview.this.webView.evaluateJavascript(script, null);
                }
            });
        }
    }

    /**
     * Finds the current setting's index in TextSizeRegistry and reads the book map piece at that
     * same index; for example, the third registered setting reads piece 2. It returns the first
     * element of that piece's two-element position range. The setting must be a registry instance,
     * because indexOf compares by identity and throws otherwise. Null comes back, with a log line,
     * when the book, the piece or a valid range is missing.
     */
    final Integer getPagePosition() {
        if (this.book == null) {
            return null;
        }
        Piece piece = this.book.store.pieces.get(TextSizeRegistry.getInstance(this.context).indexOf(this.setting));
        if (piece != null) {
            int[] positionRange = piece.positionRange;
            if (positionRange.length == 2) {
                return Integer.valueOf(positionRange[0]);
            }
            Log.e("TextLayoutBook", String.format("Piece '%s' does not have a position range", piece.url));
            return null;
        }
        Log.e("TextLayoutBook", "No book map piece exists at index: " + TextSizeRegistry.getInstance(this.context).indexOf(this.setting));
        return null;
    }

    /**
     * The setting is always recorded, so a later clientLoaded opens at it. A jump is sent now only
     * once the client has loaded.
     */
    public final void applyTextSetting(final TextSetting textSetting) {
        this.setting = textSetting;
        if (this.clientLoaded) {
            final Integer pagePosition = getPagePosition();
            if (pagePosition != null) {
                final String script = String.format("gotoPageAtPosition(%s)", AppUtils.toJson(pagePosition));
                this.webView.post(new Runnable() {
                    @Override
                    public final void run() {
                        TextLayoutPreview.this.webView.evaluateJavascript(script, null);
                    }
                });
            }
        }
    }

    // Tries the queued book keys in order until one of them downloads successfully.
    final void loadPieces(final Queue<String> queue, boolean isRetry, final TextLayoutBookManager.TextLayoutBookCallback textLayoutBookCallback) {
        // An empty queue reports failure at once, whether it was empty from the start or every key
        // has failed.
        if (CollectionUtils.isEmpty(queue)) {
            if (textLayoutBookCallback != null) {
                textLayoutBookCallback.onFailure();
                return;
            }
            return;
        }
        // poll removes the key, so each retry moves on to the next one. Every attempt after the
        // first passes isRetry as true.
        TextLayoutBookManager.getInstance(this.displayMetrics, this.context).download(queue.poll(), isRetry, new TextLayoutBookManager.TextLayoutBookCallback() {
            @Override
            public final void onSuccess(TextLayoutBook textLayoutBook) {
                if (textLayoutBookCallback != null) {
                    textLayoutBookCallback.onSuccess(textLayoutBook);
                }
            }

            @Override
            public final void onFailure() {
                // Recursing with the same queue moves through the keys one failure at a time until
                // one succeeds or none remain.
                TextLayoutPreview.this.loadPieces(queue, true, textLayoutBookCallback);
            }
        });
    }
}
