/*
 * Static helpers that pair focus changes with the accessibility focused event, so that focus moved
 * from code is announced the way a user's own move would be. There are also small pressed-state
 * and redraw resets. The class holds no state and cannot be instantiated.
 */
package unnamed;

import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

/**
 * Focus, accessibility and redraw helpers for views.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static void setAccessibilityDelegate(View view, AccessibilityDelegateCompat delegate) {
        ViewCompat.setAccessibilityDelegate(view, delegate);
    }

    /**
     * Tells accessibility services that the view now has focus, so it is read out.
     */
    public static void sendAccessibilityFocus(View view) {
        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * Moves focus to the view unless it already has it, and lets accessibility services know.
     */
    public static void focusView(View view) {
        // The event is sent only when focus actually moves. A view that already has focus, or
        // whose requestFocus fails (not focusable or not visible), gets no announcement.
        if (!view.isFocused() && view.requestFocus()) {
            sendAccessibilityFocus(view);
        }
    }

    /**
     * Gives the first focus of a newly shown screen to its root view, or to the first view
     * inside it that takes focus.
     */
    public static void requestInitialFocus(View rootView) {
        if (rootView.requestFocus()) {
            // requestFocus on a container may pass focus to a child, so the announcement goes to
            // whichever view ended up focused.
            View focused = rootView.findFocus();
            sendAccessibilityFocus(focused != null ? focused : rootView);
        }
    }

    /**
     * Drops the focus held by the view or by any view inside it.
     */
    public static void clearFocus(View view) {
        View focused = view.findFocus();
        if (focused != null) {
            focused.clearFocus();
        }
    }

    /**
     * Leaves the view in the not-pressed state, for example after a touch that started an
     * animation.
     */
    public static void resetPressed(View view) {
        view.setPressed(false);
    }

    /**
     * Asks for a new layout pass and a redraw of the view.
     */
    public static void refreshView(View view) {
        // Layout is requested first and then invalidate, so both a size change and the new content
        // get drawn.
        view.requestLayout();
        view.invalidate();
    }
}
