/*
 * Handles the install-referrer broadcast. When the referrer extra is present and non-empty, it
 * passes the referrer to ad registration, saves it in preferences under "referrer", and records
 * its decoded query parameters as login-screen data with the reading-streams logger. Reminders are
 * initialized on every broadcast, whether or not a referrer arrived.
 */
package com.amazon.klite.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Map;

import unnamed.AdRegistration;
import unnamed.AppUtils;
import unnamed.LocalNotificationManager;
import unnamed.Preferences;
import unnamed.ReadingStreamsLogger;
import unnamed.StringUtils2;

public class InstallReferrerBroadcastReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (!intent.hasExtra("referrer")) {
      String errormsg = String.format("The required intent extra '%s' was not found.", "referrer");
      Log.d("AdsRegistrationHelper", errormsg);
    } else {
      String referrer = intent.getStringExtra("referrer");
      // The referrer arrives URI-encoded. It is stored and handed to ad registration in that
      // encoded form and is decoded only for parsing, e.g. a%3D1%26b%3D2 becomes a=1&b=2 before it
      // is split into parameters.
      if(!StringUtils2.isEmpty(referrer)){
        Log.d("AdsRegistrationHelper", "URI encoded market referrer: " + referrer);
        AdRegistration.setReferrer(context, referrer);
        if(!StringUtils2.isEmpty(referrer)) {
          Preferences.getInstance(context).setString("referrer", referrer);
        }
        if (!StringUtils2.isEmpty(referrer)) {
          String actualReferrer = Uri.decode(referrer);
          Map<String, Object> referrerParamsMap = AppUtils.parseQueryParameters(actualReferrer);
          ReadingStreamsLogger.getInstance(context).recordScreenData(ReadingStreamsLogger.Screen.LOGIN, referrerParamsMap);
        }
        
      } else {
        String errormsg = "Market referrer argument was null or empty.";
        Log.d("AdsRegistrationHelper", errormsg);
      }
    }
    
    //Initialize the local notification reminder after install
    LocalNotificationManager.initializeReminders(context);
  }
}
