/*
 * Opens MainActivity the way user setup does and walks the settings tab by tapping visible text,
 * against the stub server. The account state comes first: guest or signedIn sets the preferences
 * and country, then runs the first library sync through JobWork, and only then does openSettings
 * build the activity. tap searches a showing dialog, then the screen, scrolling the preference
 * list if needed. It then clicks the row or the nearest clickable ancestor, and settles so that
 * follow-up work is done. page reads the fragment in the settings container, so tests can check
 * which page is showing.
 */
package com.amazon.klite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import com.amazon.klite.settings.ThemePreferenceActivity;

import stubs.server.StubServer;
import unnamed.InformationAboutFragment;
import com.amazon.klite.library.LibrarySyncService;
import unnamed.MapAccountHelper;
import unnamed.MessageDialog;
import unnamed.Metrics;
import unnamed.NetworkManager;
import unnamed.Preferences;
import unnamed.SettingsFragment;
import unnamed.SettingsFragment2;
import unnamed.StorageManagementFragment;
import unnamed.ThemePreferences;
import unnamed.UserFeedbackFragment;

/** The settings tab, as the main screen hosts it after user setup: its pages and what each item does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class SettingsTest {
    private StubServer server;
    private Context context;
    /**
     * Set by openSettings. After a theme change the controller hands back the recreated activity,
     * which is why main() reads it on every call.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        server = StubServer.start(new File("stubs/data"));
    }

    @After
    public void tearDown() {
        // The app's network manager is shut down before the server it talks to stops.
        NetworkManager.getInstance().shutdown();
        server.stop();
    }

    private void guest(String cor) throws Exception {
        // The country decides the store-specific content, e.g. IN's About texts or whether Cookies
        // Notice shows; the pfm is the same for every guest.
        Preferences.getInstance(context).setBoolean("anonymous_user", true);
        MapAccountHelper.setCor(context, cor);
        MapAccountHelper.setPfm(context, "ATVPDKIKX0DER");
        userSetUp();
    }

    /** Signs in through the app's registerAccount, as LoginActivity does. */
    private void signedIn() throws Exception {
        AppTestSupport.registerAccount(context);
        // last_logged holds the account id; the sign-out test checks that it is cleared.
        Preferences.getInstance(context).setString("last_logged", MapAccountHelper.newAuthClient(context).getAccountId());
        MapAccountHelper.setCor(context, "US");
        MapAccountHelper.setPfm(context, "ATVPDKIKX0DER");
        userSetUp();
    }

    /** What UserInitializationActivity does before it opens the main screen: the first library sync. */
    private void userSetUp() throws Exception {
        // markRunning comes before start, in the same order the setup screen uses.
        LibrarySyncService.markRunning();
        LibrarySyncService.start(context);
        JobWork.runAll(Duration.ofSeconds(30));
    }

    /** The main screen as user setup opens it, on its settings tab. */
    private void openSettings() throws Exception {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("RecentlyLoggedIn", true);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        tap("Settings");
        assertTrue(page() instanceof SettingsFragment2);
    }

    private void idle() {
        // idleFor advances the looper clock by 300 ms, so tasks posted with short delays run too,
        // not just those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void settle() throws Exception {
        // Three rounds, because main-looper work can enqueue jobs and finished jobs can post back
        // to the main looper. Each round runs one hop of each.
        for (int i = 0; i < 3; i++) {
            idle();
            JobWork.runAll(Duration.ofSeconds(30));
        }
    }

    private MainActivity main() {
        return controller.get();
    }

    /** The page the settings container shows. */
    private Fragment page() {
        // The settings tab hosts its pages in its own child fragment manager; the result is null
        // when the container is empty.
        SettingsFragment settings = (SettingsFragment) main().tabStack.findFragment(main().settingsTabId);
        return settings.getChildFragmentManager().findFragmentById(R.id.settings_container);
    }

    private static Dialog dialog() {
        // ShadowDialog returns the latest dialog even after it is dismissed; checking isShowing
        // makes a closed dialog count as none.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps a button of the dialog shown, else the view (or preference row) of the screen showing the text. */
    private void tap(String text) throws Exception {
        // The dialog is searched first, and only for clickable text, so a dialog button wins over
        // the same text on the screen behind it.
        View view = dialog() == null ? null : find(dialog().getWindow().getDecorView(), text, true);
        if (view == null) {
            view = find(main().getWindow().getDecorView(), text, false);
        }
        if (view == null && page() instanceof SettingsFragment2) { // a row below the fold: scroll to it
            // A ListView creates views only for visible rows; selecting the last position brings
            // the bottom rows into view.
            ListView list = (ListView) page().getView().findViewById(android.R.id.list);
            list.setSelection(list.getCount() - 1);
            idle();
            view = find(main().getWindow().getDecorView(), text, false);
        }
        assertNotNull("nothing shows " + text, view);
        View row = view;
        // Climbs to the direct child of the ListView, which is the row, so the click goes through
        // the list's item listener as a finger tap would.
        while (row.getParent() instanceof View && !(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        if (row.getParent() instanceof ListView) {
            // Preference clicks within 500 ms (real time) of the last are dropped (ClickThrottledPreferenceListener); a finger is slower.
            Thread.sleep(500);
            ListView list = (ListView) row.getParent();
            // The position comes from the row view, so it stays correct after scrolling.
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            // Outside a list, the text's nearest clickable ancestor gets the click.
            while (!view.isClickable()) {
                view = (View) view.getParent();
            }
            view.performClick();
        }
        settle();
    }

    private static View find(View view, String text, boolean clickable) {
        // Depth-first, returning the first match in child order. contentEquals compares
        // characters, so styled text matches plain text. Views not shown are skipped.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())
                && (!clickable || view.isClickable())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, clickable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private boolean shows(String text) {
        return find(main().getWindow().getDecorView(), text, false) != null;
    }

    /** The switch shown in the preference row titled text. */
    private CompoundButton switchOf(String text) {
        View row = find(main().getWindow().getDecorView(), text, false);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        // Returns the view with android.R.id.checkbox inside the row that holds the title.
        return (CompoundButton) row.findViewById(android.R.id.checkbox);
    }

    @Test
    public void eachSettingsItemOpensItsPageAndBackReturns() throws Exception {
        // A US guest, so the Information page must not list Cookies Notice.
        guest("US");
        openSettings();
        for (String item : new String[] {"Data and storage", "Your account", "Information", "Help and feedback"}) {
            assertTrue(item, shows(item));
        }

        tap("Data and storage");
        assertTrue(page() instanceof StorageManagementFragment);
        main().onBackPressed();
        idle();
        assertTrue(shows("Your account"));

        tap("Your account");
        // A guest sees Sign in but neither Sign out nor Device name.
        assertTrue(shows("Theme") && shows("Sign in") && !shows("Sign out") && !shows("Device name"));
        main().onBackPressed();
        idle();

        tap("Information");
        assertTrue(shows("Conditions of Use") && shows("Privacy Notice") && shows("Legal notices"));
        assertFalse(shows("Cookies Notice")); // the BR store's only
        tap("About");
        assertTrue(page() instanceof InformationAboutFragment);
        main().onBackPressed();
        idle();
        assertTrue(shows("Legal notices"));
        main().onBackPressed();
        idle();
        assertTrue(shows("Help and feedback"));
        // After two backs from About, the empty child back stack shows that each back popped
        // exactly one page.
        assertEquals(0, ((SettingsFragment) main().tabStack.findFragment(main().settingsTabId))
                .getChildFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aboutShowsTheVersionAndTheRegionsTexts() throws Exception {
        guest("IN");
        openSettings();
        tap("Information");
        tap("About");
        assertTrue(shows("Version 1.0"));
        // These strings exist only for IN, which is why this test uses an IN guest.
        assertTrue(shows(context.getString(R.string.info_about_text_IN)));
        assertTrue(shows(context.getString(R.string.info_about_license_text_IN)));
    }

    @Test
    public void themePickedFromTheAccountPageRethemesTheMainScreen() throws Exception {
        guest("US");
        openSettings();
        tap("Your account");
        tap("Theme");
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(main()).getNextStartedActivityForResult();
        // The picker is started for a result with request code 1; IsDark is false because the
        // current theme is light.
        assertEquals(1, started.requestCode);
        assertFalse(started.intent.getBooleanExtra("IsDark", true));

        // The picker runs as its own activity; its result is handed to the main screen by
        // receiveResult, since nothing delivers it otherwise.
        Activity picker = Robolectric.buildActivity(ThemePreferenceActivity.class, started.intent).setup().get();
        ((View) find(picker.getWindow().getDecorView(), "Dark", false)).performClick();
        MainActivity before = main();
        shadowOf(before).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();

        assertTrue(ThemePreferences.isDarkTheme(context));
        // Picking dark recreates the main screen, so main() must now return a different instance
        // with the dark status bar.
        assertNotSame(before, main());
        assertEquals(context.getColor(R.color.statusBarColorDark), main().getWindow().getStatusBarColor());
        assertTrue(shows("Dark")); // the account page, back in the new theme
    }

    @Test
    public void usageDataSwitchIsStoredAndReadByMetricsAndTheLiteReadsKeyByTheTabBar() throws Exception {
        // The remote switch is turned on before sign-in, so the Lite reads tab is present for the
        // check further down.
        Preferences.getGlobalInstance(context).setBoolean("SettingsFragment.buzz_feature_remote_enabled", true);
        signedIn();
        openSettings();
        tap("Your account");
        assertTrue(switchOf("Share usage data").isChecked());
        // Lite reads is a switch of buzz versions 1 and 2 only; this is version 3.
        assertNull(((SettingsFragment2) page()).findPreference(context.getString(R.string.settings_buzz_key)));

        tap("Share usage data");
        // Turn off confirms the dialog that switching off opens; the switch then stores false
        // under the userdata key.
        tap("Turn off");
        assertFalse(Preferences.getInstance(context).getBoolean("SettingsFragment.userdata_collection_enabled", true));
        assertFalse(switchOf("Share usage data").isChecked());
        // initialize reads the stored choice again; the backend sits in the private static field
        // sBackend and is checked by class name.
        Metrics.initialize(context);
        Field backend = Metrics.class.getDeclaredField("sBackend");
        backend.setAccessible(true);
        assertEquals("NoOpAnalytics", backend.get(null).getClass().getSimpleName());

        // The tab bar reads the lite reads key when the main screen comes back.
        assertTrue(find(main().navigationBar, "Lite reads", false) != null);
        Preferences.getInstance(context).setBoolean("SettingsFragment.buzz_feature_local_enabled", false);
        // Pausing and resuming makes the tab bar read the local key again, so the tab disappears
        // without restarting the activity.
        controller.pause().resume();
        idle();
        assertNull(find(main().navigationBar, "Lite reads", false));
    }

    @Test
    public void deviceNameShowsAndRenamesThroughTheSignInSdk() throws Exception {
        signedIn();
        openSettings();
        tap("Your account");
        // The device name is fetched in the background; robolectric is the name the sign-in SDK
        // reports in this environment.
        AppTestSupport.idleUntil(() -> shows("robolectric"), Duration.ofSeconds(10));

        tap("Device name");
        MessageDialog rename = (MessageDialog) dialog();
        // The rename dialog starts filled in with the current name.
        assertEquals("robolectric", rename.inputField.getText().toString());
        rename.inputField.setText("Reading phone");
        tap("Save");
        AppTestSupport.idleUntil(() -> shows("Reading phone"), Duration.ofSeconds(10));
        // The new name must reach the account's devicename property, not only the screen.
        assertEquals("Reading phone", MapAccountHelper.getUserInfo(context, "com.amazon.dcp.sso.property.devicename"));

        // The name it already has is refused, with the SDK's reason.
        tap("Device name");
        // Saving the name the device already has is rejected with the already-used message.
        tap("Save");
        AppTestSupport.idleUntil(() -> dialog() != null && find(dialog().getWindow().getDecorView(),
                context.getString(R.string.settings_edit_device_name_error_already_used_message), false) != null,
                Duration.ofSeconds(10));
    }

    @Test
    public void guestSignsInFromTheAccountPage() throws Exception {
        guest("US");
        openSettings();
        tap("Your account");
        tap("Sign in");
        assertTrue(((CompoundButton) find(dialog().getWindow().getDecorView(),
                context.getString(R.string.settings_login_from_anonymous_checkbox_label), false)).isChecked());
        tap(context.getString(R.string.settings_login_from_anonymous_button_login));

        // Up to 20 s are allowed, because signing in goes through the stub server before user
        // setup opens.
        Intent next = AppTestSupport.nextStartedActivity(main(), Duration.ofSeconds(20));
        assertEquals(UserInitializationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(MapAccountHelper.isRegistered(context));
    }

    @Test
    public void signOutDeregistersAfterTheSyncAndReturnsToTheSplash() throws Exception {
        signedIn();
        openSettings();
        tap("Your account");
        tap("Sign out");
        tap(context.getString(R.string.deregister_dialog_positive_button));

        Intent next = null;
        // Deregistration waits for the library sync, so each of up to 20 rounds runs the queued
        // jobs and then waits 1 s for the next activity.
        for (int i = 0; i < 20 && next == null; i++) {
            JobWork.runAll(Duration.ofSeconds(30)); // the library sync that sign-out waits for
            next = AppTestSupport.nextStartedActivity(main(), Duration.ofSeconds(1));
        }
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(MapAccountHelper.isRegistered(context));
        assertNull(Preferences.getInstance(context).getString("last_logged", null));
    }

    @Test
    public void feedbackSurveyOpensWithTheAppsCookiesAndItsThankYouUploadsTheLog() throws Exception {
        signedIn();
        openSettings();
        tap("Help and feedback");
        UserFeedbackFragment feedback = (UserFeedbackFragment) page();
        WebView web = (WebView) feedback.getView().findViewById(R.id.user_feedback_webview);
        String survey = "https://survey.example/csad/workflow/f29f83ec";
        assertEquals(survey, shadowOf(web).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(survey);
        // The fragment sets cookies naming the app and its version code before loading the survey.
        assertTrue(cookies, cookies.contains("appName=com.amazon.klite") && cookies.contains("appVersionCode=1.0"));

        // The survey page takes the cookies (without them it offers no way on).
        assertTrue(AppTestSupport.tapInPage(web, "Send feedback"));
        AppTestSupport.pageActions(web); // the thank-you page loads and enqueues the upload
        // runAll returns how many jobs ran; more than zero means the thank-you page enqueued the
        // log upload.
        assertTrue(JobWork.runAll(Duration.ofSeconds(30)) > 0);
        assertTrue(ShadowLog.getLogsForTag("LogUploadService").stream()
                .anyMatch(log -> log.msg.equals("Log uploaded - Response Code 200")));

        // Back after the thanks starts the survey again.
        main().onBackPressed();
        // Back from the thank-you page loads the survey URL again.
        assertEquals(survey, shadowOf(web).getLastLoadedUrl());
    }
}
