/*
 * Exercises background work under Robolectric. Each test resets singletons, copies the test data,
 * starts a StubServer that serves that copy, signs in, and lets JobWork run the jobs the services
 * queue. Results are read back from the server's own endpoints or straight from the app's SQLite
 * tables. Tests that stop the server to make a fetch or post fail start a new one on the same data
 * before they return, because tearDown stops whatever instance the field then holds. Network state
 * is changed only through the ConnectivityManager shadow.
 */
package com.amazon.klite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import com.amazon.klite.annotations.AnnotationsUploadService;
import com.amazon.klite.contentmanager.WhisperSyncUploadService;
import com.amazon.klite.library.LibrarySyncService;

import stubs.server.StubServer;
import unnamed.AccountSecretManager;
import unnamed.AnnotationsManager;
import unnamed.BookState;
import unnamed.BookTarget;
import unnamed.LibraryDatabase;
import unnamed.MapAccountHelper;
import unnamed.PreferenceStoreProvider;
import unnamed.ReadingStreamsLogger;
import unnamed.SqliteOdotMessageStore;
import unnamed.TodoManager;

/** Todo sync, annotation and last-read upload, and reading telemetry, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class BackgroundSyncTest {
    /**
     * Replaced whenever a test stops and restarts the server; tearDown stops whichever instance it
     * holds last.
     */
    private StubServer server;
    private File data;
    private Context context;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        // Classes whose instance fields need more than the general reset are handed to
        // NotificationsTest.fresh, by class and by field name.
        NotificationsTest.fresh(LibraryDatabase.class, "sharedInstance");
        NotificationsTest.fresh(AnnotationsManager.class, "instance");
        NotificationsTest.fresh(ReadingStreamsLogger.class, "instance");
        NotificationsTest.fresh(PreferenceStoreProvider.class, "mStore");
        context = RuntimeEnvironment.getApplication();
        data = AppTestSupport.copyOfData();
        // Started after the copy is made, because the server serves from that directory.
        server = StubServer.start(data);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Registers an account and sets its Cor and Pfm values before any sync or upload runs.
     */
    private void signIn() throws Exception {
        AppTestSupport.registerAccount(context);
        MapAccountHelper.setCor(context, "US");
        MapAccountHelper.setPfm(context, "ATVPDKIKX0DER");
    }

    /** The library sync user setup starts, with the todo fetch it begins with. */
    private void sync() throws Exception {
        // markRunning comes before start. All queued jobs then run, up to 30 seconds. Ten short
        // main-looper idles with real sleeps between them let callbacks posted from worker threads
        // reach the main thread.
        LibrarySyncService.markRunning();
        LibrarySyncService.start(context);
        JobWork.runAll(Duration.ofSeconds(30));
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /**
     * Reads the whole body as UTF-8, with a fixed Authorization header, so checks see what the
     * server received rather than what the app holds.
     */
    private static String get(String url) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Authorization", "test");
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void offline(Context context) {
        // With no active network info, the app sees no connection.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** The sync's todo items are acted on (account secrets, last read flag) and acknowledged, so they come once; a failed fetch still calls back. */
    @Test
    public void todoItemsAreActedOnAndAcknowledged() throws Exception {
        signIn();
        sync();

        assertEquals(Arrays.asList("s3cr3t-1", "s3cr3t-2"), AccountSecretManager.getSecrets(context));
        BookState book = LibraryDatabase.getInstance(context).getBook("B00PRIDE01", false);
        assertTrue(book.favorite); // the column "update position from whispersync"
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><items></items></response>",
                get("https://cde.vendor.example/todo/items?count=20&reason=Customer"));

        // A fetch that fails still calls back, so what waits on it goes on.
        server.stop();
        AtomicBoolean done = new AtomicBoolean();
        // The callback only sets a flag, so the wait ends only if fetchTodos reports back even
        // though the server is down.
        TodoManager.fetchTodos(context, "Customer", () -> done.set(true));
        AppTestSupport.idleUntil(done::get, Duration.ofSeconds(30));
        // Restarted on the same data so tearDown has a live server to stop.
        server = StubServer.start(data);
    }

    /** A todo item that deregisters the device signs the account out. */
    @Test
    public void deregistrationTodoSignsOut() throws Exception {
        // Replaces the whole list with one tab-separated deregistration item, so the first sync
        // delivers only that.
        Files.write(new File(data, "todo/items.tsv").toPath(), "NAMS\tDEREGISTER\tdevice\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.TRUNCATE_EXISTING);
        signIn();
        sync();
        // Sign-out may come after the sync's jobs finish, hence a wait rather than an immediate
        // check.
        AppTestSupport.idleUntil(() -> !MapAccountHelper.isRegistered(context), Duration.ofSeconds(30));
    }

    /** A book's annotation journal (last read and bookmarks) reaches the sidecar service; offline, or when the upload fails, it waits. */
    @Test
    public void annotationJournalIsUploadedOrKeptForLater() throws Exception {
        signIn();
        sync();
        BookTarget book = new BookTarget("B00PRIDE01", false);
        // A position of 3300 and a bookmark at 2400 give two distinct numbers to find in the
        // uploaded journal.
        LibraryDatabase.getInstance(context).setCurrentPosition("B00PRIDE01", false, 3300);
        AnnotationsManager.getInstance(context).addBookmark(book, 2400);

        // The second argument is the content revision; the sidecar is read back from the server
        // under that same key.
        AnnotationsManager.getInstance(context).startUpload(book, "CR!PRIDE");
        JobWork.runAll(Duration.ofSeconds(30));
        // The journal names the book by its content revision.
        String sidecar = get("https://cde.vendor.example/sync/sidecar?key=CR!PRIDE&type=EBOK");
        assertTrue(sidecar, sidecar.contains("\"startPosition\":\"2400\""));
        assertTrue(sidecar, sidecar.contains("\"location\":\"3300\""));

        // Without a network the upload doesn't go out, so exactly one book is left flagged.
        offline(context);
        AnnotationsManager.getInstance(context).startUpload(book, "CR!PRIDE");
        JobWork.runAll(Duration.ofSeconds(30));
        assertEquals(1, LibraryDatabase.getInstance(context).getBooksNeedingAnnotationUpload().size());

        // Back online, the flagged book's upload is queued and its flag cleared; if the upload
        // then fails, the book is flagged again.
        wifi();
        // The queued job is not run here. It runs only after the server is stopped below, so this
        // is the upload that fails.
        AnnotationsUploadService.uploadPendingJournals(context);
        AppTestSupport.idleUntil(() -> LibraryDatabase.getInstance(context).getBooksNeedingAnnotationUpload().isEmpty(),
                Duration.ofSeconds(30));
        server.stop();
        JobWork.runAll(Duration.ofSeconds(30));
        // The failed upload flags the same book again, bringing the count back to one.
        assertEquals(1, LibraryDatabase.getInstance(context).getBooksNeedingAnnotationUpload().size());
        server = StubServer.start(data);
    }

    /** The last read position reaches the service, which gives it back as the book's most recent read. */
    @Test
    public void lastReadPositionIsUploaded() throws Exception {
        signIn();
        // 5100 is the position looked for in the most_recent_read element the server returns.
        WhisperSyncUploadService.startUpload(context, "B00PRIDE01", "CR!PRIDE", 5100);
        JobWork.runAll(Duration.ofSeconds(30));

        String read = get("https://cde.vendor.example/sync/annotations?key=B00PRIDE01&type=EBOK&filter=kindle.most_recent_read&guid=CR!PRIDE");
        assertTrue(read, read.contains("<most_recent_read pos=\"5100\""));
    }

    /**
     * Counts rows in OdotMessages, opening the odot database read-only. Returns 0 when the file is
     * missing or the query throws.
     */
    private int queued() {
        File file = context.getDatabasePath("odot");
        if (!file.exists()) {
            return 0;
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                Cursor rows = db.rawQuery("SELECT COUNT(*) FROM OdotMessages", null)) {
            rows.moveToFirst();
            return rows.getInt(0);
        } catch (android.database.sqlite.SQLiteException e) {
            return 0; // not made yet
        }
    }

    private void wifi() {
        // Both the active network and the Wi-Fi slot are set, so a lookup by either finds a
        // connected Wi-Fi link. The reading-event tests set this before flushing.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    /** Reading events are encoded, queued, and posted by the poller; the stand-in takes them and the queue empties. */
    @Test
    public void readingEventsAreQueuedAndPosted() throws Exception {
        signIn();
        wifi();
        ReadingStreamsLogger logger = ReadingStreamsLogger.getInstance(context);
        logger.recordScreen(ReadingStreamsLogger.Screen.LIBRARY);
        logger.recordAction(ReadingStreamsLogger.Screen.LIBRARY, ReadingStreamsLogger.ActionEvent.SORT_BY_TITLE);
        // The two recorded events end up as a single queued row, so the count reaches 1 and drops
        // back to 0 once the poller posts it.
        ReadingStreamsLogger.flushInstance();
        AppTestSupport.idleUntil(() -> queued() == 1, Duration.ofSeconds(10));

        // The queue empties only after the server accepts the post.
        AppTestSupport.idleUntil(() -> queued() == 0, Duration.ofSeconds(20));
    }

    /** A post that fails keeps the message queued, with a retry counted and a later time; the purge leaves it. */
    @Test
    public void failedPostKeepsTheMessageForARetry() throws Exception {
        signIn();
        wifi();
        // Stopped before anything is recorded, so the first post attempt fails.
        server.stop();
        ReadingStreamsLogger.getInstance(context).recordScreen(ReadingStreamsLogger.Screen.HOME);
        ReadingStreamsLogger.flushInstance();
        AppTestSupport.idleUntil(() -> queued() == 1, Duration.ofSeconds(10));

        // A RETRIES value of 1 shows one failed attempt was counted while the row stayed in the
        // queue.
        AppTestSupport.idleUntil(() -> retries() == 1, Duration.ofSeconds(20));
        assertEquals(1, queued());
        // The purge keeps the newest thousand messages, so it leaves this one.
        SqliteOdotMessageStore.create(context, "odot").purge();
        assertEquals(1, queued());
        // Restarted so tearDown has a live server to stop.
        server = StubServer.start(data);
    }

    /**
     * Reads RETRIES from the first row of OdotMessages, or returns -1 when the table has no rows.
     * Unlike queued, it expects the database file to exist.
     */
    private int retries() {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("odot").getPath(), null, SQLiteDatabase.OPEN_READONLY);
                Cursor rows = db.rawQuery("SELECT * FROM OdotMessages", null)) {
            if (!rows.moveToFirst()) {
                return -1;
            }
            return rows.getInt(rows.getColumnIndexOrThrow("RETRIES"));
        }
    }
}
