/*
 * Runnable that calls MapAccountHelper.deregister with the stored context and false, so
 * deregistration can be posted to run outside the caller.
 */
package unnamed;

import android.content.Context;

final class SyncDisabler implements Runnable {
    final Context context;

    SyncDisabler(Context context)
    {
        this.context = context;
    }

    @Override
    public final void run()
    {
        MapAccountHelper.deregister(context, false);
    }
}
