/*
 * Adds an accessibility-focus action to the seek bar's node, labelled with a string resource
 * describing the seek bar, so assistive services announce that label for the action.
 */
package unnamed;

import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.amazon.klite.R;

final class SeekerBarAccessibilityDelegate extends AccessibilityDelegateCompat {
    final BookFragment fragment;

    SeekerBarAccessibilityDelegate(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        // Base info is filled first so the added action extends, rather than replaces, the default
        // node data.
        super.onInitializeAccessibilityNodeInfo(host, info);
        AccessibilityNodeInfoCompat.AccessibilityActionCompat accessibilityAction = new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, fragment.getString(R.string.book_reader_seekerBar_info));
        info.addAction(accessibilityAction);
    }
}
