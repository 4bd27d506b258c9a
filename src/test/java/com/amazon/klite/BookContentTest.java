package com.amazon.klite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.amazon.klite.library.BookLicenseJobIntentService;
import com.amazon.klite.library.LibrarySyncService;

import stubs.server.StubServer;
import unnamed.AssetDownloader;
import unnamed.BookMapLoaderRegistry;
import unnamed.BookTarget;
import unnamed.LayoutParams;
import unnamed.PageRange;
import unnamed.StorageMode;
import unnamed.TextSizeRegistry;
import unnamed.BookState;
import unnamed.DataUsageDatabase;
import unnamed.DownloadError;
import unnamed.FullBookDownloadManager;
import unnamed.FullBookNotifier;
import unnamed.LibraryDatabase;
import unnamed.LibraryManager;
import unnamed.MapAccountHelper;
import unnamed.PartialBookDownloadManager;
import unnamed.Preferences;

/**
 * Book content from the stand-in delivery service (stubs/data/books/content): full downloads from
 * the library, streamed pieces, the refusals and the storage screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class BookContentTest {
    private StubServer server;
    private Context context;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        for (Class<?> type : new Class<?>[] {AssetDownloader.class, FullBookDownloadManager.class, FullBookNotifier.class,
                PartialBookDownloadManager.class, DataUsageDatabase.class, BookMapLoaderRegistry.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        Field database = LibraryDatabase.class.getDeclaredField("sharedInstance");
        database.setAccessible(true);
        database.set(null, null);
        LibraryManager.resetInstance();
        context = RuntimeEnvironment.getApplication();
        server = StubServer.start(AppTestSupport.copyOfData());
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
        AppTestSupport.stopContentWork();
    }

    /** A signed-in user after user setup (as LoginActivity and UserInitializationActivity leave it), on the main screen. */
    private void signedInOnMain() throws Exception {
        signedInOnMain(() -> { });
    }

    /** The same, with the library as the sync left it changed before the main screen starts. */
    private void signedInOnMain(Runnable beforeMain) throws Exception {
        AppTestSupport.registerAccount(context);
        Preferences.getInstance(context).setString("last_logged", MapAccountHelper.newAuthClient(context).getAccountId());
        MapAccountHelper.setCor(context, "US");
        MapAccountHelper.setPfm(context, "ATVPDKIKX0DER");
        LibrarySyncService.markRunning();
        LibrarySyncService.start(context);
        JobWork.runAll(Duration.ofSeconds(30));
        beforeMain.run();
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("RecentlyLoggedIn", true);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        settle();
    }

    private void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            JobWork.runAll(Duration.ofSeconds(30));
        }
    }

    private BookState book(String asin, boolean sample) {
        return LibraryDatabase.getInstance(context).getBook(asin, sample);
    }

    private void awaitStatus(String asin, FullBookDownloadManager.DownloadStatus status) throws Exception {
        AppTestSupport.idleUntil(() -> book(asin, false).mediaState == status, Duration.ofSeconds(30));
        settle();
    }

    /** Picks an entry of a book row's options menu, as the spinner does when one is chosen. */
    private void bookOption(String title, String option) throws Exception {
        pick(title, option);
        settle();
    }

    /** Picks the option and lets only the main thread catch up (the row is drawn again). */
    private void pick(String title, String option) throws Exception {
        AppTestSupport.pickBookOption(main, title, option);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Taps the view showing the text in the book's row (or the clickable view holding it). */
    private void tapInRow(String title, String text) throws Exception {
        View row = AppTestSupport.libraryRow(main, title);
        View view = find(row, text);
        assertNotNull(text + " not in the row of " + title + ": " + texts(row), view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    private static View find(View view, String text) {
        return AppTestSupport.findShown(view, text);
    }

    /** The texts of the dialog on the screen, after tapping its button. */
    private List<String> dialogThen(String button) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog", dialog != null && dialog.isShowing());
        List<String> shown = texts(dialog.getWindow().getDecorView());
        View view = find(dialog.getWindow().getDecorView(), button);
        assertNotNull(button + " not in " + shown, view);
        view.performClick();
        settle();
        return shown;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The bytes of book pieces and resources the data usage counts (cover images apart). */
    private long bytesDownloaded() {
        try (android.database.Cursor cursor = DataUsageDatabase.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT SUM(amount_downloaded) FROM data_usage WHERE data_type IN (?, ?)",
                new String[]{String.valueOf(DataUsageDatabase.DataType.BOOK_PIECE.ordinal()),
                        String.valueOf(DataUsageDatabase.DataType.BOOK_RESOURCE.ordinal())})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    // Full download from the library's options: cancel stops it; every piece and resource, once.
    @Test
    public void fullDownloadFetchesEveryPieceOnceAndCancelStopsIt() throws Exception {
        signedInOnMain();
        settle(); // the todo items the sync fetched are acted on first

        // While the content manager is held up, one book downloads (its map loading) and one waits.
        CountDownLatch hold = new CountDownLatch(1);
        AssetDownloader.getInstance(context).execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        pick("Pride and Prejudice", "Download full book");
        pick("Moby-Dick", "Download full book");
        assertEquals(FullBookDownloadManager.DownloadStatus.DOWNLOADING, book("B00PRIDE01", false).mediaState);
        assertEquals(FullBookDownloadManager.DownloadStatus.QUEUED_TO_DOWNLOAD, book("B00MOBYD02", true).mediaState);
        pick("Moby-Dick", "Cancel download");
        pick("Pride and Prejudice", "Cancel download");
        hold.countDown();
        // The content manager's one thread works through what waited behind the hold (the cancels among it) before the next tap.
        CountDownLatch drained = new CountDownLatch(1);
        AssetDownloader.getInstance(context).execute(drained::countDown);
        assertTrue(drained.await(10, java.util.concurrent.TimeUnit.SECONDS));
        settle();
        assertEquals(FullBookDownloadManager.DownloadStatus.NONE, book("B00MOBYD02", true).mediaState);
        assertEquals(FullBookDownloadManager.DownloadStatus.NONE, book("B00PRIDE01", false).mediaState);

        bookOption("Pride and Prejudice", "Download full book");
        awaitStatus("B00PRIDE01", FullBookDownloadManager.DownloadStatus.FULLY_DOWNLOADED);
        // Two pieces (pages 1-20, 21-23) and 15 resources of the book.
        assertEquals(17, new File(context.getFilesDir(), "book_content").listFiles()[0].list().length);
        long downloaded = bytesDownloaded();
        assertTrue(AppTestSupport.bookOptions(main, "Pride and Prejudice").contains("Remove download"));

        bookOption("Pride and Prejudice", "Remove download");
        assertEquals(FullBookDownloadManager.DownloadStatus.NONE, book("B00PRIDE01", false).mediaState);
        bookOption("Pride and Prejudice", "Download full book");
        awaitStatus("B00PRIDE01", FullBookDownloadManager.DownloadStatus.FULLY_DOWNLOADED);
        assertEquals("the cached book is not fetched again", downloaded, bytesDownloaded());
    }

    // 1b. A full download cut off when the app ended goes on when the main screen starts; a finished one is not fetched again.
    @Test
    public void anInterruptedFullDownloadIsResumedWhenTheMainScreenStarts() throws Exception {
        signedInOnMain(() -> {
            LibraryDatabase library = LibraryDatabase.getInstance(context);
            library.setDownloadType("B00PRIDE01", false, StorageMode.PERMANENT);
            library.setDownloadStatus("B00PRIDE01", false, FullBookDownloadManager.DownloadStatus.DOWNLOADING, null);
            library.setDownloadType("B00MOBYD02", true, StorageMode.PERMANENT);
            library.setDownloadStatus("B00MOBYD02", true, FullBookDownloadManager.DownloadStatus.FULLY_DOWNLOADED, null);
        });
        awaitStatus("B00PRIDE01", FullBookDownloadManager.DownloadStatus.FULLY_DOWNLOADED);
        assertNotNull(find(AppTestSupport.libraryRow(main, "Pride and Prejudice"), "Downloaded"));
        assertEquals(FullBookDownloadManager.DownloadStatus.FULLY_DOWNLOADED, book("B00MOBYD02", true).mediaState);
        // Only Pride and Prejudice's pieces and resources were fetched.
        assertEquals(1, new File(context.getFilesDir(), "book_content").listFiles().length);
        assertEquals(20146, bytesDownloaded());
    }

    /** Opens the book from its library row, as a tap does; the reader's WebView. */
    private WebView openFromLibrary(String title) throws Exception {
        AppTestSupport.libraryRow(main, title).performClick();
        settle();
        WebView webView = find(main.getWindow().getDecorView(), WebView.class);
        assertNotNull("the reader shows no page", webView);
        return webView;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Calls a method of the reader's book provider as the renderer page does; the page's callback script. */
    private static String askProvider(WebView webView, int id, String method, Object... args) throws Exception {
        Object provider = shadowOf(webView).getJavascriptInterface("kindleLiteBookProvider");
        Class<?>[] types = new Class<?>[args.length + 1];
        Object[] values = new Object[args.length + 1];
        types[0] = int.class;
        values[0] = id;
        for (int i = 0; i < args.length; i++) {
            types[i + 1] = args[i] instanceof Integer ? int.class : args[i].getClass();
            values[i + 1] = args[i];
        }
        provider.getClass().getMethod(method, types).invoke(provider, values);
        String prefix = "kindleLiteBookProviderResponse(" + id + ", ";
        AppTestSupport.idleUntil(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith(prefix),
                Duration.ofSeconds(20));
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Which of the book's cached pieces (in the reader's layout) are downloaded, as "pages:yes|no". */
    private List<String> cachedPieces(String asin, boolean sample) throws Exception {
        List<String> pieces = new ArrayList<>();
        LayoutParams layout = TextSizeRegistry.getInstance(context).loadSetting(context, true)
                .toLayoutParams(context.getResources().getDisplayMetrics());
        AssetDownloader.getInstance(context).downloadAssets(new BookTarget(asin, sample), layout,
                (cached, ranges, resources, size, downloaded) -> {
                    for (PageRange range : ranges) {
                        pieces.add(range.pageStart + "-" + range.pageEnd + ":" + (range.isDownloaded() ? "yes" : "no"));
                    }
                });
        AssetDownloader.getInstance(context).getCacheSize(StorageMode.STREAMED, size -> pieces.add("done"));
        AppTestSupport.idleUntil(() -> pieces.contains("done"), Duration.ofSeconds(10));
        pieces.remove("done");
        return pieces;
    }

    private void awaitPieces(String asin, List<String> expected) throws Exception {
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!cachedPieces(asin, false).equals(expected) && System.nanoTime() < end) {
            Thread.sleep(50);
        }
        assertEquals(expected, cachedPieces(asin, false));
    }

    // Streamed: the reader loads the book map, and a piece only when its page asks for it.
    @Test
    public void openingABookStreamsOnlyThePiecesAskedFor() throws Exception {
        signedInOnMain();

        WebView reader = openFromLibrary("Pride and Prejudice");
        // The piece at the reading position (the book's start) is loaded ahead, the other is not.
        awaitPieces("B00PRIDE01", List.of("1-20:yes", "21-23:no"));
        String map = askProvider(reader, 1, "getBookMap", 0);
        assertTrue(map, map.startsWith("kindleLiteBookProviderResponse(1, \"success\", {\"bookmap\":"));

        Matcher url = Pattern.compile("\"url\":\"(bookpiece:[^\"]*:21-23:[^\"]*)\"").matcher(map);
        assertTrue(map, url.find());
        String piece = askProvider(reader, 2, "getBookPiece", url.group(1));
        assertTrue(piece, piece.startsWith("kindleLiteBookProviderResponse(2, \"success\", {\"pageStart\":21,"));
        assertTrue(piece, piece.contains("spirits.\""));
        assertEquals(List.of("1-20:yes", "21-23:yes"), cachedPieces("B00PRIDE01", false));

        long bytes = bytesDownloaded();
        String again = askProvider(reader, 3, "getBookPiece", url.group(1));
        assertEquals(piece.replace("(2,", "(3,"), again);
        assertEquals("a cached piece is not fetched again", bytes, bytesDownloaded());
    }

    // A failed download, a licence-limit book, a book not for this device, offline and no answer end on their dialogs.
    @Test
    public void refusedAndOfflineDownloadsEndOnTheirDialogs() throws Exception {
        signedInOnMain(() -> LibraryDatabase.getInstance(context).setDownloadStatus("B00MOBYD02", true,
                FullBookDownloadManager.DownloadStatus.ERROR, DownloadError.GENERIC_ERROR));

        // A failure of no listed kind offers OK beside Try again.
        tapInRow("Moby-Dick", "Details");
        assertTrue(dialogThen("OK").contains("Download failed"));
        assertEquals(FullBookDownloadManager.DownloadStatus.NONE, book("B00MOBYD02", true).mediaState);

        bookOption("Emma", "Download full book");
        awaitStatus("B00EMMAA08", FullBookDownloadManager.DownloadStatus.ERROR);
        assertEquals(DownloadError.BOOK_LICENSE_LIMIT_EXCEEDED, book("B00EMMAA08", false).syncState);
        tapInRow("Emma", "Details");
        assertTrue(dialogThen("OK").contains("Device limit reached"));
        assertEquals(FullBookDownloadManager.DownloadStatus.NONE, book("B00EMMAA08", false).mediaState);

        bookOption("Dracula", "Download full book");
        awaitStatus("B00DRACU09", FullBookDownloadManager.DownloadStatus.ERROR);
        tapInRow("Dracula", "Details");
        assertTrue(dialogThen("Cancel").contains("Book not supported"));

        // The reader's page gets a refusal as its error code; a voucher book's piece is refused
        // (decryption is a licence check that stays in force).
        WebView reader = openFromLibrary("Emma");
        String refused = askProvider(reader, 1, "getBookMap", 0);
        assertTrue(refused, refused.startsWith("kindleLiteBookProviderResponse(1, \"error\", {\"errorCode\":\"licenseLimitReached\""));
        main.onBackPressed();
        settle();
        reader = openFromLibrary("Frankenstein");
        Matcher url = Pattern.compile("\"url\":\"(bookpiece:[^\"]*)\"").matcher(askProvider(reader, 2, "getBookMap", 0));
        assertTrue(url.find());
        String sealed = askProvider(reader, 3, "getBookPiece", url.group(1));
        assertTrue(sealed, sealed.startsWith("kindleLiteBookProviderResponse(3, \"error\", {\"errorCode\":\"genericError\""));
        assertTrue(sealed, sealed.contains("Failed to unDRM book file."));
        main.onBackPressed();
        settle();

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        bookOption("Pride and Prejudice", "Download full book");
        awaitStatus("B00PRIDE01", FullBookDownloadManager.DownloadStatus.ERROR);
        tapInRow("Pride and Prejudice", "Details");
        assertTrue(dialogThen("Cancel").contains("You're offline"));

        // Online, but the service does not answer: a weak connection, which may be tried again.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        server.stop();
        server = null;
        bookOption("Pride and Prejudice", "Download full book");
        awaitStatus("B00PRIDE01", FullBookDownloadManager.DownloadStatus.ERROR);
        assertEquals(DownloadError.RETRIABLE_NETWORK_ERROR, book("B00PRIDE01", false).syncState);
        tapInRow("Pride and Prejudice", "Details");
        assertTrue(dialogThen("Cancel").contains("Weak connection"));
    }

    /** Taps the view showing the text on the main screen (or the clickable view holding it). */
    private void tap(String text) throws Exception {
        View view = find(main.getWindow().getDecorView(), text);
        assertNotNull(text + " not on the screen: " + texts(main.getWindow().getDecorView()), view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                // A list row: the list reports the click, as a touch on the row does.
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    private int cacheSize(StorageMode mode) throws Exception {
        int[] size = {-1};
        AssetDownloader.getInstance(context).getCacheSize(mode, bytes -> size[0] = bytes);
        AppTestSupport.idleUntil(() -> size[0] >= 0, Duration.ofSeconds(10));
        return size[0];
    }

    // Data and storage, from settings: data used and the cache; reset usage; clear recent items.
    @Test
    public void storageShowsUsageAndCacheResetsAndClearsRecentItems() throws Exception {
        signedInOnMain();
        bookOption("Pride and Prejudice", "Download full book");
        awaitStatus("B00PRIDE01", FullBookDownloadManager.DownloadStatus.FULLY_DOWNLOADED);
        openFromLibrary("Moby-Dick");
        AppTestSupport.idleUntil(() -> bytesDownloaded() > 20146, Duration.ofSeconds(20));
        main.onBackPressed();
        settle();
        LibraryDatabase.getInstance(context).setLicenseState("B00EMMAA08", BookLicenseJobIntentService.LicenseState.TO_CONSUME);
        int streamed = cacheSize(StorageMode.STREAMED);
        assertEquals(20146, cacheSize(StorageMode.PERMANENT));
        assertEquals(20146 + streamed, bytesDownloaded());

        tap("Settings");
        tap("Data and storage");
        AppTestSupport.idleUntil(() -> find(main.getWindow().getDecorView(), "Clear recent items") != null, Duration.ofSeconds(20));
        List<String> screen = texts(main.getWindow().getDecorView());
        assertTrue(screen.toString(), screen.containsAll(List.of("Data used", "Mobile data", "0 MB", "Storage used",
                "Reset data usage", "Clear recent items")));
        assertTrue(screen.toString(), screen.contains("Books you have finished take up 0 MB. Remove their downloads from the library to free up space."));

        tap("Reset data usage");
        AppTestSupport.idleUntil(() -> texts(main.getWindow().getDecorView()).stream().anyMatch(text -> text.startsWith("Since ")),
                Duration.ofSeconds(10));
        assertEquals(0, bytesDownloaded());

        tap("Clear recent items");
        dialogThen("OK");
        // Cleared, pending licences are processed again, and the sizes shown anew.
        // The clear runs on the content manager's own thread, so the wait is in real time.
        long end = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (LibraryDatabase.getInstance(context).getBook("B00EMMAA08", false).licenseState
                != BookLicenseJobIntentService.LicenseState.CONSUMED && System.nanoTime() < end) {
            settle();
            Thread.sleep(50);
        }
        assertEquals(BookLicenseJobIntentService.LicenseState.CONSUMED, LibraryDatabase.getInstance(context).getBook("B00EMMAA08", false).licenseState);
        assertEquals(0, cacheSize(StorageMode.STREAMED));
        assertEquals(20146, cacheSize(StorageMode.PERMANENT));
        AppTestSupport.idleUntil(() -> find(main.getWindow().getDecorView(), "Clearing…") == null, Duration.ofSeconds(20));
        assertTrue(find(main.getWindow().getDecorView(), "Clear recent items") == null);
    }
}
