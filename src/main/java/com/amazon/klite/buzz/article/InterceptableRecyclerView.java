package com.amazon.klite.buzz.article;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * This extends a RecyclerView so that we can intercept horizontal swipe gestures but still return touch events
 * to classes underlying us.
 *
 */
public class InterceptableRecyclerView extends RecyclerView {
    private float startX;
    private float startY;
    private float totalDx;
    private float totalDy;
    private ScrollChangeListener scrollChangeListener;

    public InterceptableRecyclerView(Context context) {
        super(context);
    }

    public InterceptableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptableRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (scrollChangeListener != null) {
            scrollChangeListener.onScrollChanged();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // 1 is the dragging scroll state
                if (getScrollState() == 1) {
                    stopScroll();
                }
                totalDx = 0;
                totalDy = 0;
                startX = x;
                startY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Absolute steps add up, so back-and-forth motion counts as travel too, unlike
                // InterceptableRelativeLayout.
                totalDx += Math.abs(x - startX);
                totalDy += Math.abs(y - startY);
                startX = x;
                startY = y;

                // Note that the code below means that in order to trigger a scroll, you need to have
                // gone *at least* 150 px horizontally.
                //
                // Check: is this a swipe? Have we traveled further horizontally than vertically ?
                // ... or
                // Have we traveled less than 150 px horizontally?
                if (totalDy > totalDx || totalDx < 150) {
                    return false;
                }
                break;

        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setScrollChangeListener(ScrollChangeListener scrollChangeListener) {
        this.scrollChangeListener = scrollChangeListener;
    }

    public interface ScrollChangeListener {
        public void onScrollChanged();
    }
}
