/*
 * Adds a click action labelled with the table of contents description string to the host's
 * accessibility node, so assistive services announce that label when offering a click.
 */
package unnamed;

import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.amazon.klite.R;

final class TocAccessibilityDelegate extends AccessibilityDelegateCompat {
    final BookFragment fragment;

    TocAccessibilityDelegate(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        // Base info is filled first so the custom click action is added on top of the default node
        // data.
        super.onInitializeAccessibilityNodeInfo(host, info);
        AccessibilityNodeInfoCompat.AccessibilityActionCompat accessibilityAction = new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_CLICK, fragment.getString(R.string.book_reader_toc_info));
        info.addAction(accessibilityAction);
    }
}
