/*
 * Schedules, shows and cancels timed reminder notifications for a few supported regions.
 * initializeReminders stores a start timestamp and calls scheduleReminders, which sets one wake-up
 * alarm for each configured reminder whose delay has not yet passed and records how many reminders
 * exist. cancelReminders relies on that count to rebuild and cancel each alarm.
 * showReminderNotification takes the region and index carried by a reminder intent and posts that
 * reminder if the region is unchanged; otherwise it resets the schedule. disableReminders removes
 * the start timestamp, so later scheduling attempts return early.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.klite.notifications.NotificationDeletionService;
import com.amazon.klite.notifications.SystemAlarmBroadcastReceiver;

import java.util.Arrays;
import java.util.List;

public final class LocalNotificationManager {

    private static final List<RegionConfig> supportedRegions =
            Arrays.asList(RegionConfig.IN, RegionConfig.BR, RegionConfig.KE);

    /**
     * The index is the request code, so each reminder gets its own PendingIntent. cancelReminders
     * can cancel one by rebuilding it with the same index, because extras such as the region do
     * not take part in that match.
     */
    private static PendingIntent createReminderIntent(Context context, int index) {
        Intent intent = new Intent(context, SystemAlarmBroadcastReceiver.class);
        intent.setAction("com.amazon.klite.common.notifications.LOCAL_REMINDER_BROADCAST");
        intent.putExtra("reminder_index", index);
        intent.putExtra("reminder_region", RegionConfig.fromDevice(context)
                .countryCode);
        return PendingIntent.getBroadcast(context, index, intent, 0);
    }

    public static void scheduleReminders(Context context) {

        // The start timestamp marks that reminders were initialized; without it nothing is
        // scheduled.
        if (!Preferences.getGlobalInstance(context)
                .prefs.contains("local_reminders_scheduled")) {
            Log.w("LocalNotificationManager", "Attempted to setup reminders before initializing, local notifications cancelled.");
            return;
        }

        RegionConfig region = RegionConfig.fromDevice(context);
        long now = System.currentTimeMillis();
        long scheduledTimestamp = Preferences.getGlobalInstance(context).getLongOrNull(
                "local_reminders_scheduled");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        LocalNotification[] configs = LocalNotification.loadConfigurations(context);
        for (int i = 0; i < configs.length; i++) {
            // Reminders whose due time has already passed are skipped. With a start of T, now at
            // T+2h and delays of 1h and 24h, only the second alarm is set, for T+24h.
            if (now - scheduledTimestamp < configs[i].delayMillis) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, scheduledTimestamp + configs[i].delayMillis,
                        createReminderIntent(context, i));
            }
        }

        // Stores the full config count, including skipped reminders, so cancellation covers every
        // index.
        Preferences.getGlobalInstance(context)
                .prefs.edit().putInt("local_reminders_count", configs.length).apply();

        Log.d("LocalNotificationManager", "Local notifications successfully set up for "
                + region + " region");
    }

    public static void showReminderNotification(Context context, RegionConfig region, int index) {
        RegionConfig currentRegion = RegionConfig.fromDevice(context);
        // The region saved in the alarm's intent must match the current one, because index refers
        // to the array loaded for the current region.
        if (!currentRegion.equals(region)) {
            Log.d("LocalNotificationManager", "Region has changed from " + region + " to " + RegionConfig.fromDevice(context) + ", resetting reminders");
            resetReminders(context);
            return;
        }

        LocalNotification notification = LocalNotification.loadConfigurations(context)[index];
        String title = notification.title;
        String content = notification.content;
        String url = notification.url;

        OpenStoreUrlAction action = new OpenStoreUrlAction(url, true);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(action.buildUri());
        intent.putExtra("local_notifications", notification.metricSuffix);

        PendingIntent openURLPendingIntent =
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent logIntent = new Intent(context, NotificationDeletionService.class);
        logIntent.setAction(Intent.ACTION_SEND);
        logIntent.putExtra("local_notifications", notification.metricSuffix);
        // Fired when the user dismisses the notification, carrying the same metric suffix.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                logIntent, 0);

        // Passed as the notification tag with id 0, so reminders with the same title and content
        // replace each other while different ones are shown side by side.
        String randomNotificationId = title + content;

        Metrics.logAccumulatedEvent(Metrics.Screen.DEEP_LINK,
                Metrics.EventName.NOTIFICATION_COUNT, 1.0, context);
        NotificationBuilder.showNotification(context, title, content, null,
                null, Notification.PRIORITY_DEFAULT,
                Notification.VISIBILITY_PRIVATE, true, openURLPendingIntent, pendingIntent,
                "local_notification", "local_notification",
                randomNotificationId, 0);

        Metrics.logSuffixedEventCount(Metrics.Screen.NOTIFICATION, Metrics.EventName.LOCAL_NOTIFICATION_PUSHED,
                "_" + notification.metricSuffix, context);
    }

    public static void resetReminders(Context context) {

        RegionConfig region = RegionConfig.fromDevice(context);
        // Unsupported regions keep whatever alarms already exist.
        if (supportedRegions.contains(region)) {
            Log.d("LocalNotificationManager", "Resetting reminders, current region: " + region);
            cancelReminders(context);
            initializeReminders(context);
        } else {
            Log.w("LocalNotificationManager", "Current region " + region + " not supported, will not reset reminders.");
        }
    }

    public static void initializeReminders(Context context) {
        RegionConfig region = RegionConfig.fromDevice(context);
        if (!supportedRegions.contains(region)) {
            Log.w("LocalNotificationManager", "Attempted to initialize reminders for unsupported " + region + " region");
            return;
        }
        // Setting the timestamp to now restarts every delay from this moment.
        Preferences.getGlobalInstance(context)
                .setLong("local_reminders_scheduled", System.currentTimeMillis());
        scheduleReminders(context);

        Log.d("LocalNotificationManager", "Reminders initialized for " + region + " region");
    }

    public static void disableReminders(Context context) {
        cancelReminders(context);
        // Without this key, scheduleReminders exits early, so reminders stay off until
        // initializeReminders runs again.
        Preferences.getGlobalInstance(context)
                .remove(new String[]{"local_reminders_scheduled"});
    }

    private static void cancelReminders(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A count of zero, the default when nothing was scheduled, cancels nothing.
        int count = Preferences.getGlobalInstance(context)
                .prefs.getInt("local_reminders_count", 0);
        for (int i = 0; i < count; i++) {
            alarmManager.cancel(createReminderIntent(context, i));
        }
        Preferences.getGlobalInstance(context)
                .remove(new String[]{"local_reminders_count"});

        Log.d("LocalNotificationManager", "Local notifications cancelled.");
    }
}
