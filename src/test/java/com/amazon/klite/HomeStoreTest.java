/*
 * Tests the home feed sync and the store screens against a local server that each test starts on
 * its own copy of the data directory. setUp clears the app's singletons and the static instances
 * of the databases and the cover loader, so every test builds them again with the current
 * application context, and it records each status that HomeFeedService broadcasts. Tests sign in
 * by registering an account and setting country and marketplace, then run the feed's queued work
 * through JobWork on the test thread. They open MainActivity with Robolectric and idle the main
 * looper, so fragments and WebView loads have happened before anything is asserted.
 */
package com.amazon.klite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.amazon.klite.home.HomeFeedService;
import com.amazon.klite.library.LibrarySyncService;

import stubs.server.StubServer;
import unnamed.BookFragment;
import unnamed.BookState;
import unnamed.BookTarget;
import unnamed.CoverImageDownloadService;
import unnamed.DbsResponse;
import unnamed.DbsResponseParser;
import unnamed.DeviceInfo2;
import unnamed.HomeDatabaseHelper;
import unnamed.LibraryDatabase;
import unnamed.LibraryFilter;
import unnamed.MapAccountHelper;
import unnamed.Marketplace;
import unnamed.Preferences;
import unnamed.StoreBrowseFragment;
import unnamed.StoreFragment;

/**
 * The home feed sync and the store: the store tab, the store pages above the tabs, opening a book
 * from a page and the promotion banner, against the stand-in server (stubs/data: home/sets.tsv,
 * store/, books/books.tsv).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {JobWork.class, PageScripts.class})
public class HomeStoreTest {
    // Marketplace values passed to signIn and MapAccountHelper.setPfm; the IN one is used only by
    // the banner test, which also runs with the en-rIN locale qualifier.
    private static final String US = "ATVPDKIKX0DER";
    private static final String IN = "A21TJRUUN4KGV";

    private StubServer server;
    private File data;
    private Context context;
    // Every STATUS extra the feed service broadcast during the test, in arrival order; a broadcast
    // without the extra adds 99. A good sync, an offline one and one whose data file is gone give
    // [0, 1, 2].
    private final List<Integer> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        // The databases and the cover loader keep the first application's context in static fields.
        for (Class<?> type : new Class<?>[] {LibraryDatabase.class, HomeDatabaseHelper.class, CoverImageDownloadService.class}) {
            // Each class is tried under both field names; a missing one throws
            // NoSuchFieldException and is passed over, so a class that has only one of them is
            // still cleared.
            for (String name : new String[] {"sharedInstance", "instance"}) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    // A null receiver sets the static field, so the next getInstance builds a
                    // fresh instance with this test's context rather than one left over from an
                    // earlier test.
                    field.set(null, null);
                } catch (NoSuchFieldException e) {
                    // the other name
                }
            }
        }
        context = RuntimeEnvironment.getApplication();
        // A per-test copy lets a test delete home/sets.tsv without touching the data other tests
        // read; the server serves this copy.
        data = AppTestSupport.copyOfData();
        server = StubServer.start(data);
        // Registered with LocalBroadcastManager, so only broadcasts sent through it with the
        // action HomeFeedService.Broadcast reach statuses; the list stays empty until a sync runs.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                statuses.add(intent.getIntExtra("STATUS", 99));
            }
        }, new IntentFilter("HomeFeedService.Broadcast"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Signs in through the app's registerAccount, as LoginActivity does, in the marketplace given. */
    private void signIn(String country, String marketplace) throws InterruptedException {
        AppTestSupport.registerAccount(context);
        MapAccountHelper.setCor(context, country);
        MapAccountHelper.setPfm(context, marketplace);
    }

    private void syncHomeFeed() throws Exception {
        // startSync only enqueues the work; runAll then runs it, and whatever it enqueues, on a
        // worker thread while the main looper turns, and fails if that takes longer than 30
        // seconds.
        HomeFeedService.startSync(context);
        JobWork.runAll(Duration.ofSeconds(30));
    }

    private static void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network info makes the app see a connection; null as the active
        // network makes it see none, which is how the offline tests switch the device off and on.
        shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private MainActivity openMain() throws Exception {
        // setup() takes the activity through create, start and resume; the half second of looper
        // time lets posted work such as fragment transactions finish.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return main;
    }

    private static Fragment overlay(MainActivity main) {
        // Store pages open as a fragment in this container, so null here means no page is open.
        return main.getFragmentManager().findFragmentById(R.id.main_overlay_container);
    }

    /** Waits until the WebView has loaded a page; its URL. */
    private static String loaded(WebView webView) throws InterruptedException {
        // WebView loads are posted, so the last loaded URL is polled for up to 10 seconds; it
        // stays null until the first loadUrl, and the wait fails if none comes.
        AppTestSupport.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null, Duration.ofSeconds(10));
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void homeFeedSyncReplacesTheStoredSetsLeavingOutTheLastReadBook() throws Exception {
        signIn("US", US);
        LibraryDatabase library = LibraryDatabase.getInstance(context);
        // A supported book with this ASIN makes it the library's most recent book, which the sync
        // must leave out of the stored sets.
        library.saveBookMetadata("B00PRIDE01", false, "Pride and Prejudice", "en", Collections.singletonList("Jane Austen"), "EBOK", new Date());
        library.setSupportedState("B00PRIDE01", false, LibraryFilter.SupportStatus.SUPPORTED);

        // A second sync must replace the stored sets, not add to them: the count stays 2 and both
        // runs report status 0.
        syncHomeFeed();
        syncHomeFeed();

        assertEquals(List.of(0, 0), statuses);
        // Two sets of home/sets.tsv, once, without the library's most recent book.
        assertEquals(2, HomeDatabaseHelper.getInstance(context).loadBookSets().size());
        // With B00PRIDE01 left out, the first stored book becomes B00MIDDL06 from the data's sets.
        assertEquals("B00MIDDL06", HomeDatabaseHelper.getInstance(context).getFirstBookAsin());
    }

    @Test
    public void homeFeedSyncReportsOfflineAndServerErrorsKeepingTheStoredSets() throws Exception {
        signIn("US", US);
        syncHomeFeed();
        // The first sync, online, reports 0; the second, with no active network, reports 1.
        setOnline(false);
        syncHomeFeed();
        setOnline(true);
        // With the sets file gone the server can't answer the feed request, so the third sync
        // reports 2.
        new File(data, "home/sets.tsv").delete();
        syncHomeFeed();

        assertEquals(List.of(0, 1, 2), statuses);
        // The library is empty here, so nothing is left out and the first book is B00PRIDE01; it
        // still being there shows the two failed syncs kept the sets stored by the first.
        assertEquals("B00PRIDE01", HomeDatabaseHelper.getInstance(context).getFirstBookAsin());
    }

    /** The feed's parts that can't be read (no block, a widget without a type, a book without a model) are skipped. */
    @Test
    public void homeFeedSkipsWhatItCannotRead() {
        String book = "{\"model\":{\"asin\":\"B00PRIDE01\",\"imageUrl\":\"https://m.media-amazon.com/p.jpg\"}}";
        String shoveler = "{\"metadata\":{\"type\":\"vltn:shoveller\"},\"model\":{\"title\":\"Classics\","
                + "\"seeMoreLink\":{\"text\":\"See more\",\"url\":\"/classics\"}},\"widgets\":[{}," + book + "]}";
        // The first block {} has no block name, the layout's first widget has metadata without a
        // type, and the shoveler's first widget {} has no model; all of these are dropped, leaving
        // a single item.
        String feed = "[{},{\"block\":\"layout\",\"contents\":{\"widgets\":[{\"metadata\":{},\"model\":{}}," + shoveler + "]}}]";

        DbsResponse response = DbsResponseParser.parse(feed.getBytes(StandardCharsets.UTF_8), context);
        assertEquals(1, response.items.size());
    }

    @Test
    public void storeTabLoadsTheStorefrontWithTheAppsCookiesAndFallsBackToItForOtherHosts() throws Exception {
        signIn("US", US);
        MainActivity main = openMain();
        main.selectTab(main.storeTabId);
        StoreFragment store = (StoreFragment) main.tabStack.findFragment(main.storeTabId);
        WebView webView = store.getView().findViewById(R.id.store_webview);
        String storefront = Marketplace.fromLocale(context).getStorefrontUrl();

        // The first URL the store tab loads is the marketplace's storefront, as
        // Marketplace.fromLocale gives it for the locale.
        assertEquals(storefront, loaded(webView));
        // The device's details go with the first load as a header and, with the account's token, as cookies.
        Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
        // The value of the first extra header is taken, whatever its name, because only its
        // contents are checked: it must name the device type id.
        String device = headers.values().iterator().next();
        assertTrue(device.contains("deviceType=" + DeviceInfo2.getDeviceTypeId(context)));
        String cookies = CookieManager.getInstance().getCookie(storefront);
        // The storefront's cookie string must hold the whole header value and an x-fsn cookie;
        // passing the string as the message shows the cookies when this fails.
        assertTrue(cookies, cookies.contains(device) && cookies.contains("x-fsn="));
        // The user agent has to carry SmartPhone/ followed by the same device type id.
        assertTrue(webView.getSettings().getUserAgentString().contains("SmartPhone/" + DeviceInfo2.getDeviceTypeId(context)));

        // A page of the store's host loads; one of another host gives the storefront.
        String detail = Marketplace.fromLocale(context).getBaseUrl() + "/gp/aw/d/B00PRIDE01";
        // A detail page on the marketplace's base URL loads as given.
        store.loadUrl(detail);
        AppTestSupport.idleUntil(() -> detail.equals(shadowOf(webView).getLastLoadedUrl()), Duration.ofSeconds(10));
        // A URL on another host makes the store load the storefront instead, which the second wait
        // sees as the last loaded URL.
        store.loadUrl("https://elsewhere.example/page");
        AppTestSupport.idleUntil(() -> storefront.equals(shadowOf(webView).getLastLoadedUrl()), Duration.ofSeconds(10));
    }

    @Test
    public void storePagesOpenFromTheirFactoriesAndBackClosesThem() throws Exception {
        signIn("US", US);
        MainActivity main = openMain();
        Marketplace marketplace = Marketplace.fromLocale(context);
        String seeMore = marketplace.getBaseUrl() + "/kindle-dbs/clp?nodeId=1002";
        // Each row holds the three openPage arguments (ASIN, node id, see-more URL) followed by
        // the URL the page must load: an ASIN gives its detail page, a node id gives the clp page
        // for that node, and a see-more URL loads unchanged.
        String[][] pages = {
                {"B00PRIDE01", null, null, marketplace.getBaseUrl() + "/gp/aw/d/B00PRIDE01"},
                {null, "1001", null, marketplace.getBaseUrl() + "/kindle-dbs/clp?nodeId=1001"},
                {null, null, seeMore, seeMore}};
        for (String[] page : pages) {
            main.openPage(page[0], page[1], page[2], null);
            StoreBrowseFragment fragment = (StoreBrowseFragment) overlay(main);
            assertEquals(page[3], loaded(fragment.webView));
            assertTrue(main.storeOpen);

            // Back must close the overlay; the second of looper time lets the fragment transaction
            // run before storeOpen and the container are checked.
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(main.storeOpen);
            assertNull(overlay(main));
        }
    }

    @Test
    public void storePageOfflineShowsTheDialogAndLoadsOnceBackOnline() throws Exception {
        signIn("US", US);
        MainActivity main = openMain();
        // Offline before openPage, so the page shows the dialog and loads nothing.
        setOnline(false);
        main.openPage("B00PRIDE01", null, null, null);
        StoreBrowseFragment page = (StoreBrowseFragment) overlay(main);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(page.webView).getLastLoadedUrl());

        setOnline(true);
        // The connectivity broadcast goes through the context, not the local manager; after it the
        // page must load the detail URL and dismiss the dialog.
        context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertTrue(loaded(page.webView).endsWith("/gp/aw/d/B00PRIDE01"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void openBookOnAStorePageClosesTheStoreAddsTheBookOpensItAndSyncsTheLibrary() throws Exception {
        // The anonymous_user preference is set and the marketplace is written directly, with no
        // account registered.
        Preferences.getInstance(context).setBoolean("anonymous_user", true);
        MapAccountHelper.setCor(context, "US");
        MapAccountHelper.setPfm(context, US);
        MainActivity main = openMain();
        main.openPage("B00PRIDE01", null, null, null);
        WebView webView = ((StoreBrowseFragment) overlay(main)).webView;
        loaded(webView);

        // Queued work is drained first, so no library sync is pending before the tap and the later
        // check shows the tap queued it.
        JobWork.runAll(Duration.ofSeconds(30));
        assertFalse(JobWork.queued().contains(LibrarySyncService.class.getName()));

        // tapInPage clicks the page's "Read now" action and returns false when the page has none.
        assertTrue(AppTestSupport.tapInPage(webView, "Read now"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(main.storeOpen);
        assertNull(overlay(main));
        // Nothing was saved locally, so the title and author must come from the server's book
        // data.
        BookState added = LibraryDatabase.getInstance(context).getBook("B00PRIDE01", false);
        assertEquals("Pride and Prejudice", added.title);
        assertEquals(Collections.singletonList("Jane Austen"), added.authors);
        // The book opens as a BookFragment in the reader container, with a BookTarget for the
        // ASIN, false as its second argument, as its BookID argument.
        Fragment reader = main.getFragmentManager().findFragmentById(R.id.main_reader_container);
        assertTrue(reader instanceof BookFragment);
        assertEquals(new BookTarget("B00PRIDE01", false), reader.getArguments().getParcelable("BookID"));
        // The library sync is only queued here, never run.
        assertTrue(JobWork.queued().contains(LibrarySyncService.class.getName()));
    }

    @Test
    @Config(qualifiers = "en-rIN") // a device in India signs in to its marketplace, as a customer living there
    public void promotionBannerShowsTheCreditOnTheIndiaStorefrontAndOpensTheOrders() throws Exception {
        signIn("IN", IN);
        syncHomeFeed();
        MainActivity main = openMain();
        main.selectTab(main.storeTabId);
        View tab = main.tabStack.findFragment(main.storeTabId).getView();
        WebView webView = tab.findViewById(R.id.store_webview);
        View banner = tab.findViewById(R.id.promo_credit_banner);
        loaded(webView);

        AppTestSupport.pageActions(webView); // the storefront has loaded
        // The banner is shown only after the page has loaded, so its visibility is polled for up
        // to 10 seconds.
        AppTestSupport.idleUntil(() -> banner.getVisibility() == View.VISIBLE, Duration.ofSeconds(10));

        banner.performClick();
        // The click starts an ACTION_VIEW intent whose URL is on the shop host, which the shadow
        // activity records as the next started activity.
        Intent orders = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, orders.getAction());
        assertTrue(orders.getDataString().startsWith("https://www.shop-in.example/"));
    }
}
