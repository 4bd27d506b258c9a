/*
 * Drives the library tab of MainActivity under Robolectric against a local test server that reads
 * a fresh copy of the book data, covering paging, the unsupported footer, sort and filter, search,
 * sync timing, removal and licence states. setUp clears the app singletons and the shared
 * LibraryDatabase before starting the server, so each test begins with an empty database and new
 * managers; tearDown stops whichever server is current. A test first builds account state
 * (account, signedIn or guest), then opens the screen with openMain, then acts through helpers
 * that end in settle, so main-looper messages and queued job work have run before assertions.
 * rows() reads the LibraryManager singleton rather than the RecyclerView, so it counts loaded rows
 * even when they are off screen.
 */
package com.amazon.klite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.amazon.klite.library.BookLicenseJobIntentService;
import com.amazon.klite.library.LibrarySyncService;

import stubs.server.StubServer;
import unnamed.BookState;
import unnamed.LibraryDatabase;
import unnamed.LibraryFilter.SupportStatus;
import unnamed.LibraryFragment;
import unnamed.LibraryManager;
import unnamed.MapAccountHelper;
import unnamed.Preferences;

/**
 * The library tab, as MainActivity hosts it after user setup, against the stand-in server's books
 * (stubs/data/books/books.tsv: eleven supported books and samples, one unsupported book).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class LibraryTabTest {
    /**
     * Reassigned when the licence test stops and restarts the server; null means tearDown has
     * nothing to stop.
     */
    private StubServer server;
    /**
     * Per-test copy of the data directory; addBookToData appends to its books.tsv, and the tests
     * rely on the server serving those appended lines on later syncs.
     */
    private File data;
    private Context context;
    private MainActivity main;
    /**
     * Kept so tests can pause and resume the same activity instance.
     */
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        // The private static sharedInstance is cleared by reflection so the next getInstance
        // builds a new database; otherwise books from an earlier test would still be listed.
        Field database = LibraryDatabase.class.getDeclaredField("sharedInstance");
        database.setAccessible(true);
        database.set(null, null);
        LibraryManager.resetInstance();
        context = RuntimeEnvironment.getApplication();
        // The copy must exist before the server starts, since the server is started on it.
        data = AppTestSupport.copyOfData();
        server = StubServer.start(data);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Signs in through the app's own registerAccount, as LoginActivity does, with the stored marketplace. */
    private void account() throws InterruptedException {
        AppTestSupport.registerAccount(context);
        // The account id of the newly registered account is stored under "last_logged" before the
        // country and marketplace values are set.
        Preferences.getInstance(context).setString("last_logged", MapAccountHelper.newAuthClient(context).getAccountId());
        MapAccountHelper.setCor(context, "US");
        MapAccountHelper.setPfm(context, "ATVPDKIKX0DER");
    }

    /** A signed-in user after user setup. */
    private void signedIn() throws Exception {
        account();
        userSetUp();
    }

    private void guest() throws Exception {
        // A guest sets the anonymous_user flag instead of registering an account.
        Preferences.getInstance(context).setBoolean("anonymous_user", true);
        MapAccountHelper.setCor(context, "US");
        MapAccountHelper.setPfm(context, "ATVPDKIKX0DER");
        userSetUp();
    }

    /** What UserInitializationActivity does before opening the main screen: sync allowed, first sync. */
    private void userSetUp() throws Exception {
        // markRunning comes before start, and runAll then executes the queued sync, so the
        // database already holds the synced books when openMain runs.
        LibrarySyncService.markRunning();
        LibrarySyncService.start(context);
        JobWork.runAll(Duration.ofSeconds(30));
    }

    /** The main screen as UserInitializationActivity opens it; it shows the library tab. */
    private void openMain() throws Exception {
        Intent intent = new Intent(context, MainActivity.class);
        // Same extra and flags that UserInitializationActivity passes.
        intent.putExtra("RecentlyLoggedIn", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // library fragment and its view exist.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        settle();
        // Runs after settle because the notice only appears once the list has books.
        dismissDialog();
    }

    private void settle() throws Exception {
        // A finished job can post to the main looper, and main-thread code can enqueue more work;
        // alternating 200 ms of looper time with a work run three times lets such chains complete.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            JobWork.runAll(Duration.ofSeconds(30));
        }
    }

    /** Closes the retirement notice that the library shows over a non-empty list. */
    private void dismissDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private LibraryFragment library() {
        return main.library;
    }

    private RecyclerView list() {
        return (RecyclerView) library().getView().findViewById(R.id.recent_books_recycler_view);
    }

    /** The titles in the library manager's rows (all loaded rows, shown or not); "footer"/"header" for those rows. */
    private List<String> rows() {
        LibraryManager manager = LibraryManager.getInstance(context);
        List<String> rows = new ArrayList<>();
        // Rows are recognised by simple class name: a BookViewItem gives its book's title, a name
        // containing "Footer" gives "footer", and any other class gives "header".
        for (int i = 0; i < manager.getItemCount(); i++) {
            Object item = manager.getItem(i);
            String kind = item.getClass().getSimpleName();
            if (kind.equals("BookViewItem")) {
                rows.add(bookOf(item).title);
            } else {
                rows.add(kind.contains("Footer") ? "footer" : "header");
            }
        }
        return rows;
    }

    private static BookState bookOf(Object item) {
        try {
            // Reads the item's private book field; a missing field becomes an AssertionError so
            // the test fails instead of silently skipping the row.
            Field book = item.getClass().getDeclaredField("book");
            book.setAccessible(true);
            return (BookState) book.get(item);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        texts(view, out);
        return out;
    }

    private static void texts(View view, List<String> out) {
        // A view that is not shown is skipped with its whole subtree, so hidden panels and unbound
        // rows add nothing; empty TextViews are skipped too.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static View find(View view, String text) {
        return AppTestSupport.findShown(view, text);
    }

    /** Clicks the view showing the text, or the nearest clickable view holding it. */
    private void tap(View root, String text) throws Exception {
        View view = find(root, text);
        assertNotNull("no view shows " + text + " in " + texts(root), view);
        // Walks up to the first ancestor with a click listener; the walk stops at the root, whose
        // parent is not a View, and that root is clicked if nothing below it listens.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    /** Loads pages by scrolling down until the manager reports the end. */
    private void scrollToEnd() throws Exception {
        // At most five rounds; each 10000-pixel scroll reaches the bottom so the manager loads the
        // next page, and the loop ends early once isEndReached reports true.
        for (int i = 0; i < 5 && !LibraryManager.getInstance(context).isEndReached(); i++) {
            list().scrollBy(0, 10000);
            settle();
        }
    }

    /** Picks an entry of a book row's options menu, as the spinner does when one is chosen. */
    private void bookOption(String title, String option) throws Exception {
        AppTestSupport.pickBookOption(main, title, option);
        settle();
    }

    private void tapDialog(String button) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test unless a dialog is currently showing.
        assertTrue(dialog != null && dialog.isShowing());
        tap(dialog.getWindow().getDecorView(), button);
    }

    private void offline() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, code that asks ConnectivityManager for the active network
        // sees the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    private void addBookToData(String asin, String type, String title, long purchased) throws Exception {
        // Locale.ROOT keeps the digits independent of the default locale; the pattern writes a
        // numeric zone offset.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);
        // Each record is one tab-separated, newline-terminated line: ASIN, type, title, a fixed
        // author, "en", purchase date and "yes". APPEND without CREATE requires books.tsv to exist
        // already.
        Files.write(new File(data, "books/books.tsv").toPath(),
                (asin + "\t" + type + "\t" + title + "\tSome Author\ten\t" + format.format(new Date(purchased)) + "\tyes\n")
                        .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    // The list: ten rows a page, more on scroll, the unsupported footer at the end.
    @Test
    public void libraryListsSyncedBooksTenAPageAndMoreOnScroll() throws Exception {
        signedIn();
        openMain();

        List<String> firstPage = rows();
        // The first page holds exactly ten books and no footer yet; the unsupported Comic Atlas
        // never appears among the main list's rows.
        assertEquals(10, firstPage.size());
        assertEquals("Pride and Prejudice", firstPage.get(0));
        assertFalse(firstPage.contains("The Comic Atlas"));
        assertTrue(texts(list()).contains("Pride and Prejudice"));

        scrollToEnd();

        List<String> all = rows();
        // Eleven supported books and samples plus the footer give twelve rows, with Walden last
        // before the footer.
        assertEquals(12, all.size());
        assertEquals("Walden", all.get(10));
        assertEquals("footer", all.get(11));
        // Scrolling to position 11 binds the footer, so its text becomes visible to texts().
        list().scrollToPosition(11);
        settle();
        assertTrue(texts(list()).contains("1 book can only be read in the full reading app"));
    }

    // The footer opens the unsupported books, which the filter refused.
    @Test
    public void unsupportedFooterListsTheRefusedBooks() throws Exception {
        signedIn();
        openMain();
        scrollToEnd();
        list().scrollToPosition(11);
        settle();

        // The footer's "See book" control opens the separate unsupported list.
        tap(list(), "See book");

        View unsupported = library().getView().findViewById(R.id.unsupported_books_recyclerview);
        assertNotNull(unsupported);
        List<String> shown = texts(unsupported);
        assertTrue(shown.toString(), shown.contains("The Comic Atlas"));
        assertFalse(shown.contains("Pride and Prejudice"));
        // While the unsupported list is open, the fragment consumes the back press and returns
        // true.
        assertTrue(library().handleBackPressed());
    }

    // Sort and filter: each choice changes the list, the header shows while a filter is on, and the choice persists.
    @Test
    public void sortAndFilterChangeTheListAndPersist() throws Exception {
        signedIn();
        openMain();
        View root = library().getView();
        // Opens the sort and filter panel whose options are tapped below by their labels.
        root.findViewById(R.id.library_sort_filter_icon).performClick();
        settle();

        tap(root, "Samples");
        // The Samples filter leaves four samples under a header; sorting by Title then orders them
        // alphabetically, D, L, M, T.
        assertEquals(List.of("header", "Moby-Dick", "Les Misérables", "Dom Casmurro", "The Odyssey"), rows());
        tap(root, "Title");
        assertEquals(List.of("header", "Dom Casmurro", "Les Misérables", "Moby-Dick", "The Odyssey"), rows());
        assertTrue(texts(root.findViewById(R.id.library_sort_filter_info_toolbar_container)).contains("samples"));

        // A new session reads the stored choice.
        LibraryManager.resetInstance();
        main.finish();
        openMain();
        assertEquals(List.of("header", "Dom Casmurro", "Les Misérables", "Moby-Dick", "The Odyssey"), rows());

        tap(library().getView(), "Reset");
        // Reset brings back the unfiltered first page of ten with Pride and Prejudice first.
        assertEquals(10, rows().size());
        assertEquals("Pride and Prejudice", rows().get(0));
    }

    // Search narrows the list (unsupported books included); leaving the search restores it.
    @Test
    public void searchNarrowsTheListAndLeavingItRestoresIt() throws Exception {
        signedIn();
        openMain();
        EditText bar = (EditText) library().getView().findViewById(R.id.library_search_bar);
        // A down and up touch at (5, 5) with the same timestamps stands in for a user tap that
        // enters search mode.
        long now = android.os.SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        settle();

        bar.setText("austen");
        settle();
        assertEquals(List.of("Emma", "Pride and Prejudice"), rows());
        bar.setText("atlas");
        settle();
        assertEquals(List.of("The Comic Atlas"), rows());
        bar.setText("");
        settle();
        // An empty query in search mode shows no rows rather than the full list.
        assertEquals(List.of(), rows());

        library().getView().findViewById(R.id.library_search_back_button).performClick();
        settle();
        // The search back button restores the normal ten-row first page.
        assertEquals(10, rows().size());
        assertEquals("Pride and Prejudice", rows().get(0));
    }

    // Sync: at most once a minute on resume, pull-to-refresh forces it, and its broadcast updates the list.
    @Test
    public void resumeSyncsAtMostOnceAMinuteAndPullToRefreshForcesIt() throws Exception {
        signedIn();
        openMain();
        // The purchase date is a minute ahead, so in the list's default order the new book is
        // expected at row 0 once it is synced.
        addBookToData("B00NEWBK13", "EBOK", "A New Book", System.currentTimeMillis() + 60_000);

        // This resume comes within a minute of the first sync, so no sync runs and the new book
        // stays absent.
        controller.pause().resume();
        settle();
        assertFalse(rows().contains("A New Book"));

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) library().getView().findViewById(R.id.swipe_to_refresh);
        // The private mListener is read by reflection so the test can call onRefresh as a swipe
        // would; setRefreshing(true) first lets the final check show that the finished sync turned
        // the spinner off.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        settle();

        assertEquals("A New Book", rows().get(0));
        assertFalse(refresh.isRefreshing());
    }

    // A partial sync asks for 30 books; the server's has_more brings the rest in a follow-up sync.
    @Test
    public void partialSyncOfThirtyFollowsHasMore() throws Exception {
        // Thirty new books, a day old and one second apart, join the twelve existing ones for 42
        // in all.
        long base = System.currentTimeMillis() - 86_400_000L;
        for (int i = 0; i < 30; i++) {
            addBookToData(String.format("B00MORE%03d", i), "EBOK", "More " + i, base + i * 1000L);
        }
        account();
        LibrarySyncService.markRunning();
        LibrarySyncService.requestPartialSync(context);
        // The partial sync alone: 30 of the 42 books; it enqueues the follow-up.
        JobWork.runOne();
        LibraryDatabase library = LibraryDatabase.getInstance(context);
        // Both statuses are counted because the thirty books fetched may include the unsupported
        // one.
        assertEquals(30, library.getBooksBySupportStatus(SupportStatus.SUPPORTED).size()
                + library.getBooksBySupportStatus(SupportStatus.UNSUPPORTED).size());

        JobWork.runAll(Duration.ofSeconds(30));
        // After the follow-up, every book but the single unsupported one is supported: 42 - 1 =
        // 41.
        assertEquals(41, library.getBooksBySupportStatus(SupportStatus.SUPPORTED).size());
    }

    // Offline, a sync changes nothing and only tells the list it is done; pull-to-refresh does not start one.
    @Test
    public void offlineSyncFailsAsItsCodeSays() throws Exception {
        signedIn();
        openMain();
        addBookToData("B00NEWBK13", "EBOK", "A New Book", System.currentTimeMillis() + 60_000);
        // Going offline after openMain keeps the first sync online, so the list starts with its
        // normal ten rows.
        offline();

        LibrarySyncService.forceRefresh(context);
        settle();
        assertFalse(rows().contains("A New Book"));
        // The list keeps its ten rows and does not gain the book.
        assertEquals(10, rows().size());
    }

    // 6 and 4. Removing a sample from the account hides it at once; the forced sync revokes its ownership and deletes it.
    @Test
    public void removeFromAccountRevokesOwnershipThroughTheSync() throws Exception {
        signedIn();
        openMain();

        // Chooses "Remove from library" on the Moby-Dick sample and confirms with OK.
        bookOption("Moby-Dick", "Remove from library");
        tapDialog("OK");

        assertFalse(rows().contains("Moby-Dick"));
        // The row goes at once, and the database returns null for the sample's ASIN.
        assertNull(LibraryDatabase.getInstance(context).getBook("B00MOBYD02", true));
        // A later full sync from the start does not bring it back: the account no longer owns it.
        LibrarySyncService.clearSyncState(context);
        LibrarySyncService.forceRefresh(context);
        settle();
        assertNull(LibraryDatabase.getInstance(context).getBook("B00MOBYD02", true));
    }

    // Remove from device: the book leaves the list and is marked in the database, and stays off the list.
    @Test
    public void removeFromDeviceHidesTheBook() throws Exception {
        signedIn();
        openMain();

        bookOption("Pride and Prejudice", "Remove from device");
        tapDialog("OK");

        assertFalse(rows().contains("Pride and Prejudice"));
        // Unlike a removal from the account, the book stays in the database and can still be
        // fetched with the false argument.
        assertNotNull(LibraryDatabase.getInstance(context).getBook("B00PRIDE01", false));
        // A pause and resume reloads nothing that would bring the removed book back into the list.
        controller.pause().resume();
        settle();
        assertFalse(rows().contains("Pride and Prejudice"));
    }

    // A guest's sample is deleted from the device; guests are offered no remove-from-device.
    @Test
    public void guestRemovesASampleFromTheDevice() throws Exception {
        guest();
        // A guest has no account sync, so the Moby-Dick sample record is written straight into the
        // database before the refresh and the screen are opened.
        unnamed.SyncMetadataParser.applyRecord(context, LibraryDatabase.getInstance(context), true, "B00MOBYD02", true,
                "Moby-Dick", "en", List.of("Herman Melville"), "EBSP", new Date());
        LibrarySyncService.forceRefresh(context);
        JobWork.runAll(Duration.ofSeconds(30));
        openMain();
        assertEquals(List.of("Moby-Dick"), rows());

        assertFalse(AppTestSupport.bookOptions(main, "Moby-Dick").contains("Remove from device"));
        // For a guest the menu entry is "Remove", and it deletes the sample from the database.
        bookOption("Moby-Dick", "Remove");
        tapDialog("OK");

        assertEquals(List.of(), rows());
        assertNull(LibraryDatabase.getInstance(context).getBook("B00MOBYD02", true));
    }

    // Licence consumption and release reach the server; offline they stay pending and are processed later.
    @Test
    public void licencesAreConsumedReleasedAndPendingOnesProcessedLater() throws Exception {
        signedIn();
        LibraryDatabase library = LibraryDatabase.getInstance(context);

        // With the server running, a consume request reaches it and the book's licence state
        // becomes CONSUMED.
        BookLicenseJobIntentService.enqueueConsume(context, "B00PRIDE01");
        JobWork.runAll(Duration.ofSeconds(30));
        assertEquals(BookLicenseJobIntentService.LicenseState.CONSUMED, library.getBook("B00PRIDE01", false).licenseState);

        // Nulling the field stops tearDown from stopping this server a second time; with no
        // server, the queued release and consume fail and stay TO_RELEASE and TO_CONSUME.
        server.stop();
        server = null;
        BookLicenseJobIntentService.enqueueRelease(context, "B00PRIDE01");
        BookLicenseJobIntentService.enqueueConsume(context, "B00EMMAA08");
        JobWork.runAll(Duration.ofSeconds(60));
        assertEquals(BookLicenseJobIntentService.LicenseState.TO_RELEASE, library.getBook("B00PRIDE01", false).licenseState);
        assertEquals(BookLicenseJobIntentService.LicenseState.TO_CONSUME, library.getBook("B00EMMAA08", false).licenseState);

        // A new server on the same data lets enqueueProcessPending retry both pending requests,
        // ending in RELEASED and CONSUMED.
        server = StubServer.start(data);
        BookLicenseJobIntentService.enqueueProcessPending(context);
        JobWork.runAll(Duration.ofSeconds(30));
        assertEquals(BookLicenseJobIntentService.LicenseState.RELEASED, library.getBook("B00PRIDE01", false).licenseState);
        assertEquals(BookLicenseJobIntentService.LicenseState.CONSUMED, library.getBook("B00EMMAA08", false).licenseState);
    }
}
