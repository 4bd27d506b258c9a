/*
 * Handles library sync broadcasts for UnsupportedBooksFragment: it always stops the refresh
 * spinner, and reloads the book list only when the SomeBooksUpdated extra is true.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class UnsupportedSyncReceiver extends BroadcastReceiver {
    final UnsupportedBooksFragment fragment;

    UnsupportedSyncReceiver(UnsupportedBooksFragment sentFrom) {
        this.fragment = sentFrom;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.fragment.swipeRefresh.setRefreshing(false);
        if (intent.getBooleanExtra("SomeBooksUpdated", false)) {
            this.fragment.loadBooks();
        }
    }
}
