/*
 * Lets the dictionary panel be dragged vertically and decides, for each gesture, whether the panel
 * or its scrolling content handles a move. onInterceptTouchEvent takes moves away from the
 * children while the panel is below the top, or when a downward swipe starts with the content
 * scrolled to its start; otherwise it switches content scrolling on. onTouchEvent moves the panel
 * with the finger and records the latest drag direction in activePointerId. On release it animates
 * the panel or calls play(). All of this goes through the PlayerControls helper, which must be set
 * before the first touch arrives.
 */
package com.amazon.klite.reader.dictionary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import unnamed.PlayerControls;
import unnamed.SwipeLinearLayout;

public class DictionaryTouchableView extends SwipeLinearLayout {
    private PlayerControls viewTouchHelper;

    public DictionaryTouchableView(Context context) {
        super(context);
    }

    public DictionaryTouchableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewTouchHelper(PlayerControls viewTouchHelper) {
        this.viewTouchHelper = viewTouchHelper;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With the helper DictionaryView installs, setMuted sets the scroll view's scrolling flag.
        // Scrolling is therefore switched off at the start of each intercepted event, and only the
        // move branch below turns it back on.
        viewTouchHelper.setMuted(false);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = 0;
                // Stores the offset between the panel's Y (getDuration) and the finger's raw Y, so
                // later raw positions can be mapped to panel positions.
                slideOffset = viewTouchHelper.getDuration() - ev.getRawY();
                downY = ev.getY();
                downTime = System.currentTimeMillis();
                return false;
            case MotionEvent.ACTION_MOVE:
                // While the close button is held (isPaused), moves are left to it instead of
                // dragging the panel.
                if (viewTouchHelper.isPaused())
                    return false;
                // A press that began on the title stays with the title only while it is still a
                // tap with no drag direction recorded. Otherwise stop() clears the title's pressed
                // flag and the drag checks below apply.
                if (viewTouchHelper.isCompleted()) {
                    if (isTap(ev) && activePointerId == 0)
                        return false;
                    else
                        viewTouchHelper.stop();
                }

                // A panel that is not yet at the top (Y above 0) is dragged, not scrolled.
                if (viewTouchHelper.getDuration() > 0)
                    return true;

                boolean isAtTop = viewTouchHelper.getPosition() <= 0;
                boolean isDownwardsSwipe = ev.getY() - downY > 0;

                // At the top, a downward swipe with the content already scrolled to its start
                // drags the panel down instead of scrolling.
                if (isDownwardsSwipe && isAtTop)
                    return true;

                viewTouchHelper.setMuted(true);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = 0;
                startOffset = null;
                velocityTracker.clear();
                velocityTracker.addMovement(event);
                // Offset of this view's Y from the finger. For example, Y 400 with a touch at raw
                // 1000 gives -600, so a move to raw 1100 places the panel at 500.
                slideOffset = getY() - event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (isTap(event))
                    return true;
                float y = event.getRawY() + slideOffset;
                // The panel follows the finger only while content scrolling is off, and it is
                // clamped at 0 so it cannot rise above the top.
                if (!viewTouchHelper.isPlaying())
                    viewTouchHelper.setVolume(Math.max(0, y));
                // The first move only records a reference point. Later moves compare against the
                // previous raw Y, so the mode reflects the latest direction: upward gives
                // MODE_PEEK, anything else MODE_FULL.
                if (startOffset == null)
                    startOffset = event.getRawY();
                else
                    activePointerId = event.getRawY() < startOffset
                            ? Mode.MODE_PEEK
                            : Mode.MODE_FULL;
                startOffset = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if (isTap(event) && activePointerId == 0)
                    return true;
                float targetY;
                float distance;
                // The last movement was upward, so the panel animates to the top, content
                // scrolling is turned on, and the current Y is the distance.
                if (activePointerId == Mode.MODE_PEEK) {
                    targetY = 0;
                    distance = viewTouchHelper.getDuration();
                    viewTouchHelper.setMuted(true);
                } else if (activePointerId == Mode.MODE_FULL
                        && viewTouchHelper.getDuration() < viewTouchHelper
                        .getVolume()) {
                    // The last movement was downward while the panel is still above the
                    // getVolume() position, so the panel settles there.
                    targetY = viewTouchHelper.getVolume();
                    distance = viewTouchHelper.getVolume() - viewTouchHelper
                            .getDuration();
                } else {
                    // Any other release, such as a downward drag past that position, calls play(),
                    // which hides the panel with DictionaryView's helper, and consumes the event.
                    viewTouchHelper.play();
                    return true;
                }
                // The duration is half the distance, truncated to int before dividing; for
                // example, a distance of 300 gives 150.
                viewTouchHelper.fadeTo(targetY, (int) distance / 2);
                break;
        }
        return super.onTouchEvent(event);
    }
}
