package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.LinearLayout;

/**
 * Base class to allow for reusability while handling user scrolling through vertical linear
 * layouts, like previews.
 */
public abstract class SwipeLinearLayout extends LinearLayout {
    /** Static integer class to define different modes for scrolling through the layout */
    public static final class Mode {
        /**
         * Mode values start at 1, so 0 is not a valid mode.
         */
        public static final int MODE_PEEK = 1;
        public static final int MODE_FULL = 2;

        private static final int[] VALUES = {MODE_PEEK, MODE_FULL};

        protected Mode() {
        }
    }

    protected VelocityTracker velocityTracker = VelocityTracker.obtain();
    protected float slideOffset;
    protected Float startOffset;
    protected float downY;
    protected int activePointerId;
    protected long downTime;

    public SwipeLinearLayout(Context context) {
        super(context);
    }

    public SwipeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns <code>true</code> when the given event is interpreted to be a tap gesture.
     */
    protected final boolean isTap(MotionEvent e) {
        // Wall-clock time is compared against downTime, so downTime must be recorded with
        // System.currentTimeMillis, not event time.
        long elapsedMillis = System.currentTimeMillis() - this.downTime;
        float deltaY = Math.abs(e.getY() - this.downY);
        // Counts as a tap when under 250 ms and under 50 px of vertical travel; for example, 200
        // ms and 30 px is a tap. Horizontal movement is ignored.
        return elapsedMillis < 250 && deltaY < 50;
    }
}
