/*
 * Runs the real SplashActivity under Robolectric and checks which single activity it starts next,
 * along with the country and marketplace it passes on or stores. Each test first prepares the
 * device: a marketplace table on a local StubServer, stored country and marketplace values, a
 * registered account with a last-logged id, a guest flag, or the country-picker flag. Then launch
 * builds the activity, waits for the first started intent, and fails if a second one follows.
 * setUp calls resetSingletons before anything else in every test, and tearDown stops whichever
 * server a test started.
 */
package com.amazon.klite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import com.amazon.klite.countrypicker.CountryPickerActivity;

import stubs.server.StubServer;
import unnamed.LoginNavigator;
import unnamed.MapAccountHelper;
import unnamed.Preferences;

/** The splash screen's startup checks and its routing, through the real SplashActivity. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Null unless the test started a server; tearDown and signedInDevice both rely on that check.
     */
    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Stays null in serverDownStillRoutesToLoginWithFieldsUnset, which never starts a server.
        if (server != null) {
            server.stop();
        }
    }

    /** A server whose marketplace table answers this machine's address with the given row. */
    private void startServer(String country, String marketplace) throws Exception {
        File data = AppTestSupport.copyOfData();
        // Replaces marketplaces.tsv in a copy of the data with two rows: a catch-all * row giving
        // US, and a 127. row giving the test's values. For example, the first test writes BR and
        // A2Q3Y263D00KWC there.
        Files.write(new File(data, "marketplaces.tsv").toPath(),
                ("*\tUS\tATVPDKIKX0DER\n127.\t" + country + "\t" + marketplace + "\n").getBytes(StandardCharsets.UTF_8));
        server = StubServer.start(data);
    }

    private Intent launch() throws InterruptedException {
        // setup() drives the activity through create, start and resume, so its startup checks
        // begin here, but the routing may only happen after a server reply.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The ten-second bound leaves time for a routing that waits on the marketplace request.
        Intent next = AppTestSupport.nextStartedActivity(splash, Duration.ofSeconds(10));
        assertNotNull("the splash screen routed nowhere", next);
        // A second started activity within one more second fails the test, so routing once from
        // stored values and again when a reply arrives is caught.
        assertNull("the splash screen routed twice", AppTestSupport.nextStartedActivity(splash, Duration.ofSeconds(1)));
        return next;
    }

    @Test
    public void newDeviceGetsMarketplaceFromServerAndGoesToLogin() throws Exception {
        // Nothing is stored yet, so the BR row can only reach the extras and the stored values
        // through a request to the server.
        startServer("BR", "A2Q3Y263D00KWC");

        Intent next = launch();

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("BR", next.getStringExtra("cor"));
        assertEquals("A2Q3Y263D00KWC", next.getStringExtra("pfm"));
        assertEquals("BR", MapAccountHelper.getCor(context));
        assertEquals("A2Q3Y263D00KWC", MapAccountHelper.getPfm(context));
        Preferences global = Preferences.getGlobalInstance(context);
        // Both remote flags must come out true after that first request, since the default passed
        // here is false.
        assertTrue(global.getBoolean("SettingsFragment.buzz_feature_remote_enabled", false));
        assertTrue(global.getBoolean("SettingsFragment.buzz_share_feature_remote_enabled", false));
    }

    @Test
    public void storedMarketplaceSkipsTheRequestAndStillRoutesOnce() throws Exception {
        // The server would answer IN. The stored US values must stay unchanged, and the extras
        // must be absent, which shows no answer was applied.
        startServer("IN", "A21TJRUUN4KGV");
        MapAccountHelper.setCor(context, "US");
        MapAccountHelper.setPfm(context, "ATVPDKIKX0DER");

        Intent next = launch();

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(next.getStringExtra("cor"));
        assertNull(next.getStringExtra("pfm"));
        assertEquals("US", MapAccountHelper.getCor(context));
        assertEquals("ATVPDKIKX0DER", MapAccountHelper.getPfm(context));
    }

    @Test
    public void serverDownStillRoutesToLoginWithFieldsUnset() throws Exception {
        // No server is running, so the marketplace request fails, yet routing must still reach
        // LoginActivity and leave the country unset.
        Intent next = launch();

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(next.getStringExtra("cor"));
        assertNull(MapAccountHelper.getCor(context));
    }

    /**
     * Signs in through the app's own registerAccount, as LoginActivity does, and records the user as
     * UserInitializationActivity does once setup has run; stored marketplace info skips the request.
     */
    private void signedInDevice() throws Exception {
        // Reuses a server the test already started; otherwise it starts one on an unmodified copy
        // of the data, which registerAccount needs.
        if (server == null) {
            server = StubServer.start(AppTestSupport.copyOfData());
        }
        AppTestSupport.registerAccount(context);
        String accountId = MapAccountHelper.newAuthClient(context).getAccountId();
        assertNotNull(accountId);
        // A last_logged equal to the current account id is what makes the signed-in tests route
        // past login. signedInUserOtherThanTheLastOneGoesToLogin overwrites it afterwards.
        Preferences.getInstance(context).setString("last_logged", accountId);
        storedMarketplace();
    }

    private void guestDevice() {
        // A guest has this flag but no registered account and no last_logged value.
        Preferences.getInstance(context).setBoolean("anonymous_user", true);
        storedMarketplace();
    }

    private void storedMarketplace() {
        MapAccountHelper.setCor(context, "US");
        MapAccountHelper.setPfm(context, "ATVPDKIKX0DER");
    }

    @Test
    public void signedInDeviceGoesToUserInitialization() throws Exception {
        signedInDevice();

        Intent next = launch();

        assertEquals(UserInitializationActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void guestDeviceGoesToUserInitialization() throws Exception {
        guestDevice();

        Intent next = launch();

        assertEquals(UserInitializationActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void goToCountryPickerSendsSignedInUserToThePicker() throws Exception {
        signedInDevice();
        // With the picker flag set, a signed-in user goes to CountryPickerActivity, while a guest
        // with the same flag goes to LoginActivity.
        LoginNavigator.setGoToCountryPicker(context, true);

        Intent next = launch();

        assertEquals(CountryPickerActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void goToCountryPickerSendsGuestToLogin() throws Exception {
        guestDevice();
        LoginNavigator.setGoToCountryPicker(context, true);

        Intent next = launch();

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signedInUserOtherThanTheLastOneGoesToLogin() throws Exception {
        signedInDevice();
        // Replaces the id signedInDevice just stored, so the account no longer matches the last
        // logged user and routing falls back to login.
        Preferences.getInstance(context).setString("last_logged", "someone-else");

        Intent next = launch();

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
