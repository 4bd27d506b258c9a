package com.amazon.klite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import stubs.server.StubServer;

/** The account jobs, each walked from the launcher through the real activities. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        File data = AppTestSupport.copyOfData();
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
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The intent the activity starts next, running the app's background work meanwhile. */
    private static Intent next(Activity activity) throws Exception {
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (System.nanoTime() < end) {
            AppTestSupport.runPendingJobs();
            Intent next = AppTestSupport.nextStartedActivity(activity, Duration.ofMillis(200));
            if (next != null) {
                return next;
            }
        }
        throw new AssertionError(activity.getClass().getSimpleName() + " started nothing");
    }

    private static void assertStarts(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    private Activity launchToLogin() throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent login = next(start(launch));
        assertStarts(LoginActivity.class, login);
        return start(login);
    }

    private static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void signInWithExistingAccountGoesToUserSetupAndOnboarding() throws Exception {
        Activity login = launchToLogin();

        tap(login, "Sign in");
        Intent setup = next(login);

        assertStarts(UserInitializationActivity.class, setup);
        assertTrue(setup.getBooleanExtra("RecentlyLoggedIn", false));
        assertFalse(setup.getBooleanExtra("AnonymousUser", true));
        Intent onboarding = next(start(setup));
        assertStarts(OnBoardingActivity.class, onboarding);
    }
}
