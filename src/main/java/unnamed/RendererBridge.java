/*
 * Answers the renderer's JavaScript requests for the book map, for book pieces and for other
 * resources. Each reply is sent by running a script in the host fragment. Every request carries an
 * integer callback id, which is echoed back through invokeCallback with either "success" and a
 * JSON payload, or "error" and an ErrorResponse. The error code in that ErrorResponse is chosen
 * from the exception's type. Book map loads go through the book service on the UI thread. Pieces,
 * and resources of type "file", come raw from the content fetcher. Any other resource is fetched
 * as text and passed through toJson.
 */
package unnamed;

import android.webkit.JavascriptInterface;
import com.google.gson.annotations.SerializedName;

public final class RendererBridge implements BookDataSource {
    /**
     * Supplies the activity used for UI-thread posting and runs the reply scripts.
     */
    BookFragment host;
    BookMapLoader bookService;
    private BookContentFetcher pieceLoader;
    /**
     * Name of the JavaScript function each reply calls.
     */
    private String callbackName;

    public RendererBridge(final BookFragment host,
                          final BookMapLoader bookService,
                          final BookContentFetcher pieceLoader,
                          final String callbackName) {
        this.host = host;
        this.bookService = bookService;
        this.pieceLoader = pieceLoader;
        this.callbackName = callbackName;
    }

    @Override
    @JavascriptInterface
    public void getBookMap(final int callback, final int pages_version) {
        final RendererBridge sel;
        sel = this;
        // WebView calls JavaScript interface methods off the UI thread, so the load is posted to
        // the UI thread before it starts.
        this.host.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sel.bookService.enqueueLoad(
                        0, StorageMode.STREAMED,
                        "RENDERER", pages_version, new BookMapLoader.LoadCallback() {
                            @Override
                            public void onLoaded(final BookContent content, final int for_version) {
                                String performance_tag;
                                String result = null;
                                performance_tag = null;
                                if (Profiler.isEnabled()) {
                                    Profiler.startTimerWithMetadata("Serialize bookmap to JSON", "json-serialize",
                                            null, null, null);
                                }
                                // The payload has the shape {"bookmap": manifest, "version":
                                // for_version}, with the version taken from the load callback.
                                final BookMapResponse wrapper = new BookMapResponse();
                                wrapper.bookMap = content.manifest;
                                wrapper.version = for_version;
                                result = AppUtils.toJson(wrapper);

                                if (Profiler.isEnabled()) {
                                    Profiler.endTimer("Serialize bookmap to JSON");
                                    // The tag is set only when profiling is on. invokeCallback
                                    // then starts a timer under this name just before the script
                                    // runs.
                                    performance_tag = "Parse bookmap JSON";
                                }
                                sel.invokeCallback(callback, true, result, performance_tag);
                            }
                        }, new BookMapLoader.ErrorCallback() {
                            @Override
                            public void onError(final Exception result) {
                                final String result_code;
                                // The first matching instanceof wins, so order matters if one of
                                // these classes extends another; for example, a DrmIOException
                                // yields "deviceOffline". The same mapping is repeated in the
                                // three other error handlers below and must be kept in step with
                                // them.
                                if (result instanceof ManifestIOException) {
                                    result_code = "manifestExpired";
                                } else if (result instanceof DrmIOException) {
                                    result_code = "deviceOffline";
                                } else if (result instanceof WrappedIOException) {
                                    result_code = "retriableNetworkError";
                                } else if (result instanceof ManifestFormatException) {
                                    result_code = "licenseLimitReached";
                                } else if (result instanceof ManifestParseException) {
                                    result_code = "unsupportedBook";
                                } else {
                                    result_code = "genericError";
                                }
                                final String message;
                                // The message is the exception's toString, not just its message
                                // text.
                                message = result.toString();
                                final ErrorResponse wrapper = new ErrorResponse();
                                wrapper.errorCode = result_code;
                                wrapper.errorMessage = message;
                                final String json;
                                json = AppUtils.toJson(wrapper);
                                // The payload has the shape {"errorCode": ..., "errorMessage":
                                // ...}, and error replies never carry a profiler tag.
                                sel.invokeCallback(callback, false, json, null);
                            }
                        });
            }
        });
    }

    @Override
    @JavascriptInterface
    public void getBookPiece(final int callback, final String pieceName) {
        final RendererBridge sel;
        sel = this;
        // Piece content is spliced into the script as-is, so the fetcher's output has to be a
        // valid JavaScript expression such as JSON.
        pieceLoader.retrieve(this.host.getActivity(), pieceName, new BookContentFetcher.ContentCallback() {
            @Override
            public void onContent(final String content) {
                String performance_tag = null;
                if (Profiler.isEnabled()) {
                    // The timer is named after the piece's local file name.
                    performance_tag = "Parse JSON: " +
                            AssetUrlNames.toLocalFileName(pieceName);
                }
                sel.invokeCallback(callback, true, content, performance_tag);
            }
        }, new BookContentFetcher.ErrorCallback() {
            @Override
            public void onError(final Exception result) {
                final String result_code;
                if (result instanceof ManifestIOException) {
                    result_code = "manifestExpired";
                } else if (result instanceof DrmIOException) {
                    result_code = "deviceOffline";
                } else if (result instanceof WrappedIOException) {
                    result_code = "retriableNetworkError";
                } else if (result instanceof ManifestFormatException) {
                    result_code = "licenseLimitReached";
                } else if (result instanceof ManifestParseException) {
                    result_code = "unsupportedBook";
                } else {
                    result_code = "genericError";
                }
                final String message;
                message = result.toString();
                final ErrorResponse wrapper = new ErrorResponse();
                wrapper.errorCode = result_code;
                wrapper.errorMessage = message;
                final String json;
                json = AppUtils.toJson(wrapper);
                sel.invokeCallback(callback, false, json, null);
            }
        });
    }

    @Override
    @JavascriptInterface
    public void getResourceData(final int callback, final String resourceName, final String resourceType) {
        final RendererBridge sel;
        sel = this;

        // Resources of type "file" take the same path as book pieces; every other type is read as
        // text.
        if (StringUtils2.equals("file", resourceType)) {
            this.pieceLoader.retrieve(this.host.getActivity(), resourceName, new BookContentFetcher.ContentCallback() {
                @Override
                public void onContent(final String content) {
                    String performance_tag = null;
                    if (Profiler.isEnabled()) {
                        performance_tag = "Parse JSON: " +
                                AssetUrlNames.toLocalFileName(resourceName);
                    }
                    sel.invokeCallback(callback, true, content, performance_tag);
                }
            }, new BookContentFetcher.ErrorCallback() {
                @Override
                public void onError(final Exception result) {
                    final String result_code;
                    if (result instanceof ManifestIOException) {
                        result_code = "manifestExpired";
                    } else if (result instanceof DrmIOException) {
                        result_code = "deviceOffline";
                    } else if (result instanceof WrappedIOException) {
                        result_code = "retriableNetworkError";
                    } else if (result instanceof ManifestFormatException) {
                        result_code = "licenseLimitReached";
                    } else if (result instanceof ManifestParseException) {
                        result_code = "unsupportedBook";
                    } else {
                        result_code = "genericError";
                    }
                    final String message;
                    message = result.toString();
                    final ErrorResponse wrapper = new ErrorResponse();
                    wrapper.errorCode = result_code;
                    wrapper.errorMessage = message;
                    final String json;
                    json = AppUtils.toJson(wrapper);
                    sel.invokeCallback(callback, false, json, null);
                }
            });
        } else {
            this.pieceLoader.retrieveText(resourceName, new BookContentFetcher.TextCallback() {
                @Override
                public void onText(final String text) {
                    final String wrapperJson;
                    // Unlike file content, the text goes through toJson before being spliced into
                    // the script.
                    wrapperJson = AppUtils.toJson((Object) text);
                    sel.invokeCallback(callback, true, wrapperJson, null);
                }
            }, new BookContentFetcher.ErrorCallback() {
                @Override
                public void onError(final Exception result) {
                    final String result_code;
                    if (result instanceof ManifestIOException) {
                        result_code = "manifestExpired";
                    } else if (result instanceof DrmIOException) {
                        result_code = "deviceOffline";
                    } else if (result instanceof WrappedIOException) {
                        result_code = "retriableNetworkError";
                    } else if (result instanceof ManifestFormatException) {
                        result_code = "licenseLimitReached";
                    } else if (result instanceof ManifestParseException) {
                        result_code = "unsupportedBook";
                    } else {
                        result_code = "genericError";
                    }
                    final String message;
                    message = result.toString();
                    final ErrorResponse wrapper = new ErrorResponse();
                    wrapper.errorCode = result_code;
                    wrapper.errorMessage = message;
                    final String json;
                    json = AppUtils.toJson(wrapper);
                    sel.invokeCallback(callback, false, json, null);
                }
            });
        }
    }

    private void invokeCallback(final int callback, final boolean result,
                                final String wrapper_json, final String performance_tag) {
        // Builds name(id, "success" or "error", payload, tag). For example, callbackName "cb", id
        // 7 and a failure give cb(7, "error", {"errorCode":"genericError",...}, tag). A null
        // payload becomes the literal null.
        final String javascript = String
                .format("%s(%s, \"%s\", %s, %s)", this.callbackName, callback,
                        (result ? "success" : "error"),
                                (null == wrapper_json ? "null" : wrapper_json),
                AppUtils.toJson((Object) performance_tag));

        // If the fragment has no activity, the reply is dropped and the JavaScript callback never
        // fires.
        if (this.host.getActivity() == null) {
            return;
        }
        this.host.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != performance_tag) {
                    // Started on the UI thread immediately before the script is executed.
                    Profiler.startTimerWithMetadata(performance_tag, "json-parse", null, null, null);
                }
                RendererBridge.this.host.executeJavascript(javascript);
            }
        });
    }

    /**
     * The JSON keys come from the SerializedName annotations, not from the field names.
     */
    final class BookMapResponse {
        @SerializedName("bookmap")
        public Manifest bookMap;

        @SerializedName("version")
        public int version;
    }

    final class ErrorResponse {
        @SerializedName("errorCode")
        public String errorCode;

        @SerializedName("errorMessage")
        public String errorMessage;
    }
}
