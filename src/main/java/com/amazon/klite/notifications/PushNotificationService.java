/*
 * Turns an incoming push payload into a shown notification. enqueue copies the bundle into an
 * intent and queues it on this JobIntentService, and onHandleWork later parses the metadata and
 * content parts on the worker thread. A message is dropped if parsing fails, if notifications are
 * disabled, or if the opt-out check rejects it for this user; otherwise the notification is built
 * and shown. Parse and invalid-action failures are logged and end the work item without being
 * rethrown.
 */
package com.amazon.klite.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.amazon.klite.R;

import java.util.Map;

import unnamed.MapAccountHelper;
import unnamed.Metrics;
import unnamed.NotificationBuilder;
import unnamed.PushRegistrationManager;
import unnamed.ActionResolver;
import unnamed.InvalidActionException;
import unnamed.MessageException2;
import unnamed.MessageParser2;
import unnamed.NotificationStyleData;
import unnamed.NotificationContent;
import unnamed.MessagePart;
import unnamed.NotificationMessage;
import unnamed.OptInSettings;
import unnamed.StringUtils2;

public class PushNotificationService extends JobIntentService {
    private static final String TAG = "PushNotificationService";
    private static final String DEFAULT_NOTIFICATION_TYPE = "miscellaneous";

    /**
     * A null bundle is logged and dropped here, so no work is queued for it.
     */
    public static void enqueue(Context context, Bundle bundle) {
        if (bundle == null) {
            Log.e(TAG, "Missing notifications bundle");
            return;
        }

        Intent serviceIntent = new Intent(context, PushNotificationService.class);
        serviceIntent.putExtras(bundle);
        // JobIntentService expects the same job id, here 1004, on every enqueue for this service
        // class.
        enqueueWork(context, PushNotificationService.class, 1004, serviceIntent);
    }

    @Override
    protected final void onHandleWork(Intent intent) {
        NotificationMessage message;
        Bundle bundle = intent.getExtras();
        try {
            if (bundle == null) {
                throw new MessageException2("Given bundle was null");
            }
            // Extract payload parts from the bundle and parse them
            message = MessageParser2.parseMessage(
                    bundle.getString(MessagePart.METADATA.toString()),
                    bundle.getString(MessagePart.CONTENT.toString()));
        } catch (MessageException2 e) {
            Log.e(TAG, "Unable to parse notification payload", e);
            return;
        }

        // Checked after parsing, so a malformed payload is reported as a parse error even when
        // notifications are off.
        if (!PushRegistrationManager.getInstance(this).isNotificationsEnabled()) {
            Log.i(TAG, "Notifications not enabled. Ignoring incoming notification.");
            return;
        }

        // The customer id, the getPfm value and the enabled default tags are passed with the
        // message to the opt-out check below.
        OptInSettings optInSettings = new OptInSettings();
        optInSettings.key = MapAccountHelper.newAuthClient(this).getCustomerId();
        optInSettings.label = MapAccountHelper.getPfm(this);

        // Only tags whose map value is true become channels; disabled tags are skipped.
        for (Map.Entry<String, Boolean> tag : PushRegistrationManager.defaultTags.entrySet()) {
            if (tag.getValue()) {
                optInSettings.channels.add(tag.getKey());
            }
        }

        if (PushRegistrationManager.getInstance(this).client.isOptedOutOfNotifications(message, optInSettings)) {
            Log.i(TAG, "Ignoring incoming notification. Notification not valid for this user.");
            return;
        }

        // Extract the notification data from the message
        try {
            String notificationCategory = message.metadata.category;
            // An empty or missing category falls back to the miscellaneous type, which is then
            // passed twice to showNotification.
            if (StringUtils2.isEmpty(notificationCategory)) {
                notificationCategory = DEFAULT_NOTIFICATION_TYPE;
            }

            String asin = message.metadata.asin;
            int notificationId;
            if (!StringUtils2.isEmpty(asin)) {
                // The ASIN's hash is the same on every run, so repeated notifications for one ASIN
                // share one notification id.
                notificationId = asin.hashCode();
            } else {
                // Without an ASIN, fall back to a random notification id
                notificationId = (int) (Math.random() * 2.147483647E09);
                Log.e(TAG, "Unable to retrieve notification ASIN from KRN metadata. Generating random ASIN: " + notificationId);
            }

            // Logged before the tap action is resolved, so a notification later dropped for an
            // invalid action still counts here.
            Metrics.logAccumulatedEvent(Metrics.Screen.DEEP_LINK, Metrics.EventName.NOTIFICATION_COUNT, 1.0, this);

            NotificationContent content = message.content;
            String title = content.title;
            String comment = content.contentText;
            NotificationStyleData style = content.bigViewStyle;

            String largeIconUrl = message.content.largeIconUrl;
            Bitmap largeIconBitmap = null;
            // The large icon is loaded only when a URL is present, scaled to the width and height
            // from resources; otherwise null is passed.
            if (!StringUtils2.isEmpty(largeIconUrl)) {
                Resources res = getResources();
                largeIconBitmap = NotificationBuilder.loadScaledBitmap(largeIconUrl,
                        res.getDimensionPixelSize(R.dimen.notification_large_icon_width),
                        res.getDimensionPixelSize(R.dimen.notification_large_icon_height));
            }

            // The nested calls run before showNotification itself, and any InvalidActionException
            // from them or from the call lands in the catch below, where it is only logged.
            NotificationBuilder.showNotification(this, title, comment, style, largeIconBitmap,
                    0, 0,
                    true, NotificationBuilder.createActionIntent(this, ActionResolver.resolve(content.tapAction)),
                    null, notificationCategory, notificationCategory,
                    null, notificationId);
        } catch (InvalidActionException e) {
            Log.w(TAG, "The received notification was ignored: ", e);
        }
    }
}
