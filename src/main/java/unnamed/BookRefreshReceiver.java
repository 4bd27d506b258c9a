/*
 * Refreshes the fragment's content on any received broadcast, without inspecting the intent, as
 * long as the fragment is attached and has a book target.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BookRefreshReceiver extends BroadcastReceiver {
    final BookFragment fragment;

    BookRefreshReceiver(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        if (!fragment.isAdded() || fragment.bookTarget == null) {
            return;
        }
        fragment.refreshContent();
    }
}
