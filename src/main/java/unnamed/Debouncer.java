/*
 * Runs a callback once a fixed delay passes, and repeats it while enabled. Each schedule call
 * cancels any pending task and hands a new PendingTask to AppUtils.postDelayed with delayMillis.
 * When that task runs without being cancelled, it invokes the callback and, if enabled, schedules
 * itself again, which makes a periodic timer.
 */
package unnamed;

public final class Debouncer {
    TimeoutCallback callback;
    /**
     * Delay between schedule and the callback, in milliseconds; 10000 gives ten seconds.
     */
    private int delayMillis = 10000;
    private boolean enabled = false;
    private PendingTask pendingTask = null;

    public interface TimeoutCallback {
        void onTimeout();
    }

    final class PendingTask implements Runnable {
        public boolean cancelled = false;

        private PendingTask() {
        }

        @Override
        public final void run() {
            if (!this.cancelled) {
                Debouncer.this.callback.onTimeout();
                if (Debouncer.this.enabled) {
                    Debouncer.this.schedule();
                }
            }
        }
    }

    public Debouncer(TimeoutCallback timeoutCallback) {
        this.callback = timeoutCallback;
    }

    private void cancelPending() {
        if (this.pendingTask != null) {
            AppUtils.removeCallbacks(this.pendingTask);
            // Marking the task cancelled makes it do nothing if it still runs after being removed
            // here.
            this.pendingTask.cancelled = true;
        }
        this.pendingTask = null;
    }

    public final void schedule() {
        cancelPending();
        this.pendingTask = new PendingTask();
        AppUtils.postDelayed(this.delayMillis, this.pendingTask);
    }

    public final void setEnabled(boolean z) {
        // Repeating the current value does nothing, so enabling twice does not restart the timer.
        if (z != this.enabled) {
            if (z) {
                schedule();
            } else {
                cancelPending();
            }
            this.enabled = z;
        }
    }
}
