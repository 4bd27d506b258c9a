package com.amazon.klite;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView runs no script: this shadow reports each script the app runs in a page
 * back to the app's callback, as the WebView does once the script has run (its result is left
 * null). Use with {@code @Config(shadows = PageScripts.class)}.
 */
@Implements(WebView.class)
public class PageScripts extends ShadowWebView {
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue("null"));
        }
    }
}
