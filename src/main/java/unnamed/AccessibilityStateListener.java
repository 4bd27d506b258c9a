/*
 * Refreshes the fragment's book info whenever the system accessibility state changes, whether it
 * is turned on or off.
 */
package unnamed;

import android.view.accessibility.AccessibilityManager;

final class AccessibilityStateListener implements AccessibilityManager.AccessibilityStateChangeListener {
    final BookFragment fragment;

    AccessibilityStateListener(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAccessibilityStateChanged(boolean enabled) {
        // Skipped while the fragment has no book target.
        if (fragment.bookTarget != null) {
            BookFragment.refreshBookInfo(fragment);
        }
    }
}
