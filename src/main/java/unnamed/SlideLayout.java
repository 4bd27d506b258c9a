package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Base class for relative layouts that slide a child view between its hidden and peek positions.
 */
public abstract class SlideLayout extends RelativeLayout {
    public SlideLayout(Context context) {
        super(context, null);
    }

    public SlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getPeekPosition() {
        // Peek sits at 35% of the hidden position; for example, a hidden position of 1000 px gives
        // a peek of 350 px.
        return 0.35f * getHiddenPosition();
    }

    /**
     * Computes the slide duration from the distance between the view and the hidden position.
     */
    protected final long getDragDuration(SwipeLinearLayout previewReveal) {
        float hiddenDistance = getHiddenPosition() - previewReveal.getY();
        // Half a millisecond per pixel of distance; 600 px away gives 300 ms. The result is
        // negative if the view is below the hidden position.
        return (long) (0.5f * hiddenDistance);
    }

    protected float getHiddenPosition() {
        // The hidden position is the bottom edge inside the padding, so it is 0 until layout has
        // measured the view.
        return getHeight() - getPaddingBottom();
    }

    protected long getSlideUpDuration() {
        // One millisecond per pixel between the peek and hidden positions; with hidden at 1000 px,
        // peek is 350 px and the duration is 650 ms.
        return (long) (getHiddenPosition() - getPeekPosition());
    }

    public interface SlideListener {
        /**
         * Called when a slide starts.
         *
         * @param duration Duration of the slide.
         */
        void onSlideStart(long duration);

        /** Called when a slide has completed. */
        void onSlideComplete();
    }
}
