/*
 * Drives the reader end to end under Robolectric: each test signs a user in, builds the main
 * screen, taps a book's row in the library, and then acts on the reader's views and on its
 * rendered WebView page through the PageScripts shadow. The tests check page text, the page label,
 * overlays and the records that reach StubServer. setUp clears every cached singleton by
 * reflection and starts a fresh StubServer over a new copy of the test data, so no state carries
 * from one test to the next; tearDown stops both. The helpers share the `main` field, which
 * signedInMain must set before open, overlay or a tap on the library can work. Every tap and drag
 * helper ends in settle, so main-looper and queued job work have run before assertions read the
 * views.
 */
package com.amazon.klite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.server.StubServer;
import unnamed.AppUtils;
import unnamed.AssetDownloader;
import unnamed.FullBookDownloadManager;
import unnamed.RendererFiles;
import unnamed.SampleEndFragment;
import unnamed.TextSizeRegistry;
import unnamed.TextSizeSettingsFragment;
import unnamed.BookFragment;
import unnamed.LibraryDatabase;
import unnamed.LibraryManager;
import com.amazon.klite.library.BookLicenseJobIntentService;
import com.amazon.klite.library.LibrarySyncService;
import unnamed.MapAccountHelper;
import unnamed.Preferences;

/**
 * The reader, as the library opens it, against the stand-in server's books and the stand-in
 * renderer page (its script runs: PageScripts).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {JobWork.class, PageScripts.class})
public class BookFragmentTest {
    /** The reader's singletons that keep the application they were made with. */
    private static final String[][] SINGLETONS = {
            {"unnamed.LibraryDatabase", "sharedInstance"}, {"unnamed.AnnotationsManager", "instance"},
            {"unnamed.BookmarkDatabase", "instance"}, {"unnamed.AssetDownloader", "instance"},
            {"unnamed.BookMapLoaderRegistry", "instance"}, {"unnamed.FullBookDownloadManager", "instance"},
            {"unnamed.TextSizeRegistry", "instance"}, {"unnamed.DictionaryPreferences", "instance"},
            {"unnamed.TextPreviewManager", "instance"}, {"unnamed.TextLayoutBookManager", "sInstance"},
    };

    // Started in setUp over `data` and stopped in tearDown, so each test talks to its own server.
    private StubServer server;
    // A fresh copy for each test, so records one test writes are never seen by the next.
    private File data;
    private Context context;
    // Set only by signedInMain and null until then; open, overlay and the library taps dereference
    // it.
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Without this reset, the singletons would keep the application of an earlier test instead
        // of this test's RuntimeEnvironment application.
        AppTestSupport.resetSingletons();
        // Each entry names a class and one of its static fields; set(null, null) works only
        // because the field is static. A misspelt name makes Class.forName or getDeclaredField
        // throw, which fails every test in setUp.
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // LibraryManager is cleared through its own reset method rather than by the reflection
        // above.
        LibraryManager.resetInstance();
        // Sends the app's android.util.Log output to standard out, so it shows beside a failing
        // test.
        ShadowLog.stream = System.out;
        context = RuntimeEnvironment.getApplication();
        data = AppTestSupport.copyOfData();
        // Starts only after the copy exists, since the server answers from that data.
        server = StubServer.start(data);
    }

    @After
    public void tearDown() throws Exception {
        // Undoes setUp in reverse order: the server first, then the app's background content work.
        server.stop();
        AppTestSupport.stopContentWork();
    }

    // A book opens from the library: its first page shows, its licence is consumed, and it reopens where it was left.
    @Test
    public void aBookOpensFromTheLibraryAndReopensWhereItWasLeft() throws Exception {
        signedInMain();

        BookFragment reader = open("Pride and Prejudice");
        String first = page(reader);
        // The page text doubles as the failure message, so a wrong page is printed in full.
        assertTrue(first, first.startsWith("Chapter 1. A House in Want of"));
        // Licence consumption runs as queued job work, so every job runs (for up to 30 seconds)
        // before the database is read.
        JobWork.runAll(Duration.ofSeconds(30));
        assertEquals(BookLicenseJobIntentService.LicenseState.CONSUMED,
                LibraryDatabase.getInstance(context).getBook("B00PRIDE01", false).licenseState);

        inPage(reader, "Next page");
        // The page turns asynchronously; waiting for the text to change proves the turn happened.
        AppTestSupport.idleUntil(() -> !page(reader).equals(first), Duration.ofSeconds(10));
        String second = page(reader);
        tap(reader.getView(), "Back");
        // Back must take the reader fragment out of its container, leaving the library showing.
        assertNull(main.getFragmentManager().findFragmentById(R.id.main_reader_container));

        // Reopening shows the second page, not the first, which proves the position was saved when
        // the reader was left.
        assertEquals(second, page(open("Pride and Prejudice")));
    }

    // Paging: the page's swipes and the seek bar move the position; the page label follows.
    @Test
    public void swipesAndTheSeekBarMoveThePositionAndTheLabelFollows() throws Exception {
        signedInMain();
        BookFragment reader = open("Pride and Prejudice");
        String first = page(reader);
        assertEquals("Page 1 of 9096", label(reader));

        inPage(reader, "Next page");
        AppTestSupport.idleUntil(() -> !page(reader).equals(first), Duration.ofSeconds(10));
        String second = page(reader);
        // The pattern needs at least two digits with no leading zero: "Page 12 of 9096" matches,
        // "Page 2 of 9096" does not, so one Next page must move the label past page 9.
        assertTrue(label(reader), label(reader).matches("Page [1-9][0-9]+ of 9096"));
        inPage(reader, "Previous page");
        AppTestSupport.idleUntil(() -> page(reader).equals(first), Duration.ofSeconds(10));
        assertEquals("Page 1 of 9096", label(reader));

        SeekBar seekBar = (SeekBar) reader.getView().findViewById(R.id.book_seek_bar);
        // Puts the finger halfway across the bar.
        drag(seekBar, 0.5f);
        AppTestSupport.idleUntil(() -> !page(reader).equals(first) && !page(reader).equals(second), Duration.ofSeconds(10));
        // Seek bar progress counts from zero while the label counts from one: a progress of 4547
        // must show "Page 4548 of 9096".
        assertEquals("Page " + (seekBar.getProgress() + 1) + " of 9096", label(reader));
        // Half of 9096 is 4548, so a halfway drag must land between 4000 and 5000.
        assertTrue(seekBar.getProgress() > 4000 && seekBar.getProgress() < 5000);
    }

    // Table of contents and go-to: a chapter chosen in the contents opens; go-to takes a page of the book, no other.
    @Test
    public void theContentsAndGoToMoveToAChapterAndAPage() throws Exception {
        signedInMain();
        BookFragment reader = open("Pride and Prejudice");

        tap(reader.getView(), "Contents");
        tapRow((ListView) reader.getView().findViewById(R.id.book_toc_list), "Chapter 3. Rain at Netherfield");
        // On a timeout, the failure shows the page text and every shown text in the reader.
        until(() -> page(reader).startsWith("Chapter 3. Rain at"), () -> page(reader) + texts(reader.getView()));
        // Choosing a chapter must also hide the contents list.
        assertEquals(View.GONE, reader.getView().findViewById(R.id.book_toc_list).getVisibility());

        tap(reader.getView(), "Go to");
        // The Go to control opens a dialog; its field and button are found inside the dialog's
        // decor view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = (EditText) find(dialog.getWindow().getDecorView(), EditText.class);
        field.setText("12345");
        // 12345 is beyond the book's pages, and the field must refuse it and stay empty; an
        // in-range 2000 is then kept.
        assertEquals("", field.getText().toString());
        field.setText("2000");
        // The button helper matches only a Button showing exactly "Go to", so the reader's own Go
        // to control is never tapped by mistake.
        tap(button(dialog.getWindow().getDecorView(), "Go to"));
        assertTrue(!dialog.isShowing());
        // The move is asynchronous, so the test waits for the page to leave chapter 3 before
        // reading the label.
        AppTestSupport.idleUntil(() -> !page(reader).startsWith("Chapter 3"), Duration.ofSeconds(10));
        assertEquals("Page 2000 of 9096", label(reader));
    }

    // Bookmarks: set on two pages, listed with the book's text there, one followed, one removed.
    @Test
    public void bookmarksAreSetListedFollowedAndRemoved() throws Exception {
        signedInMain();
        BookFragment reader = open("Pride and Prejudice");
        String first = page(reader);
        // Looked up once and read again after it shows; the same view stays in the layout
        // throughout.
        View list = reader.getView().findViewById(R.id.book_bookmark_list);

        tap(reader.getView(), "Bookmark");
        inPage(reader, "Next page");
        until(() -> !page(reader).equals(first), () -> page(reader));
        String second = page(reader);
        tap(reader.getView(), "Bookmark");
        tap(reader.getView(), "Bookmarks");
        // Every bookmark row shows one "Remove" text, so counting that text counts the bookmarks.
        until(() -> count(texts(list), "Remove") == 2, () -> texts(list));
        // Each is previewed with the book's text at its page: the first page's heading, the second page's first words.
        until(() -> previews(list).get(0).equals("Chapter 1. A House in Want of News")
                && previews(list).get(1).length() > 20 && second.replace('\n', ' ').startsWith(previews(list).get(1)), () -> texts(list));
        // An alpha of 0xFF means the preview text colour is fully opaque rather than faded.
        assertEquals("the previews show", 0xFF, android.graphics.Color.alpha(((TextView) all(list, R.id.bookmark_text).get(0)).getCurrentTextColor()));

        // Follows the first bookmark, the one set on the first page.
        tap(all(list, R.id.bookmark_selection_area).get(0));
        until(() -> page(reader).equals(first), () -> page(reader));
        assertEquals("Page 1 of 9096", label(reader));
        // Following a bookmark must also hide the list.
        assertEquals(View.GONE, list.getVisibility());

        tap(reader.getView(), "Bookmarks");
        // Removing the first row leaves one "Remove", checked right after settle without waiting.
        tap(all(list, R.id.bookmark_dismiss_button).get(0));
        assertEquals(1, count(texts(list), "Remove"));

        // Left, the reader has uploaded the last read position and the book's annotation journal (named by its revision).
        Field acr = BookFragment.class.getDeclaredField("acr");
        // The private acr field holds the revision the annotation journal is keyed by; it is read
        // by reflection before the reader is left.
        acr.setAccessible(true);
        String revision = (String) acr.get(reader);
        tap(reader.getView(), "Back");
        // A one-element array lets the lambda keep the last fetched records, so a timeout shows
        // what the server held.
        String[] records = {""};
        // Polls the server, running queued jobs each time, until a bookmark record shows under the
        // revision's key.
        until(() -> (records[0] = sidecar(revision)).contains("\"type\":\"kindle.bookmark\""), () -> records[0]);
        // The last read position is keyed by the book id; location "1" follows because the test
        // was back on the first page when it left.
        assertTrue(sidecar("B00PRIDE01"), sidecar("B00PRIDE01").contains("\"type\":\"kindle.lpr\",\"location\":\"1\""));
    }

    // A book whose annotations changed on another device (a todo item says so) gets its sidecar's bookmarks, snippet and all.
    @Test
    public void theSidecarsBookmarksAreMergedIn() throws Exception {
        signedInMain();
        BookFragment reader = open("Moby-Dick");
        View list = reader.getView().findViewById(R.id.book_bookmark_list);

        tap(reader.getView(), "Bookmarks");
        // The snippet comes from the server's sidecar, since this test sets no bookmark itself.
        until(() -> texts(list).contains("Walk down to the harbour on any quiet afternoon"), () -> texts(list));
        tap(all(list, R.id.bookmark_selection_area).get(0));
        // Following the merged bookmark must move to its page, 550 of this book's 716.
        until(() -> label(reader).equals("Page 550 of 716"), () -> label(reader));
    }

    // Dictionary: a selected word's definition, from the dictionary chosen; an unknown word; offline.
    @Test
    public void aSelectedWordIsLookedUpInTheChosenDictionary() throws Exception {
        signedInMain();
        BookFragment reader = open("Pride and Prejudice");
        View sheet = reader.getView().findViewById(R.id.book_dictionary_view);

        // Tapping a word in the page selects it, which opens the dictionary sheet with its
        // definition.
        inPage(reader, "book");
        until(() -> texts(sheet).contains("A bound set of printed pages."), () -> texts(sheet));
        // Tapping the current dictionary's name opens a chooser dialog; the next line picks a
        // different dictionary from its list.
        tap(sheet, "Concise English Dictionary");
        tapRow((ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), "English Dictionary");
        until(() -> texts(sheet).contains("A written or printed work consisting of pages bound together."), () -> texts(sheet));

        // Closing the sheet between lookups keeps the next check from seeing the earlier
        // definition.
        close(reader);
        inPage(reader, "quixotic");
        AppTestSupport.idleUntil(() -> texts(sheet).contains("No definition found."), Duration.ofSeconds(10));

        close(reader);
        // With no active network info the device reads as offline; the answer is checked at once,
        // without waiting.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        inPage(reader, "page");
        assertTrue(texts(sheet).toString(), texts(sheet).contains("Connect to the internet to look up words."));
    }

    // Text size: the reader's control opens the text size screen with its preview; saving lays the book out again
    // and cancels a running full download, which goes on when the main screen starts again.
    @Test
    public void aSavedTextSizeLaysTheBookOutAgain() throws Exception {
        signedInMain();
        BookFragment reader = open("Pride and Prejudice");
        String before = page(reader);
        TextSizeRegistry sizes = TextSizeRegistry.getInstance(context);
        // The current size index, for checking later that saving raised it.
        int size = sizes.indexOf(sizes.loadSetting(context, true));
        CountDownLatch hold = new CountDownLatch(1); // the content manager is held up: the download runs until released
        // This task holds the downloader's executor until the latch is released, so the full
        // download queued next stays busy.
        AssetDownloader.getInstance(context).execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        AppTestSupport.pickBookOption(main, "Moby-Dick", "Download full book");
        settle();
        FullBookDownloadManager downloads = FullBookDownloadManager.getInstance(context);
        // The held executor keeps the download busy, so there is a running download for saving to
        // cancel.
        assertTrue("downloading", downloads.isBusy());

        ((Spinner) reader.getView().findViewById(R.id.book_text_size_spinner)).setSelection(1);
        // Choosing the spinner's second item opens the text size screen as an overlay on the main
        // screen.
        settle();
        Fragment settings = overlay();
        assertTrue("over the reader: " + settings, settings instanceof TextSizeSettingsFragment);
        WebView preview = (WebView) settings.getView().findViewById(R.id.text_size_settings_web_view);
        // The preview WebView lays out a sample passage; the test waits for its text before
        // changing the size.
        AppTestSupport.idleUntil(() -> text(preview).startsWith("It is a truth universally acknowledged"), Duration.ofSeconds(10));

        // A drag to the far end of the bar picks the largest size.
        drag((SeekBar) settings.getView().findViewById(R.id.seekbar), 1f);
        tap(settings.getView(), "Save");
        AppTestSupport.idleUntil(() -> !(overlay() instanceof TextSizeSettingsFragment), Duration.ofSeconds(10));
        // Checks both the manager held earlier and whatever getInstance returns now, so neither
        // may still be busy after the save.
        assertFalse("cancelled", downloads.isBusy() || FullBookDownloadManager.getInstance(context).isBusy());
        // Released only after the cancel is checked, so the cancel happens while the download is
        // still held.
        hold.countDown();
        // Laying out again in a new size changes the page text; the test waits up to 20 seconds.
        AppTestSupport.idleUntil(() -> !page(reader).isEmpty() && !page(reader).equals(before), Duration.ofSeconds(20));
        assertTrue(page(reader), page(reader).startsWith("Chapter 1."));
        // The saved index must be above the one recorded before.
        assertTrue(sizes.indexOf(sizes.loadSetting(context, true)) > size);

        // The cancelled download goes on, in the new size, when the main screen starts again.
        Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.idleUntil(() -> LibraryDatabase.getInstance(context).getBook("B00MOBYD02", true).mediaState
                == FullBookDownloadManager.DownloadStatus.FULLY_DOWNLOADED, Duration.ofSeconds(30));
    }

    // End of sample: past a sample's last page the end of sample page shows; its store link opens the book's page.
    @Test
    public void pastTheSamplesLastPageTheEndOfSampleShowsAndLeadsToTheStore() throws Exception {
        signedInMain();
        BookFragment reader = open("Moby-Dick");

        // At most 30 page turns; the loop stops early once the end of sample page is the overlay.
        for (int i = 0; i < 30 && !(overlay() instanceof SampleEndFragment); i++) {
            String before = page(reader);
            inPage(reader, "Next page");
            // Either condition ends the wait, because the last Next page brings up the overlay
            // instead of new page text.
            AppTestSupport.idleUntil(() -> !page(reader).equals(before) || overlay() instanceof SampleEndFragment, Duration.ofSeconds(10));
        }
        Fragment end = overlay();
        assertTrue("over the reader: " + end, end instanceof SampleEndFragment);
        assertTrue(texts(end.getView()).toString(), texts(end.getView()).contains("Moby-Dick"));

        TextView link = (TextView) end.getView().findViewById(R.id.sample_amazon_link);
        Spanned text = (Spanned) link.getText();
        // Calls the link's first ClickableSpan directly, as a tap on the link would.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
        // The store intent is the next activity the main activity started.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().endsWith("/dp/B00MOBYD02"));
    }

    /** A signed-in user's main screen after user setup, as the app opens it; the library shows. */
    private void signedInMain() throws Exception {
        // Registers an account, records its id as last logged in, and sets the values setCor and
        // setPfm take, before any screen opens.
        AppTestSupport.registerAccount(context);
        Preferences.getInstance(context).setString("last_logged", MapAccountHelper.newAuthClient(context).getAccountId());
        MapAccountHelper.setCor(context, "US");
        MapAccountHelper.setPfm(context, "ATVPDKIKX0DER");
        // The renderer files are unpacked before the reader opens, since the reader's page is
        // built from them.
        AppUtils.extractAsset(context, "renderer.tar.xz", RendererFiles.getRendererDir(context));
        LibrarySyncService.markRunning();
        LibrarySyncService.start(context);
        // Sync runs to the end here, so the library already lists its books when MainActivity is
        // built.
        JobWork.runAll(Duration.ofSeconds(30));
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("RecentlyLoggedIn", true);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        // A dialog shown on start is dismissed, so the taps reach the library and later
        // getLatestDialog calls return the tests' own dialogs.
        Dialog notice = ShadowDialog.getLatestDialog();
        if (notice != null && notice.isShowing()) {
            notice.dismiss();
        }
    }

    /** Taps the book's row in the library; the reader, once its page shows the book. */
    private BookFragment open(String title) throws Exception {
        // Finds the title among the recycler view's shown texts and taps its nearest clickable
        // holder.
        tap(main.library.getView().findViewById(R.id.recent_books_recycler_view), title);
        BookFragment reader = (BookFragment) main.getFragmentManager().findFragmentById(R.id.main_reader_container);
        assertNotNull(reader);
        // Returns only once the renderer page has text, waiting up to 20 seconds.
        AppTestSupport.idleUntil(() -> !page(reader).isEmpty(), Duration.ofSeconds(20));
        return reader;
    }

    // Three rounds of 200 ms of main-looper time, each followed by running queued jobs, so a chain
    // of up to three hops between jobs and the main thread completes.
    private void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            JobWork.runAll(Duration.ofSeconds(30));
        }
    }

    /** The records the stand-in sidecar service has under the key, once the queued jobs have run. */
    private static String sidecar(String key) {
        // Queued jobs run first, so uploads the reader queued reach the server before it is asked.
        try {
            JobWork.runAll(Duration.ofSeconds(30));
            java.net.URLConnection connection = new java.net.URL("https://cde.vendor.example/sync/sidecar?key=" + key + "&type=EBOK").openConnection();
            return new String(connection.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure becomes an AssertionError, which fails the test with the cause attached.
            throw new AssertionError(e);
        }
    }

    /** The bookmark list's preview texts, in its order. */
    private static List<String> previews(View list) {
        List<String> out = new ArrayList<>();
        for (View preview : all(list, R.id.bookmark_text)) {
            // Order follows the view tree, depth first, so index 0 is the top row.
            out.add(((TextView) preview).getText().toString());
        }
        return out;
    }

    /** The views with the id under the view. */
    private static List<View> all(View view, int id) {
        List<View> out = new ArrayList<>();
        // The view itself counts, then its children depth first; an empty list means no view has
        // the id.
        if (view.getId() == id) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(all(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return out;
    }

    /** The button showing the text. */
    private static View button(View view, String text) {
        // Only Buttons whose text equals the given text exactly match; the first depth-first match
        // is returned, or null.
        if (view instanceof android.widget.Button && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the list's row that shows the text, as a finger on it would. */
    private void tapRow(ListView list, String text) throws Exception {
        until(() -> texts(list).contains(text), () -> texts(list)); // the list fills as its data loads
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                // Child indexes count from the first visible row: with row 3 first visible, child
                // 2 is position 5. Rows not laid out are never matched, which ends in the
                // AssertionError below.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
        }
        throw new AssertionError("no row shows " + text + ": " + texts(list));
    }

    /** Runs the app until the condition holds; else fails with the state shown. */
    private static void until(java.util.function.BooleanSupplier condition, java.util.function.Supplier<Object> state) throws Exception {
        // A timeout from idleUntil is replaced by an error that shows the current state; the
        // original error is dropped.
        try {
            AppTestSupport.idleUntil(condition, Duration.ofSeconds(10));
        } catch (AssertionError e) {
            throw new AssertionError("timed out waiting; now: " + state.get());
        }
    }

    private static int count(List<String> texts, String text) {
        // Counts only exact equal strings, not texts that contain the given one.
        return java.util.Collections.frequency(texts, text);
    }

    private void tap(View view) throws Exception {
        view.performClick();
        settle();
    }

    /** Slides the dictionary sheet away. */
    private void close(BookFragment reader) throws Exception {
        // The sheet is closed through the private dictionaryController field and its public close
        // method, both found by name.
        Field controller = BookFragment.class.getDeclaredField("dictionaryController");
        controller.setAccessible(true);
        Object dictionary = controller.get(reader);
        dictionary.getClass().getMethod("close").invoke(dictionary);
        settle();
    }

    /** The reader's page label. */
    private static String label(Fragment reader) {
        return ((TextView) reader.getView().findViewById(R.id.book_page_label)).getText().toString();
    }

    /** A finger put down on the seek bar at the fraction of its width and lifted. */
    private void drag(SeekBar seekBar, float fraction) throws Exception {
        AppTestSupport.drag(seekBar, fraction);
        settle();
    }

    /** The page shown over the reader (the main screen's overlay). */
    private Fragment overlay() {
        // Null when nothing is over the reader, which the instanceof checks in the tests handle.
        return main.getFragmentManager().findFragmentById(R.id.main_overlay_container);
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Only shown TextViews count, so hidden lists and GONE rows add nothing; buttons are
        // TextViews, so their labels count too.
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    private static View find(View view, Class<?> type) {
        // The first shown view of the type, depth first; null if none.
        if (type.isInstance(view) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the renderer page's element showing the text. */
    private void inPage(Fragment reader, String text) throws Exception {
        // tapInPage returns false when no page element shows the text, which fails the test here.
        assertTrue(AppTestSupport.tapInPage((WebView) reader.getView().findViewById(R.id.book_web_view), text));
        settle();
    }

    /** The text the renderer page shows. */
    private static String page(Fragment reader) {
        return text((WebView) reader.getView().findViewById(R.id.book_web_view));
    }

    private static String text(WebView webView) {
        // Reads the content element's text through the PageScripts shadow on this WebView.
        String text = ((PageScripts) Shadow.extract(webView)).text("content");
        // Null becomes empty, so the callers' isEmpty, equals and startsWith checks never throw.
        return text == null ? "" : text;
    }

    private static View find(View view, String text) {
        return AppTestSupport.findShown(view, text);
    }

    /** Clicks the view showing the text, or the nearest clickable view holding it. */
    private void tap(View root, String text) throws Exception {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        // Climbs from the matched view to its nearest ancestor with a click listener, so text
        // inside a clickable row still taps the row.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }
}
