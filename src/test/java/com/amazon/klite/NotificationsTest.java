/*
 * Drives the app's push and local-reminder code under Robolectric against a stub server started
 * for each test, and checks the results through shadows: posted notifications, scheduled alarms,
 * the saved registration JSON and preferences. setUp clears the app's singletons first, including
 * two through their static field, so no manager built by an earlier test is still held there.
 * receivePush hands an intent to the receiver service, runs the queued jobs and then drains the
 * main looper, so assertions run only after the whole delivery path has finished. Tests that need
 * an account call signIn first; the others run signed out on purpose.
 */
package com.amazon.klite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import com.amazon.klite.notifications.NotificationDeletionService;
import com.amazon.klite.notifications.PushNotificationsReceiver;

import stubs.server.StubServer;
import unnamed.MapAccountHelper;
import unnamed.Preferences;
import unnamed.PushMessageListenerService;
import unnamed.PushRegistrationManager;

/** Push registration and messages, local reminders, and the boot and install referrer receivers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class NotificationsTest {
    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        // Nulling the static field means the object an earlier test left in it is no longer held
        // there.
        fresh(PushRegistrationManager.class, "instance");
        fresh(unnamed.ReadingStreamsLogger.class, "instance");
        context = RuntimeEnvironment.getApplication();
        // The address lookup puts this machine in India, a country with reminders.
        File data = AppTestSupport.copyOfData();
        // The one row starts with a wildcard, so every address the server looks up maps to IN. It
        // is written before StubServer.start so it is in place for the server's first request.
        Files.write(new File(data, "marketplaces.tsv").toPath(),
                "*\tIN\tA21TJRUUN4KGV\n".getBytes(StandardCharsets.UTF_8));
        server = StubServer.start(data);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * setAccessible lets this write the field whatever its access modifier. Passing null as the
     * target works only because the field is static; on an instance field, set would throw.
     */
    static void fresh(Class<?> singleton, String field) throws ReflectiveOperationException {
        java.lang.reflect.Field instance = singleton.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void signIn() throws InterruptedException {
        AppTestSupport.registerAccount(context);
    }

    private String registration() {
        // The empty default lets callers use contains without a null check, and lets
        // pushRegistrationNeedsAnAccount assert that nothing was saved.
        return context.getSharedPreferences("push_registration", Context.MODE_PRIVATE).getString("registration", "");
    }

    private List<Notification> posted() {
        // The shadow keeps every notification posted since this test's application was created, so
        // counts add up across calls within one test.
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        // Alarms also add up within a test, so three alarms after one scheduling pass means no
        // earlier pass left any behind.
        return shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /** The push SDK hands a received message to the app's listener service. */
    private void receivePush(String metadata, String content) throws Exception {
        // Every call uses message id m1, so several messages in one test differ only in their
        // metadata and content.
        Intent intent = new Intent(PushMessageListenerService.ACTION_MESSAGE_RECEIVED)
                .putExtra(PushMessageListenerService.EXTRA_MESSAGE_ID, "m1")
                .putExtra("metadata", metadata)
                .putExtra("content", content);
        // Order matters. The service enqueues work, JobWork.runAll runs it (waiting up to 30 s),
        // and only then does idling the main looper run whatever that work posted back, such as
        // the notify call.
        Robolectric.buildService(PushNotificationsReceiver.class, intent).create().startCommand(0, 1);
        JobWork.runAll(Duration.ofSeconds(30));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * title and contentText become the collapsed text, tapAction becomes the content intent
     * carrying the url, and the BigTextStyle bigText and firstButtonAction become the expanded
     * text and the single "See book" action.
     */
    private static final String CONTENT = "{\"title\":\"New in the store\",\"contentText\":\"Books picked for you\","
            + "\"tapAction\":{\"name\":\"OPEN_STORE_URL\",\"data\":{\"storeUrl\":\"https://www.shop-in.example/ebooks\",\"storeTab\":\"true\"}},"
            + "\"bigViewStyle\":{\"style\":\"BigTextStyle\",\"bigViewData\":{\"bigText\":\"Ten books picked for you this week\","
            + "\"firstButtonAction\":{\"name\":\"OPEN_STORE_DETAIL_PAGE\",\"data\":{\"asin\":\"B00PRIDE01\"}}}}}";

    /** The intent opens the app's store link with the parameter. */
    private static void assertStoreLink(String name, String value, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only scheme and authority are compared, so the path and any other query parameters are
        // ignored. Only the named parameter is checked, e.g. asin=B00PRIDE01 for the button.
        assertEquals("kindlelite://store", intent.getData().getScheme() + "://" + intent.getData().getAuthority());
        assertEquals(value, intent.getData().getQueryParameter(name));
    }

    /** User setup after sign-in registers the device for push; the settings switch turns it off. */
    @Test
    public void userSetupRegistersForPushAndTheSwitchTurnsItOff() throws Exception {
        signIn();
        Intent setup = new Intent(context, UserInitializationActivity.class).putExtra("RecentlyLoggedIn", true);
        Robolectric.buildActivity(UserInitializationActivity.class, setup).setup();
        // The preference key is the sign that setup has finished registering; idleUntil keeps
        // running the loopers until it appears or 10 s pass.
        AppTestSupport.idleUntil(() -> Preferences.getInstance(context).prefs.contains("notifications_enabled"), Duration.ofSeconds(10));

        assertTrue(PushRegistrationManager.getInstance(context).isNotificationsEnabled());
        // The saved JSON must carry the id of the account that is signed in now, not just any
        // account.
        assertTrue(registration().contains("\"accountId\":\"" + MapAccountHelper.newAuthClient(context).getAccountId() + "\""));
        assertTrue(registration().contains("\"notificationsEnabled\":true"));

        // A one-element array, because the anonymous callback can only capture effectively final
        // locals.
        boolean[] done = new boolean[1];
        // Passing false turns push off. Success must clear both the in-memory flag and the flag in
        // the saved JSON.
        PushRegistrationManager.getInstance(context).register(false, new PushRegistrationManager.RegistrationCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailure() {
                throw new AssertionError("registration failed");
            }
        });
        AppTestSupport.idleUntil(() -> done[0], Duration.ofSeconds(10));
        assertFalse(PushRegistrationManager.getInstance(context).isNotificationsEnabled());
        assertTrue(registration().contains("\"notificationsEnabled\":false"));
    }

    /** Without an account nothing is registered. */
    @Test
    public void pushRegistrationNeedsAnAccount() throws Exception {
        PushRegistrationManager.getInstance(context).reregister();
        // The 200 ms of real time gives any background thread a chance to run before the main
        // looper is drained. After that, neither a registration nor the preference key may exist.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", registration());
        assertFalse(Preferences.getInstance(context).prefs.contains("notifications_enabled"));
    }

    /** A received push is shown with its big text, its button and a tap that opens its link through the splash. */
    @Test
    public void receivedPushIsShownWithItsStyleAndActions() throws Exception {
        // category deals becomes the channel id; channel kindle_recommends is one the user is
        // opted in to, unlike special_deals below.
        receivePush("{\"category\":\"deals\",\"asin\":\"B00PRIDE01\",\"channel\":\"kindle_recommends\"}", CONTENT);

        assertEquals(1, posted().size());
        Notification shown = posted().get(0);
        assertEquals("New in the store", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Books picked for you", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Ten books picked for you this week", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("deals", shown.getChannelId());
        assertEquals(1, shown.actions.length);
        assertEquals("See book", shown.actions[0].title.toString());
        // getSavedIntent reads the intent behind the action's PendingIntent.
        assertStoreLink("asin", "B00PRIDE01", shadowOf(shown.actions[0].actionIntent).getSavedIntent());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertStoreLink("url", "https://www.shop-in.example/ebooks", tap);
        // Resolving the tap through the package manager checks that the manifest routes the store
        // link to SplashActivity, so a tap always passes through the splash.
        ResolveInfo opens = context.getPackageManager().resolveActivity(tap, 0);
        assertEquals(SplashActivity.class.getName(), opens.activityInfo.name);
    }

    /** Nothing is shown while push is off, for another customer, on a channel not opted in to, or with an action it can't read. */
    @Test
    public void pushIsDroppedWhenOffOrNotForThisUser() throws Exception {
        // The first message arrives with push off and no account. The next four arrive signed in
        // with push on, and each is dropped for its own reason: another customerId, a channel not
        // opted in to, an unknown tap action, and an OPEN_BUZZ whose batch x is not usable. A
        // single post from any of them fails the count.
        Preferences.getInstance(context).setBoolean("notifications_enabled", false);
        receivePush("{\"asin\":\"B00PRIDE01\"}", CONTENT);
        assertEquals(0, posted().size());

        Preferences.getInstance(context).setBoolean("notifications_enabled", true);
        signIn();
        receivePush("{\"asin\":\"B00PRIDE01\",\"customerId\":\"someone-else\"}", CONTENT);
        receivePush("{\"asin\":\"B00PRIDE01\",\"channel\":\"special_deals\"}", CONTENT);
        receivePush("{\"asin\":\"B00PRIDE01\"}", "{\"title\":\"No action\",\"tapAction\":{\"name\":\"UNKNOWN\"}}");
        receivePush("{\"asin\":\"B00PRIDE01\"}", "{\"title\":\"Bad batch\",\"tapAction\":{\"name\":\"OPEN_BUZZ\",\"data\":{\"asin\":\"LR00000001\",\"batch\":\"x\"}}}");
        assertEquals(0, posted().size());
    }

    /**
     * The splash's address lookup (India) sets the country's reminders; the first alarm
     * shows its reminder, whose tap opens the store link through the splash and whose dismissal
     * goes to NotificationDeletionService.
     */
    @Test
    public void startInIndiaSetsRemindersThatTheAlarmShows() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // nextStartedActivity returns once the splash moves on. By then its address lookup has run
        // and the reminders are set.
        assertNotNull(AppTestSupport.nextStartedActivity(splash, Duration.ofSeconds(10)));

        assertEquals(3, alarms().size());
        ShadowAlarmManager.ScheduledAlarm first = alarms().get(0);
        // getLongOrNull returns a boxed value, so an unset key fails here with a
        // NullPointerException on unboxing.
        long start = Preferences.getGlobalInstance(context).getLongOrNull("local_reminders_scheduled");
        // The first alarm fires one day after scheduling: start + 86400000 ms (24 × 3600 × 1000),
        // which matches the day1 tag below.
        assertEquals(start + 86400000L, first.getTriggerAtMs());

        // Sending the alarm's PendingIntent delivers its broadcast; idling the looper runs the
        // receiver that posts the reminder.
        first.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, posted().size());
        Notification reminder = posted().get(0);
        assertEquals("Your next book is waiting", reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertStoreLink("url", "https://www.shop-in.example/ebooks", tap);
        assertEquals(SplashActivity.class.getName(), context.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        // The link is kept so the activity the splash opens next can be checked against it.
        android.net.Uri link = tap.getData();
        Activity opened = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        Intent next = AppTestSupport.nextStartedActivity(opened, Duration.ofSeconds(10));
        assertEquals(link, next.getData());
        // The splash passes on both the link and the local_notifications tag, which names the
        // reminder that was tapped.
        assertEquals("day1", next.getStringExtra("local_notifications"));

        Intent dismissed = shadowOf(reminder.deleteIntent).getSavedIntent();
        assertEquals(NotificationDeletionService.class.getName(), dismissed.getComponent().getClassName());
        // This first drain discards metrics recorded earlier, so the later drain holds only what
        // the dismissal records.
        unnamed.MetricsClientProvider.drainPending();
        // handleIntent runs the service's work synchronously on this thread, so the metric is
        // pending as soon as it returns.
        Robolectric.buildIntentService(NotificationDeletionService.class, dismissed).create().handleIntent();
        assertTrue(unnamed.MetricsClientProvider.drainPending().toString().contains("LocalNotificationDismissed_day1=1.0"));
    }

    /** With usage data collection off, metrics go to the no-op backend: a dismissal records nothing. */
    @Test
    public void dismissalIsNotCountedWithCollectionOff() throws Exception {
        // Collection is switched off before Metrics.reset, so the backend chosen after the reset
        // sees it off.
        Preferences.getInstance(context).setBoolean("SettingsFragment.userdata_collection_enabled", false);
        unnamed.Metrics.reset();
        unnamed.MetricsClientProvider.drainPending();
        // A hand-built intent with the day1 tag, the same one a reminder's delete intent carries,
        // with no alarm needed.
        Intent dismissed = new Intent(context, NotificationDeletionService.class).putExtra("local_notifications", "day1");
        Robolectric.buildIntentService(NotificationDeletionService.class, dismissed).create().handleIntent();
        assertEquals(0, unnamed.MetricsClientProvider.drainPending().size());
        unnamed.Metrics.reset();
    }

    /** An alarm that fires offline shows nothing; one set for another country resets the reminders instead. */
    @Test
    public void reminderAlarmOfflineOrForAnotherCountryShowsNothing() throws Exception {
        MapAccountHelper.setCor(context, "IN");
        unnamed.LocalNotificationManager.initializeReminders(context);
        // The saved intent of the first alarm is re-sent by hand below, once offline and once with
        // the country changed.
        Intent alarm = shadowOf(alarms().get(0).operation).getSavedIntent();

        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, posted().size());

        // The second case restores a connected Wi-Fi network, so it differs from the first only in
        // the country.
        shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        MapAccountHelper.setCor(context, "BR");
        // A stored time of 1 lets the check below detect rescheduling: it must grow past 1, with a
        // fresh set of three alarms and still no notification.
        Preferences.getGlobalInstance(context).setLong("local_reminders_scheduled", 1L);
        context.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, posted().size());
        assertTrue(Preferences.getGlobalInstance(context).getLongOrNull("local_reminders_scheduled") > 1L);
        assertEquals(3, alarms().size());
    }

    /** After a reboot the receiver registers push again and sets the reminders again. */
    @Test
    public void bootRegistersPushAndSetsRemindersAgain() throws Exception {
        signIn();
        MapAccountHelper.setCor(context, "IN");
        // Alarms do not survive a reboot. This test starts with none, so the three counted below
        // must come from the boot broadcast.
        Preferences.getGlobalInstance(context).setLong("local_reminders_scheduled", System.currentTimeMillis());

        // setPackage makes the broadcast explicit, so Robolectric delivers it to the app's
        // manifest receiver.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        AppTestSupport.idleUntil(() -> Preferences.getInstance(context).prefs.contains("notifications_enabled"), Duration.ofSeconds(10));

        assertEquals(3, alarms().size());
        assertTrue(registration().contains("\"notificationsEnabled\":true"));
    }

    /** The install referrer is stored, reminders are set, and the first start opens its deferred link. */
    @Test
    public void installReferrerGivesTheFirstStartItsLink() throws Exception {
        MapAccountHelper.setCor(context, "IN");
        // The params value is URL-encoded: asin%3DB00PRIDE01 decodes to asin=B00PRIDE01, which
        // shows up below as the store link's query.
        String referrer = "action=store&params=asin%3DB00PRIDE01";
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(context.getPackageName()).putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(referrer, Preferences.getInstance(context).getString("referrer", null));
        assertEquals(3, alarms().size());

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = AppTestSupport.nextStartedActivity(splash, Duration.ofSeconds(10));
        assertEquals("kindlelite://store?asin=B00PRIDE01&deep_link_type=deferred", next.getData().toString());
        // The referrer is removed once used, so only the first start gets the deferred link.
        assertNull(Preferences.getInstance(context).getString("referrer", null));
    }
}
