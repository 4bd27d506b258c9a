/*
 * Slides the content view back to zero vertical offset over 500 ms with a decelerating curve. When
 * the slide ends it finishes opening the book: it hides the loading view, updates the menu,
 * records open-time metrics and calls onBookOpened.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import java.util.concurrent.TimeUnit;

final class OpenBookAnimationRunnable implements Runnable {
    final BookFragment fragment;

    OpenBookAnimationRunnable(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.contentView.animate().translationY(0).setDuration(500).setInterpolator(new DecelerateInterpolator(1.2f)).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The animation can end after the fragment is detached, so nothing is touched in
                // that case.
                if (!fragment.isAdded()) {
                    return;
                }

                fragment.loadingView.hide();
                fragment.updateMenu();

                Profiler.endTimer("Open book animation");
                long endTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                // Metrics need a start time; without one only this block is skipped and
                // onBookOpened still runs. Example: start 1000 ms, end 1800 ms logs 800 ms.
                if (fragment.openStartTime != null) {
                    Log.d("BookFragment", "Metrics: Book open: " + (endTime - fragment.openStartTime) + " ms");
                    BookFragment.logBookOpenTime(fragment, endTime);
                    Metrics.logAccumulatedEvent(Metrics.Screen.BOOK,
                            BookFragment.isNightMode(fragment) ?
                                    Metrics.EventName.NIGHT_MODE_BOOK_OPEN :
                                    Metrics.EventName.LIGHT_MODE_BOOK_OPEN,
                            1.0,
                            fragment.hostActivity.getApplicationContext()
                    );
                    // Counts the open under the key of the current text setting.
                    Metrics.logSuffixedEventCount(
                            Metrics.Screen.BOOK,
                            Metrics.EventName.BOOK_OPEN_IN_TEXT_SIZE,
                            fragment.textSetting.getSettingKey(fragment.hostActivity),
                            fragment.hostActivity
                    );
                }

                fragment.onBookOpened();
            }
        }).start();
    }
}
