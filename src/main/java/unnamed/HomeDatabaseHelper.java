/*
 * Stores the home screen's book sets, and the books within each set, in a SQLite database named
 * home behind a single shared instance. saveBookSets replaces both tables in one transaction and
 * numbers each book by its position. loadBookSets reads the sets in id order, then reads each
 * set's books in that stored order. deleteAll closes and deletes the database file and drops the
 * instance, so the next getInstance call opens a new helper.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class HomeDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Any change to this value makes onUpgrade drop and recreate both tables, which discards the
     * saved sets.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "home";

    private static HomeDatabaseHelper instance;
    private Context appContext;

    private static final String[] bookSetColumns = {"id", "title", "see_more_text", "see_more_url"};
    /**
     * loadBookSets reads the columns by position, so asin must stay at index 3 and image_alt_text
     * at index 8; index is an SQL keyword, hence the brackets.
     */
    private static final String[] bookColumns = {"id", "book_set_id", "[index]", "asin", "title",
            "authors", "description", "image_url", "image_alt_text"};

    /* Table creation SQL statements */
    private static final String HOME_BOOK_SETS_TABLE_CREATE = "CREATE TABLE book_sets("
            + "id INTEGER PRIMARY KEY, "
            + "title TEXT NOT NULL, "
            + "see_more_text TEXT NOT NULL, "
            + "see_more_url TEXT NOT NULL)";
    /**
     * book_set_id ties each book to its set and [index] keeps its order within the set.
     */
    private static final String HOME_BOOKS_TABLE_CREATE = "CREATE TABLE books("
            + "id INTEGER PRIMARY KEY, "
            + "book_set_id INTEGER NOT NULL, "
            + "[index] INTEGER NOT NULL, "
            + "asin TEXT NOT NULL, "
            + "title TEXT, "
            + "authors TEXT, "
            + "description TEXT, "
            + "image_url TEXT NOT NULL, "
            + "image_alt_text TEXT)";

    /**
     * Runs one inner query per set, so three sets cost four queries. Because saving first empties
     * the tables, the new ids rise in insertion order, and the sets come back in the order they
     * were saved.
     */
    public final synchronized List<BookSet> loadBookSets() {
        List<BookSet> bookSets = new ArrayList<BookSet>();
        SQLiteDatabase db = getReadableDatabase();
        String orderBy = "id ASC";
        try (Cursor cursor = db.query("book_sets", bookSetColumns, null, null, null,
                null, orderBy)) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String title = cursor.getString(1);
                String seeMoreText = cursor.getString(2);
                String seeMoreUrl = cursor.getString(3);

                List<ShovelerImage> shovelerImages = new ArrayList<ShovelerImage>();

                orderBy = "[index] ASC";
                try (Cursor innerCursor = db.query("books", bookColumns, "book_set_id = ?",
                        new String[]{String.valueOf(id)}, null, null, orderBy)) {
                    while (innerCursor.moveToNext()) {
                        long innerId = innerCursor.getLong(0);
                        // Other columns are skipped.
                        String asin = innerCursor.getString(3);
                        String innerTitle = innerCursor.getString(4);
                        String authors = innerCursor.getString(5);
                        String description = innerCursor.getString(6);
                        String imageUrl = innerCursor.getString(7);
                        String imageAltText = innerCursor.getString(8);

                        ShovelerImage shovelerImage =
                                new ShovelerImage(innerId, asin, innerTitle, authors, description,
                                        imageUrl, imageAltText);
                        shovelerImages.add(shovelerImage);
                    }
                }

                BookSet bookSet = new BookSet(id, title, shovelerImages, seeMoreText, seeMoreUrl);
                bookSets.add(bookSet);
            }
        }
        return bookSets;
    }

    /**
     * Replaces existing book sets and ShovelerImages in DB.
     */
    public final synchronized void saveBookSets(List<BookSet> newBookSets) {
        // Inside the try, an exception skips setTransactionSuccessful, so endTransaction rolls
        // back the deletes and any inserts made so far.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        db.delete("books", null, null);
        db.delete("book_sets", null, null);

        try {
            long bookSetId;
            for (BookSet bookSet : newBookSets) {
                ContentValues setColumns = new ContentValues();
                setColumns.put("title", bookSet.title);
                setColumns.put("see_more_text", bookSet.seeMoreText);
                setColumns.put("see_more_url", bookSet.seeMoreUrl);
                // The new row id returned here becomes book_set_id for this set's books.
                bookSetId = db.insert("book_sets", null, setColumns);

                // Books are numbered 0, 1, 2 and so on within each set, so a set of three books
                // stores indexes 0 to 2.
                int i = 0;
                if (!CollectionUtils.isEmpty(bookSet.books)) {
                    for (ShovelerImage shovelerImage : bookSet.books) {
                        ContentValues bookColumns = new ContentValues();
                        bookColumns.put("book_set_id", bookSetId);
                        bookColumns.put("[index]", i);
                        bookColumns.put("asin", shovelerImage.asin);
                        bookColumns.put("title", shovelerImage.title);
                        bookColumns.put("authors", shovelerImage.authors);
                        bookColumns.put("description", shovelerImage.description);
                        bookColumns.put("image_url", shovelerImage.imageUrl);
                        bookColumns.put("image_alt_text", shovelerImage.imageAltText);

                        db.insert("books", null, bookColumns);
                        i++;
                    }
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the asin of the first book in the set with the lowest id, or null when there are no
     * sets or that set has no books.
     */
    public final synchronized String getFirstBookAsin() {
        String firstBookAsin = null;
        List<BookSet> bookSets = loadBookSets();
        if (!CollectionUtils.isEmpty(bookSets)) {
            List<ShovelerImage> topSetImages = bookSets.get(0).books;
            if (!CollectionUtils.isEmpty(topSetImages)) {
                firstBookAsin = topSetImages.get(0).asin;
            }
        }
        return firstBookAsin;
    }

    private HomeDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Kept so that deleteAll can delete the database file.
        appContext = context;
    }

    /**
     * Creates the single instance lazily with the first caller's context; contexts passed on later
     * calls are ignored.
     */
    public static synchronized HomeDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (HomeDatabaseHelper.class) {
                if (instance == null) {
                    instance = new HomeDatabaseHelper(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(HOME_BOOK_SETS_TABLE_CREATE);
        db.execSQL(HOME_BOOKS_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration is done: both tables are dropped, IF EXISTS tolerating missing ones, and
        // then recreated empty.
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS books");
            db.execSQL("DROP TABLE IF EXISTS book_sets");
            onCreate(db);
        }
    }

    /**
     * The helper is closed before the file is deleted, and clearing instance means later
     * getInstance calls build a new helper instead of returning this closed one.
     */
    public final synchronized void deleteAll() {
        close();
        appContext.deleteDatabase(DATABASE_NAME);
        instance = null;
    }
}
