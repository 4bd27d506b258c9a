package com.amazon.klite.reader.dictionary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView whose scrolling can be switched off. While scrolling is disabled it
 * intercepts no touch events and consumes every touch event it receives.
 */
public class DictionaryScrollView extends ScrollView {
    boolean scrollingEnabled = false;

    /**
     * used when view is created from a Java source code
     */
    public DictionaryScrollView(Context context) {
        super(context);
    }

    /**
     * used when a view is inflated from a XML markup
     */
    public DictionaryScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * While scrolling is disabled, no touch is stolen from children, so a parent drag handler can
     * take the gesture.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The event is always passed to super so scroll state stays consistent. Only the return
        // value depends on the flag.
        boolean handled = super.onTouchEvent(ev);
        // When disabled, the event is reported as consumed so it does not propagate to parents.
        return scrollingEnabled ? handled : true;
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
    }
}
