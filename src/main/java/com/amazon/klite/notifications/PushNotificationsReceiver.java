/*
 * Receives push messages from the listener service and forwards each bundle to
 * PushNotificationService.enqueue; send errors, sent confirmations and deleted-message notices are
 * only logged.
 */
package com.amazon.klite.notifications;

import android.os.Bundle;
import android.util.Log;

import unnamed.PushMessageListenerService;

public class PushNotificationsReceiver extends PushMessageListenerService {
    private static final String TAG = "PushNotificationsReceiver";

    @Override
    public final void onMessageReceived(String messageId, Bundle bundle) {
        Log.d(TAG, String.format("onMessageReceived(%s, %s)", messageId, bundle.toString()));
        // Work is queued rather than done here, so parsing and icon loading run on the
        // JobIntentService worker thread.
        PushNotificationService.enqueue(getApplicationContext(), bundle);
    }

    @Override
    public final void onSendError(String messageId, String errorMessage) {
        Log.d(TAG, String.format("onSendError(%s, %s)", messageId, errorMessage));
    }

    @Override
    public final void onMessageSent(String messageId) {
        Log.d(TAG, String.format("onMessageSent(%s)", messageId));
    }

    @Override
    public final void onDeletedMessages() {
        Log.d(TAG, "onDeletedMessages()");
    }
}
