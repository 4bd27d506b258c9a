package unnamed;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.amazon.klite.R;
import com.amazon.klite.SplashActivity;
import com.amazon.klite.library.LibrarySyncService;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for signing in, registering and signing out through the MAP client, and for
 * reading PFM values, tokens and cookies of the current account.
 */
public final class MapAccountHelper {

    /**
     * Gets the user info for a given key
     *
     * @param c   used to obtain the app context to reduce subtle errors
     * @param key individual attributes that can be part of user account info
     */
    public static String getUserInfo(final Context c, final String key) {
        // A blank account id means nobody is signed in, so an empty string is returned without
        // asking PfmManager.
        MapAuthClient mapAuthClient = newAuthClient(c);
        final String accountId = mapAuthClient.getAccountId();
        if (StringUtils2.isBlank(accountId)) {
            return "";
        }
        // Unlike fetchCustomerPfm, the key is passed as given, without the package-name prefix.
        Bundle resultBundle = PfmManager.getInstance(c).fetchPfmBundle(accountId, key);
        String userInfo = PfmManager.extractPfm(resultBundle);
        Log.i("MAP", String.format("Getting user info: %s", key));
        return userInfo;
    }

    /**
     * A null first part yields only the second part, so ("pkg", "key") gives "pkg/key" and (null,
     * "key") gives "key".
     */
    private static String joinPath(String first, String second) {
        if (first == null) {
            return second;
        }
        return String.format("%s/%s", first, second);
    }

    /**
     * Convert a Map to a String representation of cookies.
     */
    public static String toCookieString(Map<String, String> cookies) {
        // Entries are joined with "; ", so {a=1, b=2} becomes "a=1; b=2" in the map's iteration
        // order, which a HashMap does not fix.
        List<String> cookieStrings = new ArrayList<String>();
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            cookieStrings.add(entry.getKey() + "=" + entry.getValue());
        }
        return StringUtils2.join(cookieStrings, "; ");
    }

    /**
     * Parse a set of cookie key value pairs to a map.
     */
    public static Map<String, String> parseCookies(String[] cookieKeys) {
        Map<String, String> cookies = new HashMap<String, String>();
        // Only a leading name of letters and hyphens followed by a value ending in ';' is taken,
        // so "x-fsn=abc; Path=/" gives x-fsn -> abc, and "name=value" with no ';' is skipped.
        final Pattern pattern = Pattern.compile("^([a-zA-Z-]+)=([^;]+);");

        // Later entries with the same name replace earlier ones. A result without cookie keys
        // gives no cookies.
        if (cookieKeys == null) {
            return cookies;
        }
        for (String s : cookieKeys) {
            Matcher matcher = pattern.matcher(s);
            if (matcher.find()) {
                cookies.put(matcher.group(1), matcher.group(2));
            }
        }

        return cookies;
    }

    /**
     * Registers this App as a credential provider for the given account.
     *
     * @param activity    to register with Map
     * @param customerId  registered with MAP
     */
    public static void registerPackage(final Activity activity, final String customerId) {

        // An empty customer id skips registration entirely.
        if (StringUtils2.isEmpty(customerId)) {
            return;
        }

        AppRegistrar registrar = new AppRegistrar(activity);

        AppRegistrar.PackageCredential packageCredential = new AppRegistrar.PackageCredential(activity.getPackageName());

        // The array form of registration is tried only when registering the single credential
        // returns false.
        if (!registrar.registerCredential(customerId, packageCredential)) {
            registrar.registerCredentials(
                    customerId,
                    new AppRegistrar.Credential[]{
                            new AppRegistrar.PackageCredential(activity.getPackageName())
                    }
            );
        }

    }

    /**
     * Routes to the appropriate activity depending on whether the user needs
     * to select a target marketplace or has been already directed to the
     * appropriate marketplace.
     *
     *
     * @param activity    the activity
     * @param customerId
     * @param pendingIntentParams information about the intent that needs
     *                            to be launched after routing
     * @param promptUserForCountrySelection indicate if we should prompt
     *                                      the user for country selection
     * @param convertAnonymousUser true if we are converting anonymous user
     *                             to an authenticated one
     * @param transferAnonymousUserData true if we should transfer data
     *                                  from anonymous to an authenticated
     *                                  user
     */
    public static void routeAfterLogin(
            final Activity activity,
            final String customerId,
            final Uri pendingIntentParams,
            final boolean promptUserForCountrySelection,
            final boolean convertAnonymousUser,
            final boolean transferAnonymousUserData,
            final String cor
    ) {
        // The conversion metric is logged before the metrics manager is released.
        if (convertAnonymousUser) {
            Metrics.logAccumulatedEvent(
                    Metrics.Screen.LOGIN,
                    Metrics.EventName.CONVERT_AA_TO_AUTH,
                    1.0,
                    activity
            );
            MetricsManager.getInstance(activity).release();
        }

        // The country picker registers the package itself, so this path returns before
        // registerPackage.
        if (promptUserForCountrySelection) {
            LoginNavigator.startCountryPicker(
                    activity,
                    pendingIntentParams,
                    customerId,
                    transferAnonymousUserData,
                    cor
            );
            return;
        }
        registerPackage(activity, customerId);

        // No cor or pfm is passed on this path, and the install referrer is not consulted.
        LoginNavigator.startUserInitialization(
                activity,
                pendingIntentParams,
                true,
                false,
                false,
                transferAnonymousUserData,
                null,
                null
        );
    }

    public static void showErrorDialog(
            Activity activity,
            String message,
            boolean isNetworkError,
            int error
    ) {
        // Network errors get a code-specific dialog; other errors show the given message under a
        // generic title.
        if (isNetworkError) {
            Metrics.logAccumulatedEvent(
                    Metrics.Screen.LOGIN,
                    Metrics.EventName.NO_NETWORK_ERROR_DIALOG,
                    1.0,
                    activity.getApplicationContext()
            );
            MessageDialog.showErrorDialogForCode(activity, error);
        } else {
            String errorMessage = activity.getString(R.string.error_dialog_generic_error_title);
            MessageDialog.showOkDialog(activity, errorMessage, message, error, null);
        }
    }

    /**
     * Registers a new account using the MAP Authentication SDK.
     *
     * @param callback used to notify registration results
     */
    public static void registerAccount(
            final Activity activity,
            final AuthRequest2 authRequest,
            final LoginCallback callback
    ) {
        MapAuthClient mapAuthClient = newAuthClient(
                activity.getApplicationContext()
        );
        Context c = activity.getApplicationContext();
        Bundle options = new Bundle();
        RegionConfig regionConfig = RegionConfig.fromDevice(c);
        Marketplace marketplace = Marketplace.fromLocale(c);

        Bundle requestParameters = new Bundle();
        requestParameters.putString("pageId", c.getString(R.string.map_page_id));
        requestParameters.putString("openid.assoc_handle", regionConfig.appName);
        // The request parameters travel as a nested bundle under their own options key.
        options.putBundle("com.amazon.identity.ap.request.parameters", requestParameters);

        options.putString("com.amazon.identity.ap.domain", marketplace.domain);

        // Keep the other accounts on the device as secondary accounts.
        options.putBoolean(
                "com.amazon.dcp.sso.AddAccount.options.AddAsSecondary",
                true
        );

        options.putSerializable(
                "progressbar_state",
                MapAuthClient.AuthPortalOptions.ProgressStyle.SPINNER_MEDIUM
        );

        options.putSerializable(
                "progressbar_position",
                MapAuthClient.AuthPortalOptions.ProgressPosition.CENTER_CENTER
        );

        options.putInt(
                "AuthPortalActivityUIOptions.requestedOrientation",
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        );

        mapAuthClient.startRegistration(activity, authRequest, options, new AuthCallback() {
            @Override
            public void onSuccess(Bundle result) {
                final String customerId = result.getString(
                        "com.amazon.dcp.sso.property.account.acctId"
                );
                final boolean isNewAccount = result.getBoolean(
                        "com.amazon.identity.auth.device.accountManager.newaccount"
                );

                Log.i("MAP", "Successfully registered");

                callback.onSuccess(customerId, isNewAccount);
            }

            @Override
            public void onError(Bundle result) {
                // Codes 1 and 3 map to error 100 with the MAP message, and code 4 is a user
                // cancel.
                int errorCode = result.getInt("com.amazon.dcp.sso.ErrorCode");
                String error = result.getString("com.amazon.dcp.sso.ErrorMessage");
                switch (errorCode) {
                    case 1:
                    case 3: {
                        Log.e(
                                "MAP",
                                "Error (" + errorCode + "): " + error
                        );
                        callback.onError(100, error);
                        break;
                    }

                    case 4: {
                        // The user left the sign-in flow.
                        Log.i("MAP", "User exit");
                        callback.onCancel();
                        break;
                    }

                    // Any other code still counts as success when the result carries an account
                    // id, reported as not new.
                    default: {

                        // An account id in the error result means the account is
                        // already registered with MAP.
                        final String customerId = result.getString(
                                "com.amazon.dcp.sso.property.account.acctId"
                        );
                        if (!StringUtils2.isBlank(customerId)) {
                            Log.i("MAP", "Successfully logged in with " +
                                    "account already registered with MAP");
                            callback.onSuccess(customerId, false);
                            return;
                        }

                        Log.e(
                                "MAP",
                                "Registration failed (" + errorCode + "): " + error
                        );

                        // Offline failures are reported as 200 with the MAP message; online ones
                        // as 100 with a generic message.
                        if (!NetworkUtils.isOnline(activity)) {
                            callback.onError(200, error);
                            return;
                        }

                        callback.onError(
                                100,
                                activity.getString(R.string.error_dialog_generic_login_error_message)
                        );
                    }
                }
            }
        });
    }

    /**
     * Dismisses the progress dialog and goes to the splash screen.
     */
    private static void dismissAndShowSplash(Context context, LoadingDialog progressDialog) {
        // Dismissing a dialog whose window is gone can throw IllegalArgumentException; it is
        // logged so the splash screen still opens.
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException exception) {
            Log.e("MAP", "Error Dismissing Dialog", exception);
        }

        // go to the splash screen
        Intent i = new Intent(context, SplashActivity.class);
        // NEW_TASK is needed because the context may be an application context rather than an
        // activity.
        i.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK
        );
        context.startActivity(i);
    }

    /**
     * Retrieves a PFM Bundle and returns a String instance.
     *
     * @param context used to obtain the app context to reduce subtle errors.
     * @param key individual attributes that can be part of user PFM
     * @param callback used to return result in a thread safe manner
     */
    public static void fetchCustomerPfm(
            final Context context,
            final String key,
            final PfmCallback callback
    ) {
        MapAuthClient mapAuthClient = newAuthClient(context);
        final String accountId = mapAuthClient.getAccountId();
        // Without an account, onFailure is called and onResult never is.
        if (StringUtils2.isBlank(accountId)) {
            callback.onFailure();
            return;
        }

        EnumSet<PfmManager.PfmFetchOption> fetchOptions = EnumSet.noneOf(PfmManager.PfmFetchOption.class);
        fetchOptions.add(PfmManager.PfmFetchOption.ForceRefresh);

        // Here the key is prefixed with the package name, as "pkg/key".
        final String keyName = joinPath(context.getPackageName(), key);

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            private String fetchPfm() {
                ResultFuture<Bundle> futureBundle = PfmManager
                        .getInstance(context)
                        .fetchPfmAsync(accountId, keyName, fetchOptions);
                Bundle resultBundle;
                try {
                    // Blocks the background thread; any failure yields null, which onResult then
                    // receives.
                    resultBundle = futureBundle.get();
                } catch (AuthException|InterruptedException|ExecutionException e) {
                    Log.e("MAP", "Failed to get customer PFM", e);
                    return null;
                }
                return PfmManager.extractPfm(resultBundle);
            }

            @Override
            protected String doInBackground(Void... params) {
                return fetchPfm();
            }

            @Override
            protected void onPostExecute(String pfm) {
                // Runs on the main thread and may be given null.
                callback.onResult(pfm);
            }

        };

        task.execute();
    }

    public static void fetchFsnToken(
            final Context context,
            final String packageName,
            final TokenCallback callback
    ) {
        // Anonymous users get a null token through onSuccess rather than a failure.
        if (isAnonymousUser(context)) {
            callback.onSuccess(null);
            return;
        }

        new TokenRequester(context).requestToken(
                packageName,
                joinPath(context.getPackageName(), "com.amazon.identity.cookies.xfsn"),
                null,
                new AuthCallback() {

                    @Override
                    public void onSuccess(final Bundle bundle) {
                        // Both outcomes are posted through AppUtils.post before the callback is
                        // called.
                        AppUtils.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        String value = bundle.getString("value_key");
                                        // A success bundle with no value is reported as a failure
                                        // with a null bundle.
                                        if (value == null) {
                                            callback.onFailure(null);
                                        } else {
                                            callback.onSuccess(value);
                                        }
                                    }
                                }
                        );
                    }

                    @Override
                    public void onError(final Bundle bundle) {
                        AppUtils.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFailure(bundle);
                                    }
                                }
                        );
                    }

                }
        );
    }

    public static void refreshStoredValue(
            final Context context,
            final String key,
            final String storedName,
            final TokenResultCallback callback
    ) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return getPfmBlocking(context, key);
            }

            @Override
            protected void onPostExecute(String value) {
                // Only a non-empty value is stored, so a failed refresh keeps the previous stored
                // value while the callback still gets the null or empty one.
                if (!StringUtils2.isEmpty(value)) {
                    Log.i("MAP", key + " refreshed: " + value);
                    Preferences.getInstance(context).setString(storedName, value);
                } else {
                    Log.w("MAP", key + " failed to refresh. " + key + " is empty.");
                }
                if (callback != null) {
                    callback.onResult(value);
                }
            }
        };
        task.execute();
    }

    /**
     * De-registers the current account once the library sync has finished,
     * then returns to the splash screen.
     */
    public static void deregister(final Context context, final boolean notify) {

        // A null context does nothing.
        if (context == null) {
            return;
        }

        final MapAuthClient mapAuthClient = newAuthClient(context);

        final LoadingDialog progressDialog = new LoadingDialog(
                context,
                context.getString(R.string.deregister_progress_dialog_text)
        );

        if (notify) {
            progressDialog.show();
        }

        DeregisterCallback deregisterCallback = new DeregisterCallback() {

            @Override
            public void onComplete() {
                // The account id is read again once the sync has finished, not when deregister was
                // called.
                String customerId = newAuthClient(context).getAccountId();
                mapAuthClient.deregisterAccount(customerId, new AuthCallback() {
                    @Override
                    public void onSuccess(Bundle result) {
                        Metrics.reset();
                        MetricsManager.getInstance(context).release();

                        // Outside beta builds, local data is not cleared before going to the
                        // splash screen.
                        if (!AppUtils.isBeta(context)) {
                            dismissAndShowSplash(context, progressDialog);
                            return;
                        }

                        // clearAllData blocks on executor shutdown and file deletion, so it runs
                        // off the main thread.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                clearAllData(context);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                dismissAndShowSplash(context, progressDialog);
                            }
                        }.execute();

                    }

                    @Override
                    public void onError(Bundle result) {
                        // On failure, the dialog stays open and the splash screen is not shown.
                        int errorCode = result.getInt("com.amazon.dcp.sso.ErrorCode");
                        String error = result.getString("com.amazon.dcp.sso.ErrorMessage");

                        Log.e("MAP", "De-registration failed ("
                                + errorCode + "): " + error);
                    }
                });

                // The logout action is recorded as soon as deregistration starts, whatever its
                // outcome.
                ReadingStreamsLogger.getInstance(context).recordAction(
                        ReadingStreamsLogger.Screen.SETTINGS,
                        ReadingStreamsLogger.ActionEvent.LOGOUT
                );
            }

        };

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            private Void waitForSync() {
                final CountDownLatch countDownLatch = new CountDownLatch(1);

                LibrarySyncService.startSyncWithCallback(
                        context,
                        new LibrarySyncService.SyncCallback() {
                            @Override
                            public void onTerminated() {
                                countDownLatch.countDown();
                            }
                        }
                );

                try {
                    // Waits with no timeout, so a sync that never ends keeps this task running
                    // forever.
                    countDownLatch.await();
                } catch (InterruptedException e) {
                    Log.e("MAP", "Error trying to reset current syncmetadata user", e);
                }
                return null;
            }

            @Override
            protected Void doInBackground(Void... params) {
                return waitForSync();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                deregisterCallback.onComplete();
            }

        };
        task.execute();
    }

    public static boolean isRegistered(Context c) {
        // Any non-null id counts as registered, including an empty one.
        return newAuthClient(c).getAccountId() != null;
    }

    /**
     * Opens a new HttpUrlConnection with the authenticated HTTP
     * decorator for the current account.
     *
     * @param c used to obtain the app context to reduce subtle errors
     * @param url the server URL to be fetched
     */
    public static HttpURLConnection openAuthenticatedConnection(Context c, String url) throws
            IOException {
        AuthenticatorBuilder builder = new AuthenticatorBuilder(
                c,
                newAuthClient(c).getAccountId()
        );
        ConnectionConfig config = builder.forType(AuthenticatorType.ADPAuthenticator);
        // The connection is decorated with ADP authentication for the current account id.
        return ConnectionDecorator.open(new URL(url), config);
    }

    /**
     * Determine whether the current user is designated as an anonymous,
     * non-registered guest user.
     *
     * @param context an instance of the {@link Context} calling this method
     * @return true if the current user is an anonymous guest, false if the
     *         user is an authenticated user
     */
    public static boolean isAnonymousUser(final Context context) {
        return Preferences.getInstance(context).getBoolean("anonymous_user", false);
    }

    /**
     * Gets the PFM String for a given key by blocking the current thread until the PFM retrieval
     * procedure completes.
     *
     * @param c used to obtain the app context to reduce subtle errors
     * @param key individual attributes that can be part of user account info
     */
    public static String getPfmBlocking(Context c, String key) {
        MapAuthClient mapAuthClient = newAuthClient(c);
        // The account id is not checked here, and the key is used without a package prefix.
        final String accountId = mapAuthClient.getAccountId();
        PfmManager pfmManager = PfmManager.getInstance(c);
        EnumSet<PfmManager.PfmFetchOption> fetchOptions = EnumSet.noneOf(PfmManager.PfmFetchOption.class);
        fetchOptions.add(PfmManager.PfmFetchOption.ForceRefresh);
        ResultFuture<Bundle> futureResponse = pfmManager.fetchPfmAsync(
                accountId, key, fetchOptions
        );
        Bundle resultBundle;
        try {
            // Blocks the calling thread, so callers must not be on the main thread; failures
            // return null.
            resultBundle = futureResponse.get();
        } catch (AuthException|InterruptedException|ExecutionException e) {
            return null;
        }
        return PfmManager.extractPfm(resultBundle);
    }

    /**
     * Create a new auth client instance.
     *
     * @param c uses to obtain the app context to reduce subtle errors
     */
    public static MapAuthClient newAuthClient(final Context c) {
        return new MapAuthClient(c);
    }

    /**
     * Clears the preferences, cookies, caches and stored content of the current user.
     *
     * @param context used to obtain the app context to reduce subtle errors
     */
    public static synchronized void clearAllData(final Context context) {
        Preferences.getInstance(context).prefs.edit().clear().apply();
        clearCookies(context);
        // The library database holds the books, their reading progress and the sync metadata.
        LibraryDatabase.getInstance(context).resetDatabase();
        LibrarySyncService.clearSyncState(context);
        ArticleDatabase.getInstance(context).reset();
        BuzzSyncHelper.deleteStaleFiles(context);
        DataUsageDatabase.getInstance(context).clearUsage();
        BookmarkDatabase.getInstance(context).deleteDatabase(context);
        HomeDatabaseHelper.getInstance(context).deleteAll();

        // Stop the book downloads and drop the cached book content.
        Log.i("ContentManager", "About to terminate Content Manager");
        FullBookDownloadManager.getInstance(context).reset();
        PartialBookDownloadManager.getInstance(context).reset();
        Log.i("ContentManager", "Download threads shutdown.");
        context.deleteDatabase("book_cache");
        try {
            // Any failed deletion throws, as a partly cleared cache would mix two users' books.
            FileUtils.deleteDirectory(new File(context.getFilesDir(), "books"));
        } catch (IOException e) {
            throw new RuntimeException("Error clearing cached content", e);
        }
        Log.i("ContentManager", "Cached data cleaned up.");

        CoverImageDownloadService.getInstance(context).clearCache();
        HomeImageDownloader.getInstance(context).clearCache();
        BuzzImageDownloadService.getInstance(context).clearCache();
        LocalNotificationManager.disableReminders(context);
        ((NotificationManager) context.getSystemService("notification")).cancelAll();

        // Remove the bookmarked articles.
        BuzzDatabaseHelper.clearBatchIds(context);
        File bookmarkDirectory = BuzzArticle.getCacheDir(context);
        try {
            // A failed directory delete is only logged.
            FileUtils.deleteDirectory(bookmarkDirectory);
        } catch (IOException e) {
            Log.e("BookmarkManager", "Could not delete bookmarked articles directory", e);
        }

        MetricsManager.getInstance(context).release();
    }

    /**
     * Stores the given pfm in the preferences.
     *
     * @param context used to obtain the app context to reduce subtle errors.
     * @param pfm the pfm value to store
     */
    public static void setPfm(final Context context, String pfm) {
            Preferences.getInstance(context).setString("pfm", pfm);
    }

    /**
     * Remove cookies from the cookie manager
     */
    public static void clearCookies(Context context) {
        // API 22 and up use removeAllCookies and flush; older versions use CookieSyncManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.i("MAP", "Using clearCookies code for API >=" +
                    Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            Log.i("MAP", "Using clearCookies code for API <" +
                    Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * An anonymous user has no profile, so the one of an earlier account is dropped.
     */
    public static void initAnonymousUser(Context context) {
        AccountProfile.getInstance(context).setName(null);
    }

    public static void setCor(Context context, String cor) {
        Preferences.getInstance(context).setString("cor", cor);
    }

    public static String getPfm(Context context) {
        return Preferences.getInstance(context).getString("pfm", null);
    }

    public static String getCor(Context context) {
        return Preferences.getInstance(context).getString("cor", null);
    }


    /**
     * Reports whether a refresh succeeded.
     */
    public interface RefreshListener {
        void onSuccess();
        void onFailure();
    }

    public interface CookieKeysCallback {
        void onKeysReceived(String[] keys);
        void onFailure();
    }

    public interface TokenCallback {
        void onFailure(Bundle error);
        void onSuccess(String token);
    }

    public interface PfmCallback {
        void onResult(String pfm);
        void onFailure();
    }

    public interface DeregisterCallback {
        void onComplete();
    }

    /**
     * error is 100 for a general failure and 200 when the device is offline.
     */
    public interface LoginCallback {
        void onError(int error, String message);
        void onSuccess(String customerId, boolean isNewAccount);
        void onCancel();
    }

    /**
     * Stores a synced profile; a failed sync keeps the profile stored before.
     */
    public static final class ProfileResultHandler {
        private final Context context;

        public ProfileResultHandler(Context context) {
            this.context = context.getApplicationContext();
        }

        void onProfile(String name) {
            Log.i("MAP", "Profile synced");
            AccountProfile.getInstance(context).setName(name);
        }
    }

    /**
     * Passes the answer of a profile request to its handler.
     */
    public static final class ProfileResponseListener {
        private final ProfileResultHandler handler;

        public ProfileResponseListener(ProfileResultHandler handler) {
            this.handler = handler;
        }

        void onResponse(String name) {
            handler.onProfile(name);
        }

        void onFailure() {
            Log.w("MAP", "Profile sync failed");
        }
    }

    public interface TokenResultCallback {
        void onResult(String token);
    }
}
