/*
 * Checks MainActivity as user setup launches it, against a stub server started fresh for each
 * test. It covers the bottom bar's tabs and their titles, Back returning to the library before the
 * screen finishes, the home tab's recent books, the store tab when offline, the theme picker's
 * result recreating the screen, and where deep links end. start builds the intent with the login
 * extra, the flags and an optional link, and returns the controller so a test can reach a
 * recreated activity. Helpers find views by text, tap the clickable ancestor of a label, and read
 * the shown tab from tabStack and the overlay and reader from their fragment containers.
 */
package com.amazon.klite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;

import android.support.v7.widget.RecyclerView;

import com.amazon.klite.settings.ThemePreferenceActivity;

import stubs.server.StubServer;
import com.amazon.klite.home.HeroWidget;

import unnamed.BookTarget;
import unnamed.BuzzFragment;
import unnamed.HomeFragment;
import unnamed.LibraryDatabase;
import unnamed.LibraryFilter;
import unnamed.LibraryFragment;
import unnamed.NetworkManager;
import unnamed.Preferences;
import unnamed.SettingsFragment;
import unnamed.StoreBrowseFragment;
import unnamed.StoreFragment;
import unnamed.ThemePreferences;

/** The main screen, started as user setup starts it: its tabs, Back, the theme result and deep links. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Cleared before the context is taken and the server started, so no state from an earlier
        // test carries over.
        AppTestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        // Started before any activity, as every test here builds one at once.
        server = StubServer.start(new File("stubs/data"));
    }

    @After
    public void tearDown() {
        // The lite reads tab asks the article store for every missing day; what is left is dropped.
        NetworkManager.getInstance().shutdown();
        server.stop();
    }

    /** MainActivity as UserInitializationActivity starts it, with the start intent's link if any. */
    private ActivityController<MainActivity> start(String link) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("RecentlyLoggedIn", true);
        // The same flags user setup uses; they do not change how Robolectric builds the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (link != null) {
            intent.setData(Uri.parse(link));
        }
        // setup takes the activity through create, start and resume, so the tabs and any link are
        // handled before idling.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Taps the bottom bar's tab with this label. */
    private static void tapTab(MainActivity activity, String label) {
        View view = find(activity.navigationBar, label);
        // Climbs from the label to the clickable tab item; a tab with no clickable ancestor fails
        // once getParent leaves the view tree.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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

    private static boolean shows(View root, String text) {
        View found = find(root, text);
        // isShown also needs every ancestor visible, so text in a hidden view does not count.
        return found != null && found.isShown();
    }

    private static Fragment shownTab(MainActivity activity) {
        // The shown tab is the fragment tagged at the top of tabStack.
        return activity.tabStack.findFragment(activity.tabStack.peekTag());
    }

    private static Fragment overlay(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.main_overlay_container);
    }

    private static Fragment reader(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.main_reader_container);
    }

    private static boolean dialogShows(String text) {
        // Shown dialogs can include ones since dismissed, so each is checked for still showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void eachTabShowsItsFragmentAndTitleAndBackReturnsToLibraryThenLeaves() {
        // The article store's switch, as the splash screen stores it, shows the lite reads tab.
        Preferences.getGlobalInstance(context).setBoolean("SettingsFragment.buzz_feature_remote_enabled", true);
        MainActivity activity = start(null).get();
        assertTrue(shownTab(activity) instanceof LibraryFragment);

        // Each tab's label is also its fragment's action bar title.
        String[] tabs = {"Home", "Store", "Lite reads", "Settings"};
        Class<?>[] fragments = {HomeFragment.class, StoreFragment.class, BuzzFragment.class, SettingsFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            tapTab(activity, tabs[i]);
            assertTrue(tabs[i], fragments[i].isInstance(shownTab(activity)));
            assertTrue(tabs[i], shows(activity.actionBar, tabs[i]));
        }

        // From Settings, Back returns to the library rather than to the previously tapped tab.
        activity.onBackPressed();
        idle();
        assertTrue(shownTab(activity) instanceof LibraryFragment);
        assertTrue(shows(activity.actionBar, "Library"));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // A second Back from the library finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeTabShowsTheLastReadBookAndTheOtherRecentBooks() throws InterruptedException {
        MainActivity activity = start(null).get();
        LibraryDatabase library = LibraryDatabase.getInstance(context);
        // Each entry holds the asin, the title and a time in seconds.
        String[][] books = {{"B000HOME01", "Older book", "2"}, {"B000HOME02", "Last read book", "3"}};
        for (String[] book : books) {
            library.saveBookMetadata(book[0], false, book[1], "en", Collections.singletonList("An Author"), "EBOK", new Date(0));
            library.setSupportedState(book[0], false, LibraryFilter.SupportStatus.SUPPORTED);
            // Seconds times 1000 gives milliseconds: 3 becomes 3000 and 2 becomes 2000, so
            // B000HOME02 is the last read book and goes in the hero, leaving one book for the row.
            library.setLastOpened(book[0], false, new Date(Long.parseLong(book[2]) * 1000));
            library.setLastRead(book[0], false, new Date(Long.parseLong(book[2]) * 1000));
        }

        try {
            tapTab(activity, "Home");

            View home = shownTab(activity).getView();
            assertTrue(shows(home.findViewById(R.id.hero_widget), "Last read book"));
            assertTrue(shows(home.findViewById(R.id.shovelers), context.getString(R.string.home_your_recent_books)));
            RecyclerView row = home.findViewById(R.id.shoveler_recycler_view);
            // The hero's book is not repeated in the recent row, so it holds one book.
            assertEquals(1, row.getAdapter().getItemCount());

            // The hero shows the book's cover and opens it; the row opens the book tapped.
            HeroWidget hero = home.findViewById(R.id.hero_widget);
            AppTestSupport.idleUntil(() -> hero.cover.getVisibility() == View.VISIBLE, Duration.ofSeconds(10));
            find(hero, context.getString(R.string.hero_widget_read_now)).performClick();
            idle();
            assertEquals(new BookTarget("B000HOME02", false), reader(activity).getArguments().getParcelable("BookID"));
            // The reader is closed first so the row tap below opens a new reader that can be
            // checked.
            activity.hideReader();
            row.findViewHolderForAdapterPosition(0).itemView.performClick();
            idle();
            assertEquals(new BookTarget("B000HOME01", false), reader(activity).getArguments().getParcelable("BookID"));
        } finally {
            // The library database outlives the test; the other tests start with an empty library.
            for (String[] book : books) {
                library.deleteBook(book[0], false);
            }
        }
    }

    @Test
    public void storeTabStaysClosedOfflineWithTheErrorDialog() {
        MainActivity activity = start(null).get();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Set before the tap, so the store tab's own check finds no network.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        tapTab(activity, "Store");

        // The tab does not switch; the library stays on top while the error dialog shows.
        assertTrue(shownTab(activity) instanceof LibraryFragment);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void themePickerResultRethemesTheMainScreen() {
        ActivityController<MainActivity> controller = start(null);
        MainActivity activity = controller.get();
        assertFalse(ThemePreferences.isDarkTheme(activity));

        // As the settings page starts the picker.
        activity.startActivityForResult(new Intent(activity, ThemePreferenceActivity.class)
                .putExtra("IsDark", false), 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(ThemePreferenceActivity.class, started).setup().get();
        find(picker.getWindow().getDecorView(), "Dark").performClick();
        assertTrue(picker.isFinishing());
        // Robolectric does not pass results between activities, so the picker's code and intent
        // are handed back by hand.
        shadowOf(activity).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();

        assertTrue(ThemePreferences.isDarkTheme(context));
        MainActivity rethemed = controller.get();
        // controller.get now returns a new instance, showing the result recreated the screen.
        assertNotSame(activity, rethemed);
        assertEquals(context.getColor(R.color.statusBarColorDark), rethemed.getWindow().getStatusBarColor());
        // The first child of the content view is the layout root, whose background shows the theme
        // colour.
        View root = ((ViewGroup) rethemed.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(context.getColor(R.color.primaryDark),
                ((android.graphics.drawable.ColorDrawable) root.getBackground()).getColor());
    }

    @Test
    public void deepLinksEndWhereTheirActionsSay() {
        MainActivity library = start("https://reader-app.example/library").get();
        assertTrue(shownTab(library) instanceof LibraryFragment);
        // Once handled, the activity's intent no longer carries the link.
        assertTrue(library.getIntent() == null || library.getIntent().getData() == null);

        MainActivity store = start("https://reader-app.example/store?asin=B000TEST01").get();
        assertTrue(overlay(store) instanceof StoreBrowseFragment);
        assertEquals("B000TEST01", overlay(store).getArguments().getString("asin"));
        // storeOpen is set when the store overlay is open.
        assertTrue(store.storeOpen);

        MainActivity browse = start("https://reader-app.example/browse?node=154606011").get();
        assertTrue(overlay(browse) instanceof StoreBrowseFragment);
        // The node from the link is passed unchanged as the browse fragment's argument.
        assertEquals("154606011", overlay(browse).getArguments().getString("browseNodeId"));
    }

    @Test
    public void malformedDeepLinkShowsTheAppsDialog() {
        // A browse link without its node is treated as malformed.
        MainActivity activity = start("https://reader-app.example/browse").get();

        assertTrue(dialogShows(context.getString(R.string.invalid_deep_link_dialog_title)));
        assertTrue(overlay(activity) == null);
        // Nothing is opened: no overlay, and the library stays the shown tab.
        assertTrue(shownTab(activity) instanceof LibraryFragment);
    }
}
