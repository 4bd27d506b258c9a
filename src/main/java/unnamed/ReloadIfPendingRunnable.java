/*
 * When run, resumes a reload only if the fragment has one pending; otherwise it does nothing.
 */
package unnamed;

final class ReloadIfPendingRunnable implements Runnable {
    final BookFragment fragment;

    ReloadIfPendingRunnable(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        if (fragment.reloadPending) {
            fragment.resumeReload();
        }
    }
}
