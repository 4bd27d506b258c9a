/*
 * Reacts to connectivity broadcasts for the settings fragment that created it, keeping that
 * fragment's networkUnavailable flag current. Each broadcast reads the old flag and stores the new
 * one. When the state flipped between online and offline, it asks the fragment to reload the
 * device name, theme title and account name. Anonymous users skip the two reloads tied to the
 * account. The flag is state shared with the fragment: this receiver writes it and the fragment
 * reads it.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes the account page when network connectivity changes. (The second class that stood
 * under the name ConnectivityReceiver, in ConnectivityReceiver.2.java; BookFragment keeps that name.)
 */
final class AccountConnectivityReceiver extends BroadcastReceiver {

    final SettingsFragment2 fragment;

    AccountConnectivityReceiver(SettingsFragment2 fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Compares against the value stored at resume or at the previous broadcast, so repeated
        // broadcasts with the same state do nothing.
        boolean oldStatus = fragment.networkUnavailable;
        // Stored before the comparison below, so the next broadcast compares against this one.
        fragment.networkUnavailable = !NetworkUtils.isOnline(fragment.getActivity());
        boolean anonymousUser = MapAccountHelper.isAnonymousUser(fragment.getActivity());
        // Refreshes the name, theme and account only when connectivity actually flips between
        // online and offline.
        if (oldStatus != fragment.networkUnavailable) {
            if (!anonymousUser) {
                fragment.loadDeviceName();
            }
            // The theme title is refreshed for every user, anonymous or not.
            fragment.updateThemeTitle();
            if (!anonymousUser) {
                fragment.refreshAccountName();
            }
        }
    }
}
