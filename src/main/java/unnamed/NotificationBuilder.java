/*
 * Builds and posts app notifications. showNotification sets up the channel on newer platforms and
 * fills a compat builder with text, icons, and tap and delete intents. When style data is given,
 * it also adds a big-text or big-picture style and up to two action buttons resolved from
 * NotificationAction entries. createActionIntent turns an Action's deep-link URI into a
 * PendingIntent, and loadScaledBitmap downloads and resizes the picture used by the big-picture
 * style.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.amazon.klite.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public final class NotificationBuilder {

    /**
     * Every action intent uses request code 0 with FLAG_UPDATE_CURRENT, so intents for the same
     * action URI resolve to one shared PendingIntent.
     */
    public static PendingIntent createActionIntent(Context context, Action action)
            throws InvalidActionException{
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(action.buildUri());

        Log.d("NotificationBuilder", "Creating notification pending intent: " + action.type);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Downloads synchronously on the calling thread, and logs and returns null when the fetch or
     * decode fails.
     */
    public static Bitmap loadScaledBitmap(String url, int maxWidth, int maxHeight) {
        Bitmap image = null;
        try {
            URLConnection connection = new URL(url).openConnection();
            InputStream is = connection.getInputStream();
            image = BitmapFactory.decodeStream(is);
        } catch (IOException ex) {
            // Catching and logging below
        }

        if (image != null) {
            float vR = maxHeight / (float) image.getHeight();
            float hR = maxWidth / (float) image.getWidth();
            // Takes the smaller of the two ratios so the image fits both limits while keeping its
            // shape. A 1000×500 image with limits of 400×400 gives ratios of 0.8 and 0.4, so it
            // becomes 400×200; a 100×50 image with the same limits is scaled up by 4 to 400×200.
            float ratio = vR >= hR ? hR : vR;

            return Bitmap.createScaledBitmap(image,
                    (int) (image.getWidth() * ratio), (int) (image.getHeight() * ratio), false);
        } else {
            Log.e("NotificationBuilder", "Unable to retrieve bitmap image.");
        }

        return null;
    }

    /**
     * A null action adds no button. The button label comes from the resolved action's titleResId
     * and the button has no icon; an InvalidActionException is logged and the button is dropped.
     */
    private static void addTapAction(Context context, NotificationCompat.Builder builder, NotificationAction action) {
        if (action == null) {
            return;
        }

        try {
            Action resolvedAction = ActionResolver.resolve(action);
            PendingIntent pendingIntent = NotificationBuilder.createActionIntent(context, resolvedAction);
            if (resolvedAction != null) {
                String title = context.getString(resolvedAction.titleResId);
                NotificationCompat.Action tapAction = new NotificationCompat.Action(0, title, pendingIntent);
                builder.addAction(tapAction);
            } else {
                Log.w("NotificationBuilder", "Tap action is not supported.");
            }
        } catch (InvalidActionException exception) {
            Log.w("NotificationBuilder", "Tap action is not supported.");
        }
    }

    public static void showNotification(Context context, String title, String body,
                                        NotificationStyleData styleData, Bitmap largeIcon,
                                        int priority, int visibility, boolean dismissOnTap,
                                        PendingIntent onTapIntent, PendingIntent onDeleteIntent,
                                        String overarchingType, String channelId,
                                        String specificType, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel's id is overarchingType and its display name is the channelId argument.
            // The builder below posts to the same overarchingType id, so the two must stay equal.
            NotificationChannel notificationChannel =
                    new NotificationChannel(overarchingType, channelId,
                            NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, overarchingType);
        notification.setLargeIcon(largeIcon);
        NotificationCompat.Builder builder = notification
                .setSmallIcon(R.drawable.ic_notification_status)
                .setContentTitle(title)
                .setContentText(body == null ? "" : body);
        builder.setPriority(priority);
        builder.setVisibility(visibility);
        builder.setShowWhen(false);
        builder.setDefaults(-1);

        builder.setContentIntent(onTapIntent);
        builder.setDeleteIntent(onDeleteIntent);

        builder = builder.setAutoCancel(dismissOnTap);

        // Alert only once
        builder.setOnlyAlertOnce(true);

        if (styleData != null) {
            NotificationCompat.Style style = null;
            // A style is built only when both the style name and bigViewData are present and the
            // name is BigTextStyle or BigPictureStyle. Any other case sets a null style, leaving
            // the plain layout.
            if (styleData.style != null && styleData.bigViewData != null) {
                String styleType = styleData.style;
                BigPictureStyleData bigStyleData = styleData.bigViewData;
                if ("BigTextStyle".equals(styleType)) {
                    String bigText = bigStyleData.bigText;
                    // Big text needs non-empty text; without it the notification gets no style.
                    if (StringUtils2.isEmpty(bigText)) {
                        Log.e("NotificationBuilder", "Tried to display big picture notification without text");
                    } else {
                        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle().bigText(bigText);
                        style = textStyle.setSummaryText(bigStyleData.summaryText);
                    }
                } else if ("BigPictureStyle".equals(styleType)) {
                    Resources resources = context.getResources();
                    int maxWidth = resources.getDimensionPixelSize(R.dimen.notification_big_picture_width);
                    int maxHeight = resources.getDimensionPixelSize(R.dimen.notification_big_picture_height);
                    Bitmap image = loadScaledBitmap(bigStyleData.bigPictureUrl, maxWidth, maxHeight);
                    // If the picture cannot be loaded, the notification is still posted, just
                    // without the big-picture style.
                    if (image != null) {
                        NotificationCompat.BigPictureStyle imageStyle = new NotificationCompat.BigPictureStyle();
                        imageStyle.bigPicture(image);
                        style = imageStyle.setSummaryText(bigStyleData.summaryText);
                    }
                }
            }
            builder.setStyle(style);

            // Buttons are added whenever bigViewData exists, even if no style was applied.
            if (styleData.bigViewData != null) {
                addTapAction(context, builder, styleData.bigViewData.firstButtonAction);
                addTapAction(context, builder, styleData.bigViewData.secondButtonAction);
            }

        }
        // The accent colour is applied only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ContextCompat.getColor(context, R.color.notificationStatusColor));
        }

        Notification notificationToIssue = builder.build();
        // Posted with tag specificType and the given id. When the notification asks for the
        // side channel, the compat manager queues it there and cancels the directly posted one.
        NotificationManagerCompat.from(context).notify(specificType, id, notificationToIssue);
    }

}
