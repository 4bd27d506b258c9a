package unnamed;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.amazon.klite.R;

/**
 * Gives the table of contents control a labelled click action for screen readers.
 */
final class TocAccessibilityDelegate extends AccessibilityDelegateBase {
    final BookFragment fragment;

    TocAccessibilityDelegate(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, NodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        NodeInfoCompat.NodeAction accessibilityAction = new NodeInfoCompat.NodeAction(AccessibilityNodeInfo.ACTION_CLICK, fragment.getString(R.string.book_reader_toc_info));
        info.addAction(accessibilityAction);
    }
}
