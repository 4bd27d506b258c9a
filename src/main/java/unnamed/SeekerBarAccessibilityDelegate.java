package unnamed;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.amazon.klite.R;

/**
 * Adds a labelled accessibility-focus action to the seek bar for screen readers.
 */
final class SeekerBarAccessibilityDelegate extends AccessibilityDelegateBase {
    final BookFragment fragment;

    SeekerBarAccessibilityDelegate(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, NodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        // The label comes from a string resource, so it follows the app's locale.
        NodeInfoCompat.NodeAction accessibilityAction = new NodeInfoCompat.NodeAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, fragment.getString(R.string.book_reader_seekerBar_info));
        info.addAction(accessibilityAction);
    }
}
