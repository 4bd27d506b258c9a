/*
 * On each connectivity broadcast, checks whether the host activity is online and passes the
 * inverted result, offline, to the fragment's connectivity handler.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ConnectivityReceiver extends BroadcastReceiver {
    final BookFragment fragment;

    ConnectivityReceiver(BookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        boolean offline = !NetworkUtils.isOnline(fragment.getActivity());
        BookFragment.onConnectivityChanged(fragment, offline);
    }
}
