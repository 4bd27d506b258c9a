/*
 * Handles touch for a swipeable panel by passing the drag to a PlayerControls helper, which
 * setViewTouchHelper must supply before any touch event arrives. Intercepting records the down
 * position but never takes the event from children. onTouchEvent moves the panel with the finger
 * and stores the last direction in activePointerId, MODE_PEEK for upward and MODE_FULL for
 * downward. On release the panel either fades back or plays.
 */
package com.amazon.klite.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import unnamed.PlayerControls;
import unnamed.SwipeLinearLayout;

public class LibrarySortFilterTouchableView extends SwipeLinearLayout {
    private PlayerControls viewTouchHelper;

    public LibrarySortFilterTouchableView(Context context) {
        super(context);
    }

    public LibrarySortFilterTouchableView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Called for every intercepted event, whatever its action.
        this.viewTouchHelper.setMuted(false);
        int action = motionEvent.getAction();
        // Action 0 is ACTION_DOWN and action 2 is ACTION_MOVE.
        if (action == 0) {
            this.activePointerId = 0;
            // Later moves add this offset to the finger's raw Y, so the panel keeps its distance
            // from the finger rather than jumping to it.
            this.slideOffset = this.viewTouchHelper.getDuration() - motionEvent.getRawY();
            this.downY = motionEvent.getY();
            this.downTime = System.currentTimeMillis();
        }
        if (action == 2) {
            if (this.viewTouchHelper.isPaused()) {
                return false;
            }
            if (this.viewTouchHelper.isCompleted()) {
                this.viewTouchHelper.stop();
            }
        }
        // Always returns false, so children keep receiving the gesture.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        float distance;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.activePointerId = 0;
                // A null startOffset means no move has been seen yet, so the first move sets no
                // direction.
                this.startOffset = null;
                this.velocityTracker.clear();
                this.velocityTracker.addMovement(motionEvent);
                this.slideOffset = getY() - motionEvent.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // Distance between the helper's current value and its peek value; for example 400
                // and 300 give 100.
                float duration = Math.abs(this.viewTouchHelper.getDuration() - this.viewTouchHelper.getVolume());
                // Drags under 150 or ending upward return to the peek value, taking half the
                // distance as time; 100 gives fadeTo(peek, 50).
                if (duration < 150.0f || this.activePointerId == SwipeLinearLayout.Mode.MODE_PEEK) {
                    this.viewTouchHelper.fadeTo(this.viewTouchHelper.getVolume(), (int) duration / 2);
                    break;
                } else {
                    // Returning true here skips the superclass handling for this release.
                    this.viewTouchHelper.play();
                    return true;
                }
            case MotionEvent.ACTION_MOVE:
                // A tap is consumed before the panel moves.
                if (isTap(motionEvent)) {
                    return true;
                }
                // The panel follows the finger but never rises above its peek position, which is
                // what getVolume reports (setVolume moves the panel's Y).
                this.viewTouchHelper.setVolume(Math.max(this.viewTouchHelper.getVolume(), motionEvent.getRawY() + this.slideOffset));
                // Every move stores the raw Y as the sample the next move compares against; a
                // lower Y means the finger went up.
                if (this.startOffset == null) {
                    distance = motionEvent.getRawY();
                } else if (motionEvent.getRawY() < this.startOffset.floatValue()) {
                    distance = motionEvent.getRawY();
                    this.activePointerId = SwipeLinearLayout.Mode.MODE_PEEK;
                } else {
                    distance = motionEvent.getRawY();
                    this.activePointerId = SwipeLinearLayout.Mode.MODE_FULL;
                }
                this.startOffset = Float.valueOf(distance);
                break;
            default:
                break;
        }
        // Reached for down, non-tap moves, short releases and other actions, so the superclass
        // still sees them.
        return super.onTouchEvent(motionEvent);
    }

    public void setViewTouchHelper(PlayerControls playerControls) {
        this.viewTouchHelper = playerControls;
    }
}
