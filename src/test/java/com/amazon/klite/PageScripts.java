package com.amazon.klite;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Robolectric's WebView runs no script: this shadow reports each script the app runs in a page
 * back to the app's callback, as the WebView does once the script has run (its result is left
 * null; a script asking for a meta tag is answered from the page when it loads,
 * {@link AppTestSupport#pageActions}). It also keeps each WebView that was given a page to load,
 * on screen or not (a page saved for offline reading loads in a WebView that is never shown), so
 * that the launcher can load their pages as the WebView would.
 * Use with {@code @Config(shadows = PageScripts.class)}.
 */
@Implements(WebView.class)
public class PageScripts extends ShadowWebView {
    private static final Set<WebView> LOADING = Collections.newSetFromMap(new WeakHashMap<>());

    @RealObject
    private WebView real;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        synchronized (LOADING) {
            LOADING.add(real);
        }
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (callback != null && !script.contains("getAttribute('name')")) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue("null"));
        }
    }

    /** The WebViews given a page since the process started. */
    static List<WebView> all() {
        synchronized (LOADING) {
            return new ArrayList<>(LOADING);
        }
    }
}
