/*
 * When an alarm fires, shows the reminder notification for the region code and reminder index
 * carried in the intent extras. Nothing happens when the device is offline or the intent has no
 * extras. A partial wake lock is held while the notification is shown, so the CPU stays awake
 * until that work returns.
 */
package com.amazon.klite.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import unnamed.NetworkUtils;
import unnamed.RegionConfig;
import unnamed.LocalNotificationManager;

/**
 * A BroadcastReceiver launched from the system Alarm scheduler to signal that a scheduled
 * reminder is ready to be displayed to the user as a notification
 */
public class SystemAlarmBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "SystemAlarmBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent alarmIntent) {
        Bundle reminderExtras = alarmIntent.getExtras();

        boolean isOnline = NetworkUtils.isOnline(context);

        if (!isOnline) {
            return;
        }

        if (reminderExtras == null) {
            return;
        }

        // A missing index arrives as -1 and is passed on unchanged to showReminderNotification.
        int reminderIndex = reminderExtras.getInt("reminder_index", -1);
        // Null when the extra is absent; fromCountryCode receives it as is.
        String regionCode = reminderExtras.getString("reminder_region");

        RegionConfig region = RegionConfig.fromCountryCode(regionCode);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Any exception from showing the reminder is logged without its stack trace and swallowed,
        // and finally still releases the wake lock.
        try {
            wakeLock.acquire();
            LocalNotificationManager.showReminderNotification(context, region, reminderIndex);
        } catch (Exception e) {
            Log.e(TAG, "Failed to show notification");
        } finally {
            wakeLock.release();
        }
    }
}
