package com.amazon.klite.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView for the home screen that does not intercept mostly horizontal drags,
 * so child views can handle horizontal scrolls.
 */
public class HomeScrollView extends ScrollView {

    private float totalDx;
    private float totalDy;
    private float lastX;
    private float lastY;

    public HomeScrollView(Context context) {
        super(context);
    }

    public HomeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {

            // Each new gesture resets the totals so earlier drags do not affect it.
            case MotionEvent.ACTION_DOWN:
                totalDx = 0;
                totalDy = 0;
                lastX = event.getX();
                lastY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                float newX = event.getX();
                float newY = event.getY();

                // Absolute values are added, so back-and-forth motion counts in full rather than
                // cancelling out; moves of +5 then -5 in x give a total of 10, not 0.
                totalDx += Math.abs(newX - lastX);
                totalDy += Math.abs(newY - lastY);

                lastX = newX;
                lastY = newY;

                // If the user is swiping horizontally on this screen, don't intercept the touch.
                if (totalDx > totalDy) {
                    return false;
                }
                break;

            default:
                break;
        }

        return super.onInterceptTouchEvent(event);
    }
}
