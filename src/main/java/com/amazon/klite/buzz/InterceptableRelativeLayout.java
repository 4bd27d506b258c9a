package com.amazon.klite.buzz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * This extends a RelativeLayout so that we can intercept horizontal swipe gestures but still return touch events
 * to classes underneath us.
 *
 */
public class InterceptableRelativeLayout extends RelativeLayout {
    private float startX;
    private float startY;
    private float deltaX;
    private float deltaY;

    private GestureListener gestureListener;

    public InterceptableRelativeLayout(Context context) {
        super(context);
    }

    public InterceptableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        // ACTION_UP and other actions fall through to the parent's default interception.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                deltaX = 0;
                deltaY = 0;
                startX = x;
                startY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Measures the offset since the last swipe, not since DOWN, because start is reset only
                // after a swipe fires.
                deltaX = x - startX;
                deltaY = y - startY;

                // Check: is this a swipe? Have we traveled further horizontally than vertically ?
                // ... or
                // Have we traveled less than 350 px horizontally?
                if(Math.abs(deltaY) > Math.abs(deltaX) || Math.abs(deltaX) < 350) {
                    return false;
                }
                if (gestureListener != null) {
                    if (deltaX > 0) {
                        gestureListener.onSwipeRight();
                    } else {
                        gestureListener.onSwipeLeft();
                    }
                }
                // Resetting start lets one long drag fire several swipes.
                startX = x;
                startY = y;

                // Returning true takes the rest of the gesture from the children.
                return true;

        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setGestureListener(GestureListener gestureListener) {
        this.gestureListener = gestureListener;
    }

    public interface GestureListener {
        public void onSwipeLeft();
        public void onSwipeRight();
    }
}
