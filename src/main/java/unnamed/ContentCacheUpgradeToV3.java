/*
 * Rebuilds the book cache schema at version 3 and records each book's last reading position so
 * that partial downloads can be restarted later. upgrade drops the v1 or v2 tables and deletes
 * their cache directory, then creates the v3 books, book_layouts, book_pieces and book_resources
 * tables. It then resets the cached-page and cached-size fields in the library database and saves
 * a JSON list of asin, sample flag and last position in preferences. redownloadBooks later reads
 * that list and starts a streamed download around each position, and removeRedownload prunes a
 * single book from it.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import com.google.gson.annotations.SerializedName;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

public final class ContentCacheUpgradeToV3 {
    private static final String LOG_TAG = "ContentCacheUpgradeToV3";
    /**
     * Preferences key for the JSON re-download list; saveRedownloads removes this key instead of
     * storing a list that CollectionUtils treats as empty.
     */
    private static final String UPGRADE_REDOWNLOAD_BOOKS_BUNDLE_KEY = "v3_upgrade_books_to_download";

    /**
     * Reads the saved list and starts one streamed download per entry, returning early with a log
     * line when CollectionUtils reports the list as empty. This method does not itself change the
     * stored list.
     */
    public static void redownloadBooks(Context context) {
        List<RedownloadBook> redownloadBooks = loadRedownloads(context);
        if (CollectionUtils.isEmpty(redownloadBooks)) {
            Log.i(LOG_TAG, "No books to re-download");
            return;
        }

        PartialBookDownloadManager partialBookDownloadManager = PartialBookDownloadManager.getInstance(context);
        for (RedownloadBook redownloadBook : redownloadBooks) {
            // Requests a window of 100 positions on either side of the saved one, so a book last
            // at 500 is streamed from 400 to 600.
            int position = redownloadBook.lastPageRead - 100;
            int positionEnd = redownloadBook.lastPageRead + 100;

            Log.i(LOG_TAG, "Re-downloading book " + redownloadBook.getBook() +
                    " at position " + redownloadBook.lastPageRead);
            partialBookDownloadManager.startStreamedDownload(redownloadBook.getBook(), position, positionEnd);
        }

    }

    /**
     * oldVersion decides which old layout is removed: 1 means the v1 tables, any value above 1
     * means the v2 tables, and 0 or less throws before the database is touched.
     */
    public static void upgrade(Context context, SQLiteDatabase db, int oldVersion, LibraryDatabase libraryDatabase) {
        File bookCacheDir = null;

        if (oldVersion == 1) {
            Log.i(LOG_TAG, "Deleting v1 book cache database");
            db.execSQL("DROP TABLE book_resources");
            db.execSQL("DROP TABLE book_instance_pieces");
            db.execSQL("DROP TABLE book_instances");
            Log.i(LOG_TAG, "Deleting v1 cached book cache files");
            // Each branch only chooses the directory, so both layouts share the single recursive
            // delete that follows the branch.
            bookCacheDir = new File(context.getFilesDir(), "book_cache");

        } else if (oldVersion > 1) {
            Log.i(LOG_TAG, "Deleting v2 book cache database");
            db.execSQL("DROP TABLE book_resources");
            db.execSQL("DROP TABLE book_pieces");
            db.execSQL("DROP TABLE book_layouts");
            db.execSQL("DROP TABLE books");
            Log.i(LOG_TAG, "Deleting v2 cached book cache files");
            bookCacheDir = new File(context.getFilesDir(), "books");

        } else {
            throw new IllegalArgumentException("Invalid db version (" + oldVersion + ")");
        }

        FileUtils.deleteRecursively(bookCacheDir);

        Log.i(LOG_TAG, "Creating v3 book cache database");

        // Flags are stored as INTEGER and limited to 0 or 1 by CHECK constraints, because SQLite
        // has no separate boolean type.
        db.execSQL("CREATE TABLE books ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "asin TEXT NOT NULL, "
                + "is_sample INTEGER NOT NULL CHECK(is_sample BETWEEN 0 AND 1), "
                + "content_guid TEXT, "
                + "yjr_version TEXT, "
                + "acr TEXT, "
                + "renderer_metadata_present INTEGER CHECK(renderer_metadata_present BETWEEN 0 AND 1), "
                + "book_title TEXT, "
                + "authors TEXT, "
                + "language TEXT, "
                + "srl INTEGER, "
                + "erl INTEGER, "
                + "cover_position INTEGER"
                + ")");

        // Each layout references one book and records the page geometry, font size, margins, line
        // height and dpi it was built with.
        db.execSQL("CREATE TABLE book_layouts ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "book_id INTEGER NOT NULL, "
                + "completed INTEGER CHECK(completed BETWEEN 0 AND 1), "
                + "download_type INTEGER NOT NULL, "
                + "page_width INTEGER NOT NULL, "
                + "page_height INTEGER NOT NULL, "
                + "font_size REAL NOT NULL, "
                + "margin_left REAL NOT NULL, "
                + "margin_right REAL NOT NULL, "
                + "margin_top REAL NOT NULL, "
                + "margin_bottom REAL NOT NULL, "
                + "line_height REAL NOT NULL, "
                + "dpi INTEGER NOT NULL, "
                + "FOREIGN KEY (book_id) REFERENCES books (id)"
                + ")");

        // Each piece references a layout. Page and position bounds must be positive when they are
        // present, and a new row defaults to not downloaded with a request count of zero.
        db.execSQL("CREATE TABLE book_pieces ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "book_layout_id INTEGER NOT NULL, "
                + "url TEXT NOT NULL, "
                + "optimal_url TEXT, "
                + "optimal_url_expiration INTEGER, "
                + "optimal_url_retrieval_timestamp INTEGER, "
                + "size INTEGER CHECK(size >= 0), "
                + "start_page INTEGER CHECK(start_page > 0), "
                + "end_page INTEGER CHECK(end_page > 0), "
                + "start_position INTEGER CHECK(start_position > 0), "
                + "end_position INTEGER CHECK(end_position > 0), "

                + "is_downloaded INTEGER NOT NULL DEFAULT(0) CHECK(is_downloaded BETWEEN 0 AND 1), "
                + "download_timestamp INTEGER, "
                + "download_size INTEGER, "
                + "last_request_timestamp INTEGER, "
                + "request_count INTEGER NOT NULL DEFAULT(0), "
                + "FOREIGN KEY (book_layout_id) REFERENCES book_layouts (id)"
                + ")");

        // The columns here are the ones that BookResourceContract.BookResourceColumns names,
        // including the same download and request bookkeeping as book_pieces.
        db.execSQL("CREATE TABLE book_resources ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "book_id INTEGER NOT NULL, "
                + "name TEXT NOT NULL, "
                + "url TEXT NOT NULL, "
                + "optimal_url TEXT, "
                + "optimal_url_expiration INTEGER, "
                + "optimal_url_retrieval_timestamp INTEGER, "
                + "size INTEGER CHECK(size >= 0), "
                + "type TEXT, "
                + "is_downloaded INTEGER NOT NULL DEFAULT(0) CHECK(is_downloaded BETWEEN 0 AND 1), "
                + "download_timestamp INTEGER, "
                + "download_size INTEGER, "
                + "last_request_timestamp INTEGER, "
                + "request_count INTEGER NOT NULL DEFAULT(0), "
                + "FOREIGN KEY (book_id) REFERENCES books (id)"
                + ")");


        Log.i(LOG_TAG, "Store books for re-download");
        // Runs only after the new tables exist, so a failure in any earlier statement leaves no
        // re-download list behind.
        storeBooksForRedownload(context, libraryDatabase);
    }

    /**
     * Queues each library book that has a last position. For every library book, queued or not, it
     * sets the cached pages and cached size to null to match the emptied cache. The list is saved
     * even when it is empty, which removes any key left from an earlier run.
     */
    private static void storeBooksForRedownload(Context context, LibraryDatabase libraryDb) {
        List<BookState> libraryBooks = libraryDb.getLibraryBooks();
        List<RedownloadBook> redownloadBooks = new ArrayList<>();

        if (!CollectionUtils.isEmpty(libraryBooks)) {
            for (BookState book : libraryBooks) {
                BookTarget target = book.bookId;

                // Books with no last position are not queued, but their cache fields are still
                // reset below.
                if (book.lastPosition != null) {
                    RedownloadBook redownload = new RedownloadBook(target, book.lastPosition);
                    redownloadBooks.add(redownload);
                }

                libraryDb.setPagesCached(target.asin, target.sample, null);
                libraryDb.setCachedSize(target.asin, target.sample, null);
            }
        }
        saveRedownloads(context, redownloadBooks);
    }

    /**
     * Removes the given book from the stored re-download list.
     */
    public static void removeRedownload(Context context, BookTarget book) {
        // Rewrites the list without any entry whose BookTarget equals the given one; if nothing
        // remains, saveRedownloads deletes the key.
        List<RedownloadBook> oldDownloads = loadRedownloads(context);
        List<RedownloadBook> newDownloads = new ArrayList<>();
        if (!CollectionUtils.isEmpty(oldDownloads)) {
            for (RedownloadBook oldDownload : oldDownloads) {
                if (!oldDownload.getBook().equals(book)) {
                    newDownloads.add(oldDownload);
                }
            }
        }
        saveRedownloads(context, newDownloads);
    }

    /**
     * Writes the list as JSON through AppUtils, or removes the key when CollectionUtils reports
     * the list as empty, so that loadRedownloads then returns null.
     */
    private static void saveRedownloads(Context context, List<RedownloadBook> redownloadBooks) {
        if (CollectionUtils.isEmpty(redownloadBooks)) {
            Preferences.getInstance(context).remove(new String[]{UPGRADE_REDOWNLOAD_BOOKS_BUNDLE_KEY});
        } else {
            Preferences.getInstance(context)
                    .setString(UPGRADE_REDOWNLOAD_BOOKS_BUNDLE_KEY, AppUtils.toJson(redownloadBooks));
        }
    }

    /**
     * Returns null both when no list is stored and when the stored JSON fails to parse, so callers
     * cannot tell the two cases apart.
     */
    private static List<RedownloadBook> loadRedownloads(Context context) {
        String serializedRedownloads = Preferences.getInstance(context)
                .getString(UPGRADE_REDOWNLOAD_BOOKS_BUNDLE_KEY, null);
        if (serializedRedownloads == null) {
            return null;
        }

        List<RedownloadBook> redownloads;
        try {
            // The anonymous TypeToken subclass captures List<RedownloadBook> at runtime, because a
            // plain List class would lose the element type that is needed to build RedownloadBook
            // entries.
            Type type = new TypeToken<List<RedownloadBook>>() {}.getType();
            redownloads = (List<RedownloadBook>) AppUtils.fromJson(serializedRedownloads, type);
        } catch (JsonParseException parseException) {
            return null;
        }
        return redownloads;
    }

    /**
     * One entry of the stored list. The JSON keys lpr, asin and sample are the persisted format,
     * so renaming them would stop lists that are already saved from filling these fields.
     */
    static final class RedownloadBook {
        @SerializedName("lpr")
        int lastPageRead;
        
        @SerializedName("asin")
        private String asin;
        @SerializedName("sample")
        private boolean sample;

        RedownloadBook(BookTarget book, int lastPageRead) {
            this.asin = book.asin;
            this.sample = book.sample;
            this.lastPageRead = lastPageRead;
        }

        /**
         * Builds a new BookTarget on every call, so callers compare entries with equals, as
         * removeRedownload does.
         */
        public final BookTarget getBook() {
            return new BookTarget(asin, sample);
        }
    }
}
