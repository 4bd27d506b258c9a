/*
 * Accessibility delegate for a view group that gives the host a blank content description and asks
 * the fragment to refresh accessibility whenever a child gains accessibility focus.
 */
package unnamed;

import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

final class SpaceAccessibilityDelegate extends AccessibilityDelegateCompat {
    final BookFragment fragment;

    SpaceAccessibilityDelegate(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        // A single space keeps the content description non-null and non-empty.
        info.setContentDescription(" ");
    }

    @Override
    public final boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
        // Other event types pass through untouched; the focus event is still sent after the
        // refresh.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            fragment.refreshAccessibility();
        }
        // The base result decides whether the event continues up the view hierarchy.
        return super.onRequestSendAccessibilityEvent(host, child, event);
    }
}
