package com.amazon.klite.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import unnamed.LocalNotificationManager;
import unnamed.PushRegistrationManager;
import unnamed.StringUtils2;

/**
 * On boot completed, re-registers for device notifications and
 * re-initializes the alarms for local notifications.
 */
public class BootCompletedBroadcastReceiver extends BroadcastReceiver {

  private static final String TAG = "BootCompletedBroadcastReceiver";

  @Override
  public void onReceive(final Context context, final Intent intent) {
    // The receiver can be sent other actions; only boot completion goes on, and the constant comes
    // first so a null action compares as unequal.
    if (!StringUtils2.equals(Intent.ACTION_BOOT_COMPLETED, intent.getAction())) {
      return;
    }
    //Initiate registration for device notifications.
    Log.d(TAG, "Initiating registration for device notifications on boot completed");
    // Push registration is renewed before the reminders are scheduled.
    PushRegistrationManager.getInstance(context).reregister();

    //Try to reinstall local notification alarms also after device reboot.
    Log.d(TAG, "Trying to re-initialize alarms for local notifications on boot completed");
    // Scheduled alarms do not survive a reboot, so the reminders are set again here.
    LocalNotificationManager.scheduleReminders(context);
  }
}
