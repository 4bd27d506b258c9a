/*
 * Records a dismissal metric when a notification is cleared: an intent with a local_notifications
 * extra logs a count suffixed with that id, any other intent with extras adds one to the general
 * dismissal total, and intents without extras are ignored.
 */
package com.amazon.klite.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import unnamed.Metrics;

public class NotificationDeletionService extends IntentService {

    private static final String TAG = "NotificationDeletionSvc";

    /**
     * IntentService needs a no-argument constructor; the tag names its worker thread.
     */
    public NotificationDeletionService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent " + intent.toString());
        if (intent.getExtras() != null) {
            if (intent.getExtras().containsKey("local_notifications")) {
                String localNotificationId = "_" + intent.getStringExtra("local_notifications");
                Metrics.logSuffixedEventCount(Metrics.Screen.NOTIFICATION, Metrics.EventName.LOCAL_NOTIFICATION_DISMISSED, localNotificationId, this);
            } else {
                Metrics.logAccumulatedEvent(Metrics.Screen.NOTIFICATION, Metrics.EventName.NOTIFICATION_DISMISSED, 1.0, this);
            }
        }
    }
}
