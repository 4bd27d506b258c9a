package com.amazon.klite.reader.dictionary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Records whether a touch went down inside this container. DictionaryTouchableView reads the flag
 * to leave taps on it alone.
 */
public class TouchEventListenerView extends RelativeLayout{
    public boolean pressed = false;

    /**
     * used when view is created from a Java source code
     */
    public TouchEventListenerView(Context context) {
        super(context);
    }

    /**
     * used when a view is inflated from a XML markup
     */
    public TouchEventListenerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercept sees DOWN even when a child handles the touch. It never intercepts, so
        // children still get every event.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // The flag is cleared only when this view itself receives UP. Otherwise it stays set
            // until the drag helper clears it.
            case MotionEvent.ACTION_UP:
                pressed = false;
                break;
        }
        return super.onTouchEvent(event);
    }
}
