/*
 * Drives the lite reads tab end to end under Robolectric against a stub server started from a data
 * directory. It checks the article list, its category filter and its offline refresh, the
 * day-by-day sync into the article database, the reader pager and read timer, bookmarks and
 * offline reading, related articles, unique views, and the switches that show or hide the tab.
 * Each test resets singletons first, then start launches MainActivity with the remote switch on,
 * and openTab adds the tab tap and waits for the first four articles. Helpers find views by their
 * text, tap the nearest clickable ancestor and advance the main looper so posted work runs.
 * tearDown stops the server, which only start or the test itself assigns, so every test must start
 * one.
 */
package com.amazon.klite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.server.StubServer;
import unnamed.ArticleDatabase;
import unnamed.ArticleFragment;
import unnamed.BuzzArticle;
import unnamed.BuzzFragment;
import unnamed.NetworkManager;
import unnamed.Preferences;

/** The lite reads tab: its list and sync, reading, bookmarks, related articles, unique views and switches. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScripts.class)
public class LiteReadsTest {
    /**
     * Stopped in tearDown; the switch test replaces it part way through with a server on other
     * data.
     */
    private StubServer server;
    private Context context;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before the application context is taken, so no singleton state from an earlier test
        // reaches this one.
        AppTestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Days the article store is still asked for are dropped.
        NetworkManager.getInstance().shutdown();
        server.stop();
    }

    /** The main screen as user setup starts it, with the article store's switch as the splash screen stored it. */
    private void start(File data) throws Exception {
        server = StubServer.start(data);
        // Set before the activity is built, since the main screen reads it when it makes its tabs;
        // without it the Lite reads tab is missing from the bar, as the switch test shows.
        Preferences.getGlobalInstance(context).setBoolean("SettingsFragment.buzz_feature_remote_enabled", true);
        // The extra and the bare intent copy how user setup opens the main screen after login.
        Intent intent = new Intent(context, MainActivity.class).putExtra("RecentlyLoggedIn", true);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Lets the work the activity posted during setup run before any view is looked up.
        idle();
    }

    /** Taps the lite reads tab and waits for yesterday's articles, the first day the sync fetches. */
    private void openTab() throws Exception {
        start(new File("stubs/data"));
        tap(find(activity.navigationBar, "Lite reads"));
        // Four rows means yesterday's four articles have arrived; the later days can still be
        // syncing when this returns.
        AppTestSupport.idleUntil(() -> list().getAdapter().getItemCount() == 4, Duration.ofSeconds(20));
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.buzz_recycler_view);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so only rows
        // on screen can be read or tapped this way.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowTitle(View row) {
        return ((TextView) row.findViewById(R.id.buzz_article_item_title)).getText().toString();
    }

    private ArticleFragment reader() {
        Fragment overlay = activity.getFragmentManager().findFragmentById(R.id.main_overlay_container);
        // Null both when the overlay container is empty and when it holds some other fragment,
        // which lets a test assert the reader did not open.
        return overlay instanceof ArticleFragment ? (ArticleFragment) overlay : null;
    }

    /** The web view of the reader's page now on screen. */
    private WebView page() {
        RecyclerView pager = reader().getView().findViewById(R.id.article_view_pager);
        // Falls back to the first child when no page has its left edge at zero.
        View snapped = pager.getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // After a swipe of one pager width the next page sits at left 0 and the previous one
            // at minus the width, so this picks the page in view.
            if (pager.getChildAt(i).getLeft() == 0) {
                snapped = pager.getChildAt(i);
            }
        }
        return snapped.findViewById(R.id.buzz_article_web_view);
    }

    private static void idle() {
        // Half a second of main looper time runs everything posted or delayed to fall within it;
        // longer delays need idleUntil or a longer idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void tap(View view) {
        // A matched label is usually a child of the clickable tab or row; if no ancestor is
        // clickable, the cast fails once getParent leaves the view tree.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        // Depth first in child order, so the first match wins; contentEquals compares the text as
        // a CharSequence, so styled text matches too.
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

    private void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes connectivity checks report offline; the broadcast then tells
        // listening screens, which show the offline message.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    private List<String> stored() {
        List<String> asins = new ArrayList<>();
        for (BuzzArticle article : ArticleDatabase.getInstance(context).getAllArticles()) {
            asins.add(article.asin);
        }
        // Sorted so the comparisons with fixed lists do not depend on the database's row order.
        Collections.sort(asins);
        return asins;
    }

    @Test
    public void articleListShowsCategoriesLastUpdatedAndTheNoticeOnceAndRefusesToRefreshOffline() throws Exception {
        openTab();

        RecyclerView categories = activity.findViewById(R.id.tab_indicator);
        for (String category : new String[] {"all", "History", "Science", "Travel"}) {
            assertNotNull(category, find(categories, category));
        }
        assertNotNull(find(activity.actionBar, "Last updated: just now"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), context.getString(R.string.buzz_beta_message)));
        // The notice sets this flag when it is shown, so it appears only on the first visit.
        assertTrue(Preferences.getInstance(context).getBoolean("has_seen_buzz_beta_notice", false));

        tap(find(categories, "Travel"));
        // Of yesterday's four articles only one is in Travel.
        AppTestSupport.idleUntil(() -> list().getAdapter().getItemCount() == 1, Duration.ofSeconds(5));

        goOffline();
        assertNotNull(find(activity.findViewById(R.id.offline_message), context.getString(R.string.library_offline_message)));
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_to_refresh);
        // SwipeRefreshLayout keeps its listener in the private mListener field, so it is read by
        // reflection and called as a pull gesture would call it.
        Method onRefresh = SwipeRefreshLayout.OnRefreshListener.class.getMethod("onRefresh");
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        onRefresh.invoke(listener.get(refresh));
        assertEquals(context.getString(R.string.home_offline_cant_refresh), ShadowToast.getTextOfLatestToast());
        // Offline the refresh is refused with a toast and the spinner is not left running.
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void syncStoresEveryMissingDayAndDropsTheBlacklistedArticle() throws Exception {
        openTab();
        // Yesterday first, then every other day the database has no articles of.
        assertEquals(List.of("LR00000001", "LR00000002", "LR00000003", "LR00000004"), stored());
        // Seven articles come back over all days and one is blacklisted, so six rows and six
        // stored articles.
        AppTestSupport.idleUntil(() -> list().getAdapter().getItemCount() == 6, Duration.ofSeconds(90));
        assertEquals(List.of("LR00000001", "LR00000002", "LR00000003", "LR00000004", "LR00000005", "LR00000006"), stored());
        // The day files are dropped once stored.
        File[] days = new File(context.getFilesDir(), "sfc/meta").listFiles();
        // listFiles gives null when the directory is absent, which counts the same as empty.
        assertEquals(0, days == null ? 0 : days.length);
    }

    /** A blacklist that can't be fetched still ends the sync: every day is listed, the withdrawn article too, and the spinner stops. */
    @Test
    public void syncEndsWhenTheBlacklistFails() throws Exception {
        // A copy, so deleting the blacklist leaves the shared stub data intact for the other
        // tests.
        File data = AppTestSupport.copyOfData();
        new File(data, "articles/blacklist.txt").delete();
        start(data);
        tap(find(activity.navigationBar, "Lite reads"));
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_to_refresh);
        // Seven rows are the six of a normal sync plus the withdrawn one, and the spinner must
        // stop as well.
        AppTestSupport.idleUntil(() -> list().getAdapter().getItemCount() == 7 && !refresh.isRefreshing(), Duration.ofSeconds(90));
    }

    @Test
    public void articleOpensInThePagerSwipesToTheNextAndFeedsTheReadTimer() throws Exception {
        openTab();
        String first = rowTitle(row(0));
        tap(row(0));

        ArticleFragment reader = reader();
        assertEquals(first, reader.shareHelper.article.title);
        assertEquals(reader.shareHelper.article.getHtmlUrl(), shadowOf(page()).getLastLoadedUrl());
        // Opening an article stamps its last opened date in the database.
        assertTrue(ArticleDatabase.getInstance(context).getArticle(reader.shareHelper.article.asin).lastOpenedDate != null);

        AppTestSupport.scrollPageToEnd(page());
        idle();
        // The read position reaches 100 at the end of the page and goes back to 0 for the next
        // article.
        assertEquals(100, reader.viewedPosition);

        RecyclerView pager = reader.getView().findViewById(R.id.article_view_pager);
        // Scrolling by one pager width moves to the next article, the one in list row 1.
        pager.scrollBy(pager.getWidth(), 0);
        idle();
        assertEquals(rowTitle(row(1)), reader.shareHelper.article.title);
        assertEquals(0, reader.viewedPosition);
    }

    @Test
    public void bookmarkSavesTheArticleTheFilterListsOnlyThoseAndOfflineOnlyThoseOpen() throws Exception {
        openTab();
        // The rows are tapped by position, so the sync of the other days, which reloads the list,
        // is waited for first.
        AppTestSupport.idleUntil(() -> list().getAdapter().getItemCount() == 6, Duration.ofSeconds(90));
        String saved = rowTitle(row(1));
        ((ToggleButton) row(1).findViewById(R.id.buzz_article_item_bookmark)).performClick();
        // The article's page loads in a web view that is not shown; once loaded it is kept for offline reading.
        for (WebView saver : PageScripts.all()) {
            // Each web view the page shadow holds has its page actions run, as when the page
            // finishes loading.
            AppTestSupport.pageActions(saver);
        }
        idle();
        List<String> bookmarked = new ArrayList<>();
        for (BuzzArticle article : ArticleDatabase.getInstance(context).getAllArticles()) {
            if (article.isBookmarked) {
                bookmarked.add(article.title);
            }
        }
        // Only the tapped article is bookmarked, by title.
        assertEquals(List.of(saved), bookmarked);

        activity.actionBar.bookmarkButton.performClick();
        AppTestSupport.idleUntil(() -> list().getAdapter().getItemCount() == 1, Duration.ofSeconds(5));
        assertEquals(saved, rowTitle(row(0)));
        // The bookmarks filter label carries the bookmark count, here one.
        assertNotNull(find(activity.actionBar, context.getString(R.string.main_buzz_bookmarks) + " (1)"));
        activity.actionBar.bookmarkButton.performClick();
        // A second press turns the filter off and all six rows return.
        AppTestSupport.idleUntil(() -> list().getAdapter().getItemCount() == 6, Duration.ofSeconds(5));

        goOffline();
        // The reload may put the saved article in row 0 or row 1; for example with it in row 0,
        // row 1 is the unsaved one tapped below.
        int savedRow = rowTitle(row(0)).equals(saved) ? 0 : 1;
        tap(row(1 - savedRow));
        assertTrue(reader() == null);
        // An unsaved article offline opens no reader but a dialog, which is dismissed so the next
        // tap reaches the list.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        tap(row(savedRow));
        assertEquals(saved, reader().shareHelper.article.title);
        // Offline the pager holds only the saved articles, the page from the saved copy.
        RecyclerView pager = reader().getView().findViewById(R.id.article_view_pager);
        assertEquals(1, pager.getAdapter().getItemCount());
        // A file URL means the page came from the copy saved when bookmarking.
        assertTrue(shadowOf(page()).getLastLoadedUrl().startsWith("file:"));
    }

    @Test
    public void relatedArticlesShowAtThePageEndAndOpenOnTap() throws Exception {
        openTab();
        // A science article: yesterday has two.
        int position = 0;
        // Searches the laid-out rows by title; reading past them fails, since row returns no view
        // there.
        while (!rowTitle(row(position)).equals("How Bees Find Their Way Home")) {
            position++;
        }
        tap(row(position));
        WebView page = page();
        // Loaded, the page (not marked replaced) gets the related articles of its category.
        AppTestSupport.pageActions(page);
        idle();

        // The related articles and the shoveler sit in the page's parent, not in the web view.
        ViewGroup related = ((View) page.getParent()).findViewById(R.id.related_articles_container);
        assertTrue(related.getChildCount() > 0);
        View shoveler = ((View) page.getParent()).findViewById(R.id.buzz_related_article_shoveler);
        AppTestSupport.scrollPageToEnd(page);
        // A full second, twice the usual idle, so the work following the scroll has run before the
        // shoveler is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, shoveler.getVisibility());

        // The related item's content description holds the title the reader is expected to show.
        String title = String.valueOf(related.getChildAt(0).getContentDescription());
        tap(related.getChildAt(0));
        assertEquals(title, reader().shareHelper.article.title);
    }

    @Test
    public void openedArticlesArePostedAndTheirUniqueViewsStored() throws Exception {
        openTab();
        tap(row(0));
        String asin = reader().shareHelper.article.asin;
        // The count service posts the opened articles when it runs again, after the sync.
        AppTestSupport.idleUntil(() -> ArticleDatabase.getInstance(context).getArticle(asin).isReadingSynced, Duration.ofSeconds(90));
        BuzzArticle article = ArticleDatabase.getInstance(context).getArticle(asin);
        assertTrue(article.uniqueViews > 0);
        for (BuzzArticle other : ArticleDatabase.getInstance(context).getAllArticles()) {
            if (!other.asin.equals(asin)) {
                // Only the opened article gets views; the other articles' asin is the failure
                // message.
                assertEquals(other.asin, 0, other.uniqueViews);
            }
        }
    }

    @Test
    public void remoteSwitchFromTheSplashAndTheLocalSettingShowOrHideTheTab() throws Exception {
        File data = AppTestSupport.copyOfData();
        // The copied data's switch file is rewritten to report the feature as off.
        Files.write(new File(data, "articles/ENABLED.json").toPath(), "{\"enabled\": false}".getBytes(StandardCharsets.UTF_8));
        server = StubServer.start(data);
        Preferences.getGlobalInstance(context).setBoolean("SettingsFragment.buzz_feature_remote_enabled", true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Waits until the splash screen has fetched the switch and stored false.
        AppTestSupport.idleUntil(() -> !Preferences.getGlobalInstance(context)
                .getBoolean("SettingsFragment.buzz_feature_remote_enabled", true), Duration.ofSeconds(20));
        server.stop();
        // Back on the shared stub data, whose switch lets the next splash store true again.
        server = StubServer.start(new File("stubs/data"));
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup().get();
        idle();
        // With the stored switch off, the main screen builds no Lite reads tab.
        assertTrue(find(activity.navigationBar, "Lite reads") == null);

        Robolectric.buildActivity(SplashActivity.class).setup();
        AppTestSupport.idleUntil(() -> Preferences.getGlobalInstance(context)
                .getBoolean("SettingsFragment.buzz_feature_remote_enabled", false), Duration.ofSeconds(20));
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup().get();
        idle();
        assertNotNull(find(activity.navigationBar, "Lite reads"));

        // The user's own setting, off, hides it when the main screen reads the switches again (on resume).
        Preferences.getInstance(context).setBoolean("SettingsFragment.buzz_feature_local_enabled", false);
        // updateTabs rereads both switches, so turning the local one off removes the tab without
        // rebuilding the activity.
        activity.updateTabs();
        assertTrue(find(activity.navigationBar, "Lite reads") == null);
        // A shared article's link turns it on again and opens the tab.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)
                .setData(android.net.Uri.parse("https://reader-app.example/lite_read?asin=LR00000002&batch=1"))).setup().get();
        idle();
        assertNotNull(find(activity.navigationBar, "Lite reads"));
        // The link's tab becomes the top of the tab stack.
        assertTrue(activity.tabStack.findFragment(activity.tabStack.peekTag()) instanceof BuzzFragment);
    }
}
