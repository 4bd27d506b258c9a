package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.amazon.klite.UserInitializationActivity;
import com.amazon.klite.countrypicker.CountryPickerActivity;

import java.util.Map;

public final class LoginNavigator {

    /**
     * Copies deep-link data to the intent being started: an explicit Uri wins, then the calling
     * intent's data, then, on app start only, the stored install referrer.
     */
    public static void applyDeepLink (
            final Activity callingActivity,
            Intent startedActivityIntent,
            Uri intentData,
            boolean isFromAppStart
    ) {
        if (intentData != null) {
            startedActivityIntent.setData(intentData);
            return;
        }

        // Apply deeplink params to startedActivityIntent from calling activity
        if (callingActivity.getIntent() != null) {
            startedActivityIntent.setData(callingActivity.getIntent().getData());

            // First try to use deep link intent data. If that is not there, try using install
            // referrer.
            if (startedActivityIntent.getData() == null) {
                // Supply deep link params from referrer (if available) over what's already in the
                // intent and drop referrer string.
                if (isFromAppStart) {
                    // The referrer is read once and removed, so it is applied at most once.
                    String referrerStr = Preferences.getInstance(callingActivity)
                            .getString(
                                    "referrer",
                                    null
                            );
                    Preferences.getInstance(callingActivity).remove(
                            new String[]{"referrer"}
                    );
                    Uri referrer = null;
                    if (!StringUtils2.isBlank(referrerStr)) {
                        Map<String, Object> params = AppUtils.parseQueryParameters(referrerStr);
                        if (params != null && params.containsKey("action")) {
                            Uri.Builder builder = new Uri.Builder();
                            builder.scheme("kindlelite");
                            builder.authority((String) params.get("action"));
                            if (params.containsKey("params")) {
                                builder.encodedQuery((String) params.get("params"));
                            }
                            builder.appendQueryParameter(
                                    "deep_link_type",
                                    "deferred"
                            );
                            referrer = builder.build();
                        }
                    }
                    startedActivityIntent.setData(referrer);
                }
            } else {
                // Local notification extras are moved only when the calling intent had deep-link
                // data.
                if (callingActivity.getIntent().hasExtra("local_notifications")) {
                    startedActivityIntent.putExtra(
                            "local_notifications",
                            callingActivity.getIntent().getStringExtra(
                                    "local_notifications"
                            )
                    );
                    callingActivity.getIntent().removeExtra(
                            "local_notifications"
                    );
                }
            }

            // Clearing the calling intent's data stops the same link from being handled again.
            callingActivity.getIntent().setData(null);
        }
    }

    /**
     * @param c the calling activity
     * @param pendingIntentParams information about the intent that needs
     *                            to be launched after routing
     * @param customerId the customer id to register this package for
     * @param transferAnonData passed on to the started activity
     */
    public static void startCountryPicker(
            Activity c,
            Uri pendingIntentParams,
            String customerId,
            boolean transferAnonData,
            String cor
    ) {
        MapAccountHelper.registerPackage(c, customerId);

        // Set before leaving, so the picker can be resumed later through getGoToCountryPicker.
        setGoToCountryPicker(c, true);

        // Navigate the user to the CountryPickerActivity.
        Intent updateLocale = new Intent(
                c.getApplicationContext(),
                CountryPickerActivity.class
        ).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK
        );
        updateLocale.putExtra("TransferAnonymousUserData", transferAnonData);
        updateLocale.putExtra("cor", cor);
        applyDeepLink(c, updateLocale, pendingIntentParams, false);
        AppUtils.startActivityAndFinish(c, updateLocale);
    }

    /**
     * @param c the calling activity
     * @param pendingIntent information about the intent that needs to be launched
     *                            after routing
     * @param recentlyLoggedIn if the user just signed in
     * @param anonUser if the user is an anonymous or authenticated user
     * @param shouldConsultInstallReferrer if true, the stored install referrer is used
     *                                     when no deep link data is present
     * @param transferAnonData passed on to the started activity
     */
    public static void startUserInitialization(
    		Activity c,
            Uri pendingIntent,
            boolean recentlyLoggedIn,
            boolean anonUser,
            boolean shouldConsultInstallReferrer,
            boolean transferAnonData,
            String cor,
            String pfm
    ) {
        // Only a fresh login records the login screen and starts a session.
        if (recentlyLoggedIn) {
            ReadingStreamsLogger.getInstance(c).recordScreen(
                    ReadingStreamsLogger.Screen.LOGIN
            );
            MetricsManager.getInstance(c).start();
        }

        Intent startHomeScreenService = new Intent(
                c,
                UserInitializationActivity.class
        ).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK
        );
        startHomeScreenService.putExtra(
                "RecentlyLoggedIn", recentlyLoggedIn
        );
        startHomeScreenService.putExtra(
                "TransferAnonymousUserData", transferAnonData
        );
        startHomeScreenService.putExtra(
                "AnonymousUser", anonUser
        );
        startHomeScreenService.putExtra(
                "cor", cor
        );
        startHomeScreenService.putExtra(
                "pfm", pfm
        );

        applyDeepLink(c, startHomeScreenService, pendingIntent, shouldConsultInstallReferrer);
        AppUtils.startActivityAndFinish(c, startHomeScreenService);
    }

    public static void startLoginFlow(Activity a, boolean transferAnonUserData) {
        // Begin the user initialization routine.
        startUserInitialization(
                a,
                null,
                true,
                false,
                false,
                transferAnonUserData,
                null,
                null
        );
    }

    /**
     * Shown only for a registered, non-anonymous account that differs from the last signed-in
     * user, a null last user included.
     */
    public static boolean shouldShowCountryPicker(Context c) {
        String lastLoggedInUserId = getLastLoggedUser(c);
        String customerId = MapAccountHelper.newAuthClient(c).getAccountId();
        
        return MapAccountHelper.isRegistered(c) &&
                !StringUtils2.areEqual(lastLoggedInUserId, customerId) &&
                !MapAccountHelper.isAnonymousUser(c);
    }

    public static String getLastLoggedUser(Context c) {
        return Preferences.getInstance(c).getString(
                "last_logged",
                null
        );
    }

    public static void setGoToCountryPicker(Context c, boolean value) {
        Preferences.getInstance(c).setBoolean("go_to_country_picker", value);
    }

    public static boolean getGoToCountryPicker(Context c) {
        return Preferences.getInstance(c).getBoolean("go_to_country_picker", false);
    }

}
