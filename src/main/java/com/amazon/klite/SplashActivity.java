/*
 * Shows a splash layout while up to two network requests and one timer run, then sends the user to
 * one of three next screens. Each of four steps calls routeNext once when it finishes: the
 * marketplace-info step (counted at once when both values are already stored), the two
 * remote-switch callbacks and a 750ms delay. routeNext counts these calls under the activity's
 * lock, and only the fourth call chooses a route. The two marketplace fields are shared between
 * the network listener and routeNext, which forwards them to the login screen.
 */
package com.amazon.klite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

import unnamed.AppUtils;
import unnamed.BuzzSyncHelper;
import unnamed.HttpRequest;
import unnamed.LocalNotificationManager;
import unnamed.LoginNavigator;
import unnamed.MapAccountHelper;
import unnamed.MarketplaceInfo;
import unnamed.Metrics;
import unnamed.NetworkManager;
import unnamed.PostRequest;
import unnamed.Preferences;
import unnamed.RegionConfig;
import unnamed.RemoteSwitch;
import unnamed.RequestResult;
import unnamed.StringUtils2;

/**
 * A splash screen that waits for its startup checks (marketplace info, the remote feature switches and a
 * short delay) and then sends the user on to user initialization, the country picker or LoginActivity.
 */

public class SplashActivity extends Activity {
    /**
     * Assigned only when the marketplace request succeeds and parses; if both values were already
     * stored this stays null, and the login extras then carry null.
     */
    String marketplaceCor; //Country of origin from the marketplace info request
    String marketplacePfm; //Preferred marketplace from the marketplace info request

    private int pendingChecks = 0; //Number of startup checks that have reported in

    /**
     * The possible next actions after the splash screen
     */
    static final class LaunchState {
        public static final int PREVIOUSLY_LOGGED_IN = 1; //A user has logged in on this device before
        public static final int MAIN = 2; //Send them to the country picker
        public static final int LOGIN = 3; //A user who has not used this device before.
        protected LaunchState() {}
    }

    /**
     * Synchronized so that callbacks arriving together cannot lose an increment, and so the count
     * is correct when the route is chosen.
     */
    final synchronized void routeNext() {
        pendingChecks++;
        // One for the marketplace step, one for each remote-switch onComplete, and one for the
        // delayed runnable posted in onCreate.
        int CHECKS_NEEDED = 4;

        //wait until every check has reported in
        if (pendingChecks < CHECKS_NEEDED) {
            // The first three calls only record that a step finished.
            return;
        }

        //decide which action to call on
        int launchState = LaunchState.LOGIN;
        // Example: a registered user whose country-picker flags are both false goes to user
        // initialization; if shouldShowCountryPicker is true and getGoToCountryPicker is false,
        // neither branch matches and LOGIN stays.
        if ((MapAccountHelper.isRegistered(this) ||
                MapAccountHelper.isAnonymousUser(this))
                && !LoginNavigator.shouldShowCountryPicker(this)
                && !LoginNavigator.getGoToCountryPicker(this)) {
            launchState = LaunchState.PREVIOUSLY_LOGGED_IN;
        } else if (LoginNavigator.getGoToCountryPicker(this)
                && !MapAccountHelper.isAnonymousUser(this)) {
            // An anonymous user with getGoToCountryPicker set fails this test and falls back to
            // LOGIN.
            launchState = LaunchState.MAIN;
        }

        //perform the action in context
        switch (launchState) {
            case LaunchState.LOGIN:
                Intent nextActivity = new Intent(this, LoginActivity.class);

                // Clears any activities above an existing LoginActivity so the splash is not left
                // underneath.
                nextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Pass on country of origin and preferred marketplace
                nextActivity.putExtra("cor", marketplaceCor);
                nextActivity.putExtra("pfm", marketplacePfm);

                LoginNavigator.applyDeepLink(this, nextActivity, null, true);

                LoginActivity.resetRefreshFlag();
                LoginActivity.setLastFontScale(getResources().getConfiguration().fontScale);
                startActivity(nextActivity);
                // Removes the splash so back navigation does not return to it.
                finish();
                break;
            case LaunchState.MAIN:
                // Opens the country picker with the account from a freshly built auth client.
                LoginNavigator.startCountryPicker(this, null, MapAccountHelper.newAuthClient(this).getAccount(), false, null);
                break;
            case LaunchState.PREVIOUSLY_LOGGED_IN:
                Log.i("SplashActivity", "User previously logged in");
                // Passes whether the user is anonymous, so the initialization step can tell the
                // two kinds of previous user apart.
                LoginNavigator.startUserInitialization(this, null, false, MapAccountHelper.isAnonymousUser(this), true, false, null, null);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        AppUtils.doNothing();

        Intent i = getIntent();
        if (i.hasExtra("local_notifications")) {
            // Prepends an underscore to the extra's value before it is passed as the event-name
            // suffix.
            String notificationType = "_" + i.getStringExtra("local_notifications");
            Metrics.logSuffixedEventCount(Metrics.Screen.NOTIFICATION,
                    Metrics.EventName.LOCAL_NOTIFICATION_TAPPED,
                    notificationType, this);
        }

        //Download the country of origin and preferred marketplace if either is missing
        if (StringUtils2.isBlank(MapAccountHelper.getCor(this)) ||
                StringUtils2.isBlank(MapAccountHelper.getPfm(this))) {
            // Reached only when either stored value is blank; otherwise the step is counted at
            // once below so the total can still reach four.
            String xBurstUrl = RegionConfig.fromDevice(this).serviceUriBuilder("/kindlelite/getMarketplaceInfoForIP").build().toString();
            final HttpRequest xBurstReq = new PostRequest("Marketplace Info IP", xBurstUrl).
                    addListener(new HttpRequest.ResponseListener() {
                        @Override
                        public final void onRequestComplete(RequestResult result) {
                            MarketplaceInfo mi = null;
                            if (result.success) {
                                try {
                                    // A parse failure is logged and leaves mi null, so the stored
                                    // values are not touched.
                                    mi = result.response.parseAs(MarketplaceInfo.class);
                                } catch (IOException e) {
                                    Log.e("SplashActivity", "Could not get Marketplace Info", e);
                                }

                                if (mi != null) {
                                    // Marketplace Info values
                                    marketplaceCor = StringUtils2.normalize(mi.countryOfOrigin);
                                    marketplacePfm = mi.preferredMarketplace;

                                    MapAccountHelper.setCor(SplashActivity.this, SplashActivity.this.marketplaceCor);
                                    MapAccountHelper.setPfm(SplashActivity.this, SplashActivity.this.marketplacePfm);
                                    // Runs after both new values are saved.
                                    LocalNotificationManager.resetReminders(SplashActivity.this);

                                    Log.i("SplashActivity", "MarketplaceInfo Request succeeded. " +
                                            "COR: " + marketplaceCor + " PFM: " + marketplacePfm);
                                }

                            } else {
                                Log.e("SplashActivity", "Could not get Marketplace Info",  result.exception);
                            }

                            // Every outcome, whether success, parse failure or request failure,
                            // counts this step, so the route is not held back by a failed
                            // download.
                            routeNext();
                        }
                    });
            // The listener runs when the request completes, which can be after the other steps
            // have reported.
            NetworkManager.getInstance().submit(xBurstReq);
        } else {
            routeNext();
        }

        // Pull feature switch remote launch flag
        final Preferences preferences = Preferences.getGlobalInstance(getApplicationContext());
        BuzzSyncHelper.fetchEnabledFlag(new RemoteSwitch.RemoteSwitchCallback() {
            @Override
            public void onResult(boolean enabled) {
                // Writes only when the remote value differs from the stored one, defaulting to
                // false when nothing is stored yet.
                if (preferences.getBoolean(
                        "SettingsFragment.buzz_feature_remote_enabled",
                        false) != enabled) {
                    preferences.setBoolean(
                            "SettingsFragment.buzz_feature_remote_enabled",
                            enabled);
                }
            }

            @Override
            public void onComplete() {
                // Counts this switch step.
                routeNext();
            }

            @Override
            public void onError(Exception e) {
                // Logs only; this handler does not call routeNext, and the stored flag keeps its
                // earlier value.
                Log.e("SplashActivity",
                        "Could not reach remote switch for buzz enabled - leaving " +
                                "user settings as is.", e);
            }

        });

        BuzzSyncHelper.fetchShareEnabledFlag(new RemoteSwitch.RemoteSwitchCallback() {
            @Override
            public void onResult(boolean enabled) {
                // Unlike the first switch, this one writes the value each time without comparing
                // it to the stored flag.
                preferences.setBoolean(
                        "SettingsFragment.buzz_share_feature_remote_enabled",
                        enabled);
            }

            @Override
            public void onComplete() {
                // Counts the share switch step.
                routeNext();
            }

            @Override
            public void onError(Exception e) {
                Log.e("SplashActivity",
                        "Could not reach remote switch for buzz share enabled - leaving " +
                                "user settings as is.", e);
            }

        });

        // Keep the splash screen up for at least 750ms
        AppUtils.postDelayed(750L, new Runnable() {
            @Override
            public void run() {
                // As the fourth counted step, this keeps routing from happening before the delay
                // ends even when the other three steps finish sooner.
                routeNext();
            }
        });


    }
}
