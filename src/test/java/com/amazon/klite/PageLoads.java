package com.amazon.klite;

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
 * Keeps each WebView that was given a page to load, on screen or not (a page saved for offline
 * reading loads in a WebView that is never shown), so that the launcher can load their pages as
 * the WebView would ({@link AppTestSupport#pageActions}). Use with {@code @Config(shadows = PageLoads.class)}.
 */
@Implements(WebView.class)
public class PageLoads extends ShadowWebView {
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

    /** The WebViews given a page since the process started. */
    static List<WebView> all() {
        synchronized (LOADING) {
            return new ArrayList<>(LOADING);
        }
    }
}
