/*
 * Stores article records in one SQLite table keyed by ASIN, behind a process-wide singleton helper
 * whose query and write methods are synchronized on that instance. Inserts and updates go through
 * upsert, which looks the row up via getArticle and then inserts, updates or skips; the insert,
 * bookmark, open and read helpers only build ContentValues for it. Article reads go through
 * queryArticles, which builds an optional ASIN, category and bookmark filter and maps each cursor
 * row into a BuzzArticle by field ordinal. Categories pass through StringUtils2.normalize both
 * when stored by insertArticle and when queried. onCreate builds the current schema outright,
 * while onUpgrade adds columns step by step to older tables.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.BuzzArticleFields.BuzzArticleField;

public class ArticleDatabase extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "buzz.db";
    private static final String TABLE_NAME = "articles";

    /**
     * Cleared by reset so the next getInstance call builds a fresh helper against a recreated
     * file.
     */
    private static ArticleDatabase instance;

    /**
     * Application context kept from construction; reset and the version-1 upgrade use it to delete
     * the database file and to reach the separately stored batch ids.
     */
    private Context context;

    private ArticleDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Builds the helper from the caller's application context, so the singleton never keeps the
     * caller's own context; once built, later calls ignore the argument.
     */
    public static synchronized ArticleDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (ArticleDatabase.class) {
                if (instance == null) {
                    instance = new ArticleDatabase(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * ASIN is the table's primary key, so the query yields zero or one row; null is returned when
     * there is none.
     */
    public final synchronized BuzzArticle getArticle(final String articleAsin) {
        List<BuzzArticle> articles = queryArticles(articleAsin, null, false);
        if (CollectionUtils.isEmpty(articles)) {
            return null;
        }
        return articles.get(0);
    }

    public final synchronized List<BuzzArticle> getAllArticles() {
        return queryArticles(null, null, false);
    }

    /**
     * Results are concatenated in the order of the categories list, each block newest-first; an
     * "all" entry in any case adds every article, so a list such as ["all", "news"] returns the
     * news articles twice.
     */
    public final synchronized List<BuzzArticle> getArticlesForCategories(List<String> categories,
                                                                boolean onlyBookmarks) {
        List<BuzzArticle> articles = new ArrayList<>();
        for (String category : categories) {
            articles.addAll(getArticlesByCategory(category, onlyBookmarks));
        }
        return articles;
    }

    /**
     * The literal "all" comes first, followed by the distinct stored category values; with
     * onlyBookmarks only categories holding at least one bookmarked article follow it.
     */
    public final synchronized List<String> getCategories(boolean onlyBookmarks) {
        List<String> categories = new ArrayList<>();
        categories.add("all");
        CollectionUtils.addAll(categories, queryCategories(onlyBookmarks));
        return categories;
    }

    /**
     * Looks the row up first to choose between insert and update; with insertIfNotFound false a
     * missing ASIN is skipped without writing, which the bookmark, open, read and view-count
     * writers rely on so they never create rows lacking a title.
     */
    public final synchronized void upsert(final String articleAsin,
                                          ContentValues values,
                                          boolean insertIfNotFound) {

        BuzzArticle buzzArticle = getArticle(articleAsin);
        // The writable handle is opened only after getArticle has finished its own read, and is
        // closed when this block exits.
        try (SQLiteDatabase database = getWritableDatabase()) {
            if (buzzArticle == null) {
                if (!insertIfNotFound) {
                    return;
                }
                // On insert the ASIN is put first and the caller's values are added after it, so
                // an ASIN entry inside values takes precedence.
                ContentValues newValues = new ContentValues();
                newValues.put(BuzzArticleField.ASIN.toString(), articleAsin);
                newValues.putAll(values);
                database.insert(TABLE_NAME, null, newValues);
            } else {
                // An update touches only the columns present in values; every other column of the
                // row keeps its stored content.
                database.update(TABLE_NAME, values,
                        BuzzArticleField.ASIN + " = ? ",
                        new String[]{articleAsin});
            }
        }
    }

    /**
     * Fields are stored as given except the category, which is normalized to match queryArticles;
     * creationDate must be non-null and is saved as epoch milliseconds.
     */
    public final synchronized void insertArticle(String asin, String title, String category,
                                                 String publisher, long contentLength,
                                                 Date creationDate, int batchId) {
        ContentValues values = new ContentValues();
        values.put(BuzzArticleField.ASIN.toString(), asin);
        values.put(BuzzArticleField.TITLE.toString(), title);
        values.put(BuzzArticleField.CATEGORY.toString(), StringUtils2.normalize(category));
        values.put(BuzzArticleField.PUBLISHER.toString(), publisher);
        values.put(BuzzArticleField.CONTENT_LENGTH.toString(), contentLength);
        // Because upsert updates an existing row with these same values, re-inserting a known ASIN
        // resets its bookmark flag to 0 while its bookmark, open and read dates stay as they were.
        values.put(BuzzArticleField.IS_BOOKMARKED.toString(), 0);
        values.put(BuzzArticleField.CREATION_DATE.toString(), creationDate.getTime());
        values.put(BuzzArticleField.BATCH_ID.toString(), batchId);

        upsert(asin, values, true);
    }

    /**
     * Bookmarking stamps the current time in milliseconds; unbookmarking writes SQL NULL so
     * queryArticles returns a null bookmark date. Unknown ASINs are ignored.
     */
    public final synchronized void setBookmarked(String articleAsin, boolean isBookmarked) {
        ContentValues values = new ContentValues();
        values.put(BuzzArticleField.IS_BOOKMARKED.toString(), isBookmarked ? 1 : 0);
        if (isBookmarked) {
            values.put(BuzzArticleField.BOOKMARKED_DATE.toString(), new Date().getTime());
        } else {
            values.putNull(BuzzArticleField.BOOKMARKED_DATE.toString());
        }
        upsert(articleAsin, values, false);
    }

    /**
     * Builds one "?" per ASIN so the values are bound rather than pasted into the SQL; three ASINs
     * give the clause "<asin column> IN (?, ?, ?)".
     */
    public final synchronized void deleteArticles(List<String> articleAsins) {
        String[] placeholders = new String[articleAsins.size()];
        Arrays.fill(placeholders, "?");

        String sql = String.format("%s IN (%s)", BuzzArticleField.ASIN, TextUtils.join(", ", placeholders));
        getWritableDatabase().delete(TABLE_NAME, sql, articleAsins.toArray(new String[0]));
    }

    /**
     * Collects each distinct batch id present in the table, in no particular order.
     */
    public final synchronized Set<Integer> getBatchIds() {
        Set<Integer> versions = new HashSet<>();
        String query =
                "SELECT DISTINCT(" + BuzzArticleField.BATCH_ID + ") FROM " + TABLE_NAME;
        try (Cursor cursor = getReadableDatabase().rawQuery(query, null)) {
            while (cursor.moveToNext()) {
                versions.add(cursor.getInt(0));
            }
        }
        return versions;
    }

    public final synchronized void markOpened(String articleAsin) {
        ContentValues values = new ContentValues();
        values.put(BuzzArticleField.LAST_OPENED_DATE.toString(), new Date().getTime());
        upsert(articleAsin, values, false);
    }

    /**
     * Closes open handles, deletes the database file and drops the singleton; the next getInstance
     * creates a new helper, and opening it runs onCreate on an empty table.
     */
    public final synchronized void reset() {
        close();
        context.deleteDatabase(DATABASE_NAME);
        instance = null;
    }

    public final synchronized void markRead(String asin) {
        ContentValues values = new ContentValues();
        values.put(BuzzArticleField.LAST_READ_DATE.toString(), new Date().getTime());
        upsert(asin, values, false);
    }

    /**
     * "all" in any letter case means no category filter, leaving only the bookmark filter.
     */
    private synchronized List<BuzzArticle> getArticlesByCategory(String category, boolean onlyBookmarks) {
        return queryArticles(null, category.equalsIgnoreCase("all") ? null : category,
                onlyBookmarks);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates the full current schema at once, including the columns onUpgrade adds to older
        // tables; ASIN and TITLE are required and ASIN is the primary key.
        String query = "CREATE TABLE " + TABLE_NAME + "("
                + BuzzArticleField.ASIN + " TEXT NOT NULL, "
                + BuzzArticleField.TITLE + " TEXT NOT NULL, "
                + BuzzArticleField.CATEGORY + " TEXT, "
                + BuzzArticleField.PUBLISHER + " TEXT, "
                + BuzzArticleField.CONTENT_LENGTH + " INTENGER, "
                + BuzzArticleField.IS_BOOKMARKED + " INTEGER, "
                + BuzzArticleField.CREATION_DATE + " INTEGER, "
                + BuzzArticleField.LAST_MODIFIED_DATE + " INTEGER, "
                + BuzzArticleField.LAST_OPENED_DATE + " INTEGER, "
                + BuzzArticleField.LAST_READ_DATE + " INTEGER, "
                + BuzzArticleField.BATCH_ID + " INTEGER, "
                + BuzzArticleField.BOOKMARKED_DATE + " INTEGER, "
                + BuzzArticleField.IS_READING_SYNCED + " INTEGER, "
                + BuzzArticleField.UNIQUE_VIEWS + " INTEGER" + ", "
                + "PRIMARY KEY (" + BuzzArticleField.ASIN + "))";
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative and checked in ascending order, so a version-1 database runs all
        // three blocks and a version-2 database only adds bookmarked_date, is_reading_synced and
        // unique_views.
        if (oldVersion <= 1) {
            Context context = this.context;
            // Adding the column and copying the ids share one transaction, so a failure while
            // copying rolls back the new column too.
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD batch_id INTEGER");
                // Copy the separately stored batch ids into the new column
                Map<String, Integer> batchIds = BuzzDatabaseHelper.loadBatchIds(context);
                // Each ASIN from the separate store updates its matching row; ASINs with no row
                // match nothing and their ids are dropped.
                for (String asin : batchIds.keySet()) {
                    ContentValues values = new ContentValues();
                    values.put("batch_id", batchIds.get(asin));
                    db.update(TABLE_NAME, values, "asin = ?", new String[]{asin});
                }
                db.setTransactionSuccessful();
                // The separate store is cleared only after the transaction is marked successful,
                // so an exception during copying leaves it in place.
                BuzzDatabaseHelper.clearBatchIds(context);
            } finally {
                db.endTransaction();
            }
        }
        if (oldVersion <= 2) {
            String query = "ALTER TABLE " + TABLE_NAME + " ADD bookmarked_date INTEGER";
            db.execSQL(query);
        }
        if (oldVersion <= 3) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD is_reading_synced INTEGER");
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD unique_views INTEGER");
        }
    }

    /**
     * Every non-null argument adds one AND-ed condition with a bound parameter; rows come back
     * newest-first by bookmark date when only bookmarks are wanted, otherwise by creation date.
     */
    private List<BuzzArticle> queryArticles(String asin, String category, boolean onlyBookmarks) {
        List<BuzzArticle> buzzArticles = new ArrayList<>();

        List<String> args = new ArrayList<>();
        List<String> conditions = new ArrayList<>();
        if (asin != null) {
            String condition = BuzzArticleField.ASIN + " = ?";
            conditions.add(condition);
            args.add(asin);
        }

        if (category != null) {
            String condition = BuzzArticleField.CATEGORY + " = ?";
            conditions.add(condition);
            // Normalized the same way insertArticle stores categories, so callers may pass any
            // form that normalizes to the stored value.
            args.add(StringUtils2.normalize(category));
        }

        String query;

        String sortBy;
        if (onlyBookmarks) {
            // A bare column name is a valid SQLite condition, true for any non-zero value; it adds
            // no bound argument, so args stays aligned with the "?" placeholders.
            conditions.add(BuzzArticleField.IS_BOOKMARKED.toString());
            sortBy = BuzzArticleField.BOOKMARKED_DATE.toString();
        } else {
            sortBy = BuzzArticleField.CREATION_DATE.toString();
        }

        String orderBy = sortBy + " DESC";
        // For example asin null, a category and onlyBookmarks true give the category condition and
        // the bookmark column joined with " AND ", with the normalized category as the single
        // argument.
        query = StringUtils2.join(conditions, " AND ");

        SQLiteDatabase database = getReadableDatabase();
        try (Cursor cursor = database.query(TABLE_NAME,
                BuzzArticleFields.getFieldNames(), query,
                args.toArray(new String[0]), null,
                null, orderBy)) {
            while (cursor.moveToNext()) {
                // Columns are read by each field's ordinal, so the projection from getFieldNames
                // must list them in the enum's declaration order; NULL date columns become null
                // Dates, and both flags are true only when stored as exactly 1.
                BuzzArticle buzzArticle = new BuzzArticle(
                        cursor.getString(BuzzArticleField.ASIN.ordinal()),
                        cursor.getString(BuzzArticleField.TITLE.ordinal()),
                        cursor.getString(BuzzArticleField.CATEGORY.ordinal()),
                        cursor.getString(BuzzArticleField.PUBLISHER.ordinal()),
                        cursor.getInt(BuzzArticleField.CONTENT_LENGTH.ordinal()),
                        cursor.getInt(BuzzArticleField.IS_BOOKMARKED.ordinal()) == 1,
                        cursor.isNull(BuzzArticleField.CREATION_DATE.ordinal()) ? null
                                : new Date(cursor.getLong(BuzzArticleField.CREATION_DATE.ordinal())),
                        cursor.isNull(BuzzArticleField.LAST_MODIFIED_DATE.ordinal()) ? null
                                : new Date(cursor.getLong(BuzzArticleField.LAST_MODIFIED_DATE.ordinal())),
                        cursor.isNull(BuzzArticleField.LAST_OPENED_DATE.ordinal()) ? null
                                : new Date(cursor.getLong(BuzzArticleField.LAST_OPENED_DATE.ordinal())),
                        cursor.isNull(BuzzArticleField.LAST_READ_DATE.ordinal()) ? null
                                : new Date(cursor.getLong(BuzzArticleField.LAST_READ_DATE.ordinal())),
                        cursor.isNull(BuzzArticleField.BOOKMARKED_DATE.ordinal()) ? null
                                : new Date(cursor.getLong(BuzzArticleField.BOOKMARKED_DATE.ordinal())),
                        cursor.getInt(BuzzArticleField.BATCH_ID.ordinal()),
                        cursor.getInt(BuzzArticleField.IS_READING_SYNCED.ordinal()) == 1,
                        cursor.getInt(BuzzArticleField.UNIQUE_VIEWS.ordinal())
                );
                buzzArticles.add(buzzArticle);
            }
        }

        return buzzArticles;
    }

    /**
     * Uses the same bare-column bookmark test as queryArticles and returns the distinct stored
     * category values.
     */
    private synchronized List<String> queryCategories(boolean onlyBookmarks) {
        List<String> categories = new ArrayList<>();
        String query =
                "SELECT DISTINCT(" + BuzzArticleField.CATEGORY + ") FROM " + TABLE_NAME;
        if (onlyBookmarks) {
            query += " WHERE " + BuzzArticleField.IS_BOOKMARKED;
        }
        try (Cursor cursor = getReadableDatabase().rawQuery(query, null)) {
            while (cursor.moveToNext()) {
                categories.add(cursor.getString(0));
            }
        }
        return categories;
    }
}
