/*
 * Handles account broadcasts. The two added actions are ignored, and each of the three removed
 * actions clears the app's data through MapAccountHelper.clearAllData. Only after clearing does it
 * send a local broadcast, so listeners react after the data is already gone.
 */
package com.amazon.klite.authentication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import android.support.v4.content.LocalBroadcastManager;
import unnamed.MapAccountHelper;

public class MAPAccountChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case "com.amazon.identity.auth.account.added.on.device":
            case "com.amazon.dcp.sso.action.account.added":
                break;
            case "com.amazon.identity.auth.account.removed.on.device":
            case "com.amazon.dcp.sso.action.secondary.account.removed":
            case "com.amazon.dcp.sso.action.account.removed":
                Log.i("MAPAccountChangeReceiver", "Account removed");

                // Clear relevant data
                MapAccountHelper.clearAllData(context);

                // Broadcast to rest of app
                Intent accountRemovedIntent = new Intent("MAPAccountChangeReceiver.BROADCAST_ACTION_ACCOUNT_REMOVED");
                // LocalBroadcastManager delivers only to receivers registered inside this app's
                // process.
                LocalBroadcastManager.getInstance(context).sendBroadcast(accountRemovedIntent);
                break;
        }
    }
}
