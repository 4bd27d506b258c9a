/*
 * End-to-end Robolectric tests of sign-in, guest use, account creation, single sign-on and account
 * removal. Each test starts on a fresh application and a StubServer serving a copy of the test
 * data. It drives the real activities by starting each intent the previous one fired, taps views
 * by their shown text, and runs the app's queued job work and main looper between steps so
 * background calls can finish. Assertions then read the started intents' extras and the stored
 * preferences and account values. Tests that stop or restart the server replace the field, so
 * tearDown stops only a live server.
 */
package com.amazon.klite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import com.amazon.klite.countrypicker.CountryPickerActivity;

import stubs.server.StubServer;
import unnamed.AccountProfile;
import unnamed.AuthCallback;
import unnamed.AuthRequest2;
import unnamed.CountryLocale;
import unnamed.LoginNavigator;
import unnamed.MapAccountHelper;
import unnamed.MapAuthClient;
import unnamed.Preferences;

/** The account jobs, each walked from the launcher through the real activities. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class AccountTest {
    /**
     * Replaced or nulled by tests that stop the server, which is why tearDown must check it.
     */
    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Must come before anything reads preferences, so that this test's application, not an
        // earlier one's, owns the singletons.
        AppTestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        File data = AppTestSupport.copyOfData();
        // Overwrites the copy's marketplaces file with a single row. This is why marketplace
        // lookups in these tests yield country BR and pfm A2Q3Y263D00KWC.
        Files.write(new File(data, "marketplaces.tsv").toPath(),
                "*\tBR\tA2Q3Y263D00KWC\n".getBytes(StandardCharsets.UTF_8));
        server = StubServer.start(data);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the activity an intent names, as Android would. */
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // Robolectric needs the class, so the component's class name is loaded and checked to be
        // an Activity. setup() then takes it through create, start, resume and visible.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The intent the activity starts next, running the app's background work meanwhile. */
    private static Intent next(Activity activity) throws Exception {
        // Each round runs all queued job work, then polls the main looper for up to 200 ms. A
        // start that depends on background results is therefore seen once the work lands. The 20 s
        // deadline is checked only between rounds.
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (System.nanoTime() < end) {
            JobWork.runAll(Duration.ofSeconds(20));
            Intent next = AppTestSupport.nextStartedActivity(activity, Duration.ofMillis(200));
            if (next != null) {
                return next;
            }
        }
        throw new AssertionError(activity.getClass().getSimpleName() + " started nothing");
    }

    private static void assertStarts(Class<?> expected, Intent intent) {
        // Compares class names because the intent carries only the component name, not a Class.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    private Activity launchToLogin() throws Exception {
        // Uses the package's launcher intent, so the test starts from whatever activity the
        // manifest declares as the entry point.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent login = next(start(launch));
        // With no stored user, the launcher's first move is to LoginActivity.
        assertStarts(LoginActivity.class, login);
        return start(login);
    }

    private static void tap(Activity activity, String text) {
        // Searches the whole window, so text inside any visible view counts; a missing text fails
        // the test rather than clicking nothing.
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        // A tap on a view that takes no clicks goes to the nearest one around it that does.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        // performClick runs the listener directly, so no touch events or pressed state are
        // involved.
        view.performClick();
    }

    private static View find(View view, String text) {
        return AppTestSupport.findShown(view, text);
    }

    private String string(int id) {
        return context.getString(id);
    }

    /** An account another app put on the device, through the sign-in SDK. */
    private String accountOnDevice() throws Exception {
        // A one-slot array lets the callback write the id from inside the anonymous class.
        String[] id = new String[1];
        MapAuthClient client = MapAccountHelper.newAuthClient(context);
        // Registers through a throwaway activity and the SDK client, not the app's own login flow,
        // so the account exists before the app starts.
        client.startRegistration(Robolectric.buildActivity(Activity.class).setup().get(), AuthRequest2.WebviewSignin, new Bundle(),
                new AuthCallback() {
                    @Override
                    public void onSuccess(Bundle result) {
                        id[0] = result.getString("com.amazon.dcp.sso.property.account.acctId");
                    }

                    @Override
                    public void onError(Bundle result) {
                        throw new AssertionError(result);
                    }
                });
        // Blocks until the callback has fired, failing after 10 s; an error callback fails the
        // test by throwing.
        AppTestSupport.idleUntil(() -> id[0] != null, Duration.ofSeconds(10));
        return id[0];
    }

    private Preferences prefs() {
        return Preferences.getInstance(context);
    }

    /** Jobs 1, 5 and 6: an existing customer signs in, is set up, onboarded, and reaches the main screen. */
    @Test
    public void signInWithExistingAccountSetsUpOnboardsAndOpensMain() throws Exception {
        Activity login = launchToLogin();

        tap(login, "Sign in");
        Intent setup = next(login);

        // Sign-in routes through user setup first, flagged as a fresh login.
        assertStarts(UserInitializationActivity.class, setup);
        assertTrue(setup.getBooleanExtra("RecentlyLoggedIn", false));
        Intent onboarding = next(start(setup));
        assertStarts(OnBoardingActivity.class, onboarding);
        // The account registered by sign-in is the one the app records as the last logged user.
        String accountId = MapAccountHelper.newAuthClient(context).getAccountId();
        assertEquals(accountId, prefs().getString("last_logged", null));
        assertFalse(MapAccountHelper.isAnonymousUser(context));
        // The marketplace lookup put the device in BR: its customer signed in, named by the profile request.
        assertEquals("Maria", AccountProfile.getInstance(context).getName());
        assertEquals("BR", MapAccountHelper.getCor(context));
        // Setup unpacks the renderer page and the fallback UI fonts into the app's files
        // directory.
        assertTrue(new File(context.getFilesDir(), "renderer/index.html").isFile());
        assertTrue(new File(context.getFilesDir(), "ui_fonts/NotoSansDevanagariUI-Regular.ttf").isFile());

        Activity page = start(onboarding);
        WebView webView = (WebView) page.findViewById(R.id.web_view);
        // The onboarding page URL is built from the country, here BR from the marketplace lookup.
        assertEquals("https://onboarding.example/BR/main.html", shadowOf(webView).getLastLoadedUrl());
        // tapInPage fetches the page from the server and calls the bridge method behind the
        // button's onclick.
        assertTrue(AppTestSupport.tapInPage(webView, "Começar a ler"));
        Intent main = next(page);

        assertStarts(MainActivity.class, main);
        assertTrue(main.getBooleanExtra("RecentlyLoggedIn", false));
        // Finishing onboarding clears the flag. It is read here with a true default, so a missing
        // key fails.
        assertFalse(prefs().getBoolean("show_on_boarding_screen", true));
    }

    @Test
    public void signInErrorShowsTheErrorDialogAndStaysOnLogin() throws Exception {
        Activity login = launchToLogin();
        // Stopping the server makes every sign-in call fail. Nulling the field keeps tearDown from
        // stopping it twice.
        server.stop();
        server = null;

        tap(login, "Sign in");

        // No activity start within 3 s shows that the app stayed on the login screen.
        assertNull(AppTestSupport.nextStartedActivity(login, Duration.ofSeconds(3)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(find(dialog.getWindow().getDecorView(), string(R.string.error_dialog_generic_error_title)));
        assertNotNull(find(dialog.getWindow().getDecorView(), string(R.string.error_dialog_generic_login_error_message)));
        // A failed sign-in leaves no account on the device.
        assertNull(MapAccountHelper.newAuthClient(context).getAccountId());
    }

    /** A new account picks its country, then sign-in goes on to the main screen for a user without a profile name. */
    @Test
    public void newAccountPicksCountryThenLoginFlowResumes() throws Exception {
        Activity login = launchToLogin();
        tap(login, "Create an account");
        Intent pickerIntent = next(login);
        assertStarts(CountryPickerActivity.class, pickerIntent);
        // The flag that sends sign-in to the picker is set before the picker opens, and further
        // down it is cleared once the country is chosen.
        assertTrue(LoginNavigator.getGoToCountryPicker(context));

        Activity picker = start(pickerIntent);
        assertNotNull("the stored country is the default", find(picker.getWindow().getDecorView(), "Brazil"));
        // The email arrives from the profile call in the background.
        AppTestSupport.idleUntil(() -> find(picker.getWindow().getDecorView(), "new-reader-1@mail.example") != null, Duration.ofSeconds(10));
        // Opens the picker dialog; its list is read from the latest dialog, not from the activity.
        tap(picker, "Change");
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.picker_dialog_list_view);
        int andorra = -1;
        // Counts the restricted ISO countries, so the list size below must equal all ISO countries
        // less that count.
        int restricted = 0;
        for (String country : Locale.getISOCountries()) {
            restricted += CountryLocale.isRestrictedCountry(country) ? 1 : 0;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String country = ((CountryLocale) list.getAdapter().getItem(i)).locale.getCountry();
            // Every listed country must be one the app allows.
            assertFalse(country, CountryLocale.isRestrictedCountry(country));
            if (country.equals("AD")) {
                andorra = i;
            }
        }
        assertEquals(Locale.getISOCountries().length - restricted, list.getAdapter().getCount());
        // Selects AD by its position; andorra stays -1 if AD is not in the list.
        list.performItemClick(null, andorra, andorra);
        tap(picker, "Continue");
        Intent setup = next(picker);

        assertStarts(UserInitializationActivity.class, setup);
        assertTrue(setup.getBooleanExtra("RecentlyLoggedIn", false));
        assertFalse(LoginNavigator.getGoToCountryPicker(context));
        Intent main = next(start(setup));
        assertStarts(MainActivity.class, main);
        assertTrue(main.getBooleanExtra("RecentlyLoggedIn", false));
        // User setup refreshed the country from the service, which stored the picked one.
        assertEquals("AD", MapAccountHelper.getCor(context));
    }

    @Test
    public void countryPickerServerErrorKeepsTheUserOnThePicker() throws Exception {
        Activity login = launchToLogin();
        tap(login, "Create an account");
        Activity picker = start(next(login));
        // A restarted service no longer knows this device's signing key.
        server.stop();
        server = StubServer.start(AppTestSupport.copyOfData());

        tap(picker, "Continue");

        // Together, the checks below show that a failed save leaves the user on the same picker,
        // able to try again.
        assertNull(AppTestSupport.nextStartedActivity(picker, Duration.ofSeconds(3)));
        assertFalse(picker.isFinishing());
        assertTrue(LoginNavigator.getGoToCountryPicker(context));
        assertEquals("BR", MapAccountHelper.getCor(context));
    }

    /** The greeting names the account on the device; Continue goes on as a sign-in. */
    @Test
    public void singleSignOnGreetsTheAccountOnTheDevice() throws Exception {
        // The account exists before launch, so the login screen opens in its greeting mode.
        accountOnDevice();
        Activity login = launchToLogin();

        // The name shows at once, while the email needs the profile call, so only the email is
        // waited for.
        assertNotNull(find(login.getWindow().getDecorView(), "Hello, Sam"));
        AppTestSupport.idleUntil(() -> find(login.getWindow().getDecorView(), "sam.lee@mail.example") != null, Duration.ofSeconds(10));
        tap(login, string(R.string.login_continue_button));
        Intent setup = next(login);

        assertStarts(UserInitializationActivity.class, setup);
        assertTrue(setup.getBooleanExtra("RecentlyLoggedIn", false));
        // The default is true here, so the assert fails if the extra is missing.
        assertFalse(setup.getBooleanExtra("AnonymousUser", true));
    }

    @Test
    public void singleSignOnSwitchAccountsSignsInAgain() throws Exception {
        String accountId = accountOnDevice();
        Activity login = launchToLogin();

        // Switch accounts starts a new sign-in rather than continuing with the greeted account.
        tap(login, string(R.string.login_switch_accounts));
        Intent setup = next(login);

        // The stand-in keeps one account: signing in again answers the one on the device.
        assertStarts(UserInitializationActivity.class, setup);
        assertEquals(accountId, MapAccountHelper.newAuthClient(context).getAccountId());
    }

    /** A guest is set up with the country and marketplace of the address lookup. */
    @Test
    public void guestIsSetUpWithTheLookedUpMarketplace() throws Exception {
        Activity login = launchToLogin();

        tap(login, "Continue without an account");
        Intent setup = next(login);

        assertStarts(UserInitializationActivity.class, setup);
        assertTrue(setup.getBooleanExtra("AnonymousUser", false));
        // Guest setup carries the looked-up country and pfm in its extras, and they are then
        // stored as the account values.
        assertEquals("BR", setup.getStringExtra("cor"));
        assertEquals("A2Q3Y263D00KWC", setup.getStringExtra("pfm"));
        Intent main = next(start(setup));
        assertStarts(MainActivity.class, main);
        assertTrue(main.getBooleanExtra("RecentlyLoggedIn", false));
        assertTrue(MapAccountHelper.isAnonymousUser(context));
        assertEquals("BR", MapAccountHelper.getCor(context));
        assertEquals("A2Q3Y263D00KWC", MapAccountHelper.getPfm(context));
        // A guest leaves no last logged user behind.
        assertNull(prefs().getString("last_logged", null));
    }

    /** A returning user: the splash screen sends the last user to setup, which opens the main screen. */
    @Test
    public void returningUserIsSetUpAgainWithoutOnboarding() throws Exception {
        // Storing the device account as last logged makes this a returning user; the cor and pfm
        // set next are the ones an earlier setup would have left.
        prefs().setString("last_logged", accountOnDevice());
        MapAccountHelper.setCor(context, "US");
        MapAccountHelper.setPfm(context, "ATVPDKIKX0DER");
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent setup = next(start(launch));
        assertStarts(UserInitializationActivity.class, setup);
        // The default is true, so only an explicit false passes: a launch-time setup is not a
        // fresh login.
        assertFalse(setup.getBooleanExtra("RecentlyLoggedIn", true));

        Intent main = next(start(setup));

        assertStarts(MainActivity.class, main);
        assertFalse(main.getBooleanExtra("RecentlyLoggedIn", true));
        // The stored US survives setup, although this test's marketplace lookups answer BR.
        assertEquals("US", MapAccountHelper.getCor(context));
    }

    /** Keeping guest data: a guest who signs in and keeps their data is set up without clearing it. */
    @Test
    public void guestSigningInKeepsGuestDataAndIsOnboarded() throws Exception {
        // Sets up a guest's stored state with a custom theme, to check that the theme survives the
        // move to a signed-in account.
        prefs().setBoolean("anonymous_user", true);
        prefs().setString("kindle_lite_theme_preference", "dark");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // As a guest's sign-in prompt does (LoginCallbackImpl) with "keep my data" checked.
        MapAccountHelper.registerAccount(host, AuthRequest2.WebviewSignin, new MapAccountHelper.LoginCallback() {
            @Override
            public void onError(int error, String message) {
                throw new AssertionError(message);
            }

            @Override
            public void onSuccess(String customerId, boolean isNewAccount) {
                MapAccountHelper.routeAfterLogin(host, customerId, null, isNewAccount, true, true, null);
            }

            @Override
            public void onCancel() {
            }
        });
        // The host activity starts setup itself, so the next intent is read from it.
        Intent setup = next(host);
        assertStarts(UserInitializationActivity.class, setup);
        // The keep-data choice reaches setup as this extra.
        assertTrue(setup.getBooleanExtra("TransferAnonymousUserData", false));

        Intent onboarding = next(start(setup));

        assertStarts(OnBoardingActivity.class, onboarding);
        // Guest preferences are not cleared, and the user is now signed in and recorded.
        assertEquals("dark", prefs().getString("kindle_lite_theme_preference", null));
        assertFalse(MapAccountHelper.isAnonymousUser(context));
        assertEquals(MapAccountHelper.newAuthClient(context).getAccountId(), prefs().getString("last_logged", null));
    }

    /** The sign-in SDK's account-removed broadcast clears the app's data and tells the app. */
    @Test
    public void removedAccountClearsDataAndTellsTheApp() throws Exception {
        String accountId = accountOnDevice();
        prefs().setString("last_logged", accountId);
        MapAccountHelper.setCor(context, "US");
        AccountProfile.getInstance(context).setName("Sam");
        // Counts the broadcasts received, so a duplicate or a missing one shows as a number other
        // than 1.
        int[] told = new int[1];
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                told[0]++;
            }
        }, new IntentFilter("MAPAccountChangeReceiver.BROADCAST_ACTION_ACCOUNT_REMOVED"));

        MapAccountHelper.newAuthClient(context).deregisterAccount(accountId, new AuthCallback() {
            @Override
            public void onSuccess(Bundle result) {
            }

            @Override
            public void onError(Bundle result) {
                throw new AssertionError(result);
            }
        });
        // Runs the queued work on the main thread, including delivery of the local broadcast.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, told[0]);
        // Removal clears the last logged user, the country and the profile name set above.
        assertNull(prefs().getString("last_logged", null));
        assertNull(MapAccountHelper.getCor(context));
        assertNull(AccountProfile.getInstance(context).getName());
    }
}
