/*
 * Measures how long the table of contents open animation took and logs it as a metric, using a
 * millisecond start time supplied by whoever creates the listener.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.util.concurrent.TimeUnit;

final class TocOpenAnimationListener extends AnimatorListenerAdapter {
    final BookFragment fragment;
    final long startTime;

    TocOpenAnimationListener(BookFragment fragment, long startTime) {
        this.fragment = fragment;
        this.startTime = startTime;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // End time is taken before the activity check; with no activity the metric is dropped.
        // Example: start 5000, end 5300 logs 300.
        long endTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
        if (fragment.getActivity() == null) {
            return;
        }
        Metrics.logEventValue(Metrics.Screen.BOOK, Metrics.EventName.TOC_OPEN, endTime - startTime, fragment.getActivity().getApplicationContext());
    }
}
