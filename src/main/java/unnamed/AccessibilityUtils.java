/*
 * Static helpers that speak text through the platform accessibility service, report whether that
 * service is on, and cut off its current speech, doing nothing for a null view or context.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

public final class AccessibilityUtils {
    public static void announce(View view, CharSequence text) {
        if (view != null) {
            view.announceForAccessibility(text);
        }
    }

    public static boolean isAccessibilityEnabled(Context context) {
        return context != null && ((AccessibilityManager) context.getSystemService("accessibility")).isEnabled();
    }

    public static void interruptAccessibility(Context context) {
        // Interrupting is tried only when the manager reports itself enabled.
        if (isAccessibilityEnabled(context)) {
            ((AccessibilityManager) context.getSystemService("accessibility")).interrupt();
        }
    }
}
