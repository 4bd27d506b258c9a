/*
 * Refreshes the fragment's content when a broadcast names the same book the fragment currently
 * targets.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BookIdBroadcastReceiver extends BroadcastReceiver {
    final BookFragment fragment;

    BookIdBroadcastReceiver(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        // Ignored once the fragment is detached or has no book target, since there is nothing to
        // refresh.
        if (!fragment.isAdded() || fragment.bookTarget == null) {
            return;
        }
        BookTarget bid = intent.getParcelableExtra("BookId");
        intent.getStringExtra("acr");
        if (bid.equals(fragment.bookTarget)) {
            fragment.refreshContent();
        }
    }
}
