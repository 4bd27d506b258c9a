package com.amazon.klite.store;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A {@link android.webkit.WebView} that reports its vertical scroll position
 * to a {@link ScrollListener}.
 */
public class ListenableWebView extends WebView {

    public ListenableWebView(Context context) {
        super(context);
    }

    public ListenableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private ScrollListener scrollListener;

    /**
     * Passes the new vertical scroll position to the listener, if one is set.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The listener sees the new offset before the superclass handles the change, so it runs
        // even if WebView's own handling does more work afterwards.
        if(scrollListener != null) {
            scrollListener.onScrolled(t);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setOnScrollListener (ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public interface ScrollListener {
        /**
         * Receives the new vertical offset in pixels from the top, not the change since the last
         * call.
         */
        void onScrolled (int distance);
    }

    public interface ScrollEndListener {
        void onScrollEnd ();
    }


}
