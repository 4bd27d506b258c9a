/*
 * Stores bookmarks in one SQLite table keyed by book id, sample flag and start position, behind a
 * process-wide helper obtained through getInstance. The public methods are synchronized on the
 * instance and route through queryBookmarks for reads and writeBookmark for inserts and updates.
 * writeBookmark first queries for an existing row, then updates it, inserts a new one or does
 * nothing. Deletion is either soft, by setting the action column to DELETE, or hard, by removing
 * the row. deleteDatabase drops the file and clears the cached instance so the next getInstance
 * call builds a new helper.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.BookmarkColumns.Column;

public class BookmarkDatabase extends SQLiteOpenHelper {

   private BookmarkDatabase(Context context) {
      // Opens the database file named "bookmarks" at schema version 1.
      super(context, "bookmarks", null, 1);
   }

   private static final Object lock = new Object();

   private static BookmarkDatabase instance;

   /**
    * Wraps the application context so the cached helper is not bound to the lifetime of whichever
    * context first called it.
    */
   public static synchronized BookmarkDatabase getInstance(Context context) {
      if (instance == null) {
         synchronized (BookmarkDatabase.class) {
            if (instance == null) {
               BookmarkDatabase built = new BookmarkDatabase(context.getApplicationContext());
               instance = built;
            }
         }
      }
      return instance;
   }

   /**
    * Encodes a boolean as the SQL literal "1" or "0" for use in WHERE clauses and selection
    * arguments.
    */
   private static String toSqlBoolean(boolean isTrue) {
      return String.valueOf(isTrue ? 1 : 0);
   }

   @Override
   public void onCreate(SQLiteDatabase db) {
      // The composite primary key allows one row per book, sample flag and position, so a second
      // insert with the same three values is rejected.
      db.execSQL(
              "CREATE TABLE bookmarks(" + Column.ASIN + " TEXT NOT NULL, " + Column.IS_SAMPLE + " INTEGER NOT NULL, " + Column.ACTION + " TEXT NOT NULL, " + Column.START_POSITION + " INTEGER NOT NULL, " + Column.TEXT_SNIPPET + " TEXT, " + Column.LAST_MODIFIED_TIME + " LONG, " + Column.CREATION_TIME + " LONG, PRIMARY KEY (" + Column.ASIN + ", " + Column.IS_SAMPLE + ", " + Column.START_POSITION + "))");
   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int i, int i1) {}

   /**
    * Builds an AND-joined WHERE clause from whichever filters are non-null, orders by start
    * position ascending and returns at most 100 rows. For example, asin "X", isSample false and
    * types {CREATE, MODIFY} give "asin = ? AND is_sample = 0 AND (action = ? OR action = ?)" with
    * arguments X and the two action labels.
    */
   private synchronized List<Bookmark> queryBookmarks(final String asin, final boolean isSample, final Set<ChangeType> types, final Integer startPostion) {
      List<Bookmark> result = new ArrayList<>();
      List<String> conditions = new ArrayList<>();
      List<String> queryArgs = new ArrayList<>();
      if (asin != null) {
         conditions.add(Column.ASIN + " = ?");
         queryArgs.add(asin);
      }
      // The sample flag is always filtered, so a query never mixes sample and non-sample rows.
      conditions.add(Column.IS_SAMPLE + " = " + toSqlBoolean(isSample));
      if (!CollectionUtils.isEmpty(types)) {
         List<String> typesQueryParts = new ArrayList<>();
         for (ChangeType type : types) {
            typesQueryParts.add(Column.ACTION + " = ?");
            queryArgs.add(type.toString());
         }
         conditions.add("(" + StringUtils2.join(typesQueryParts, " OR ") + ")");
      }
      if (startPostion != null) {
         conditions.add(Column.START_POSITION + " = ?");
         queryArgs.add(String.valueOf(startPostion));
      }
      String orderByClause = Column.START_POSITION.toString() + " ASC";
      // The projection comes from getColumnNames, so each cursor column index equals the matching
      // enum ordinal used below.
      try (Cursor cursor = getReadableDatabase().query("bookmarks", BookmarkColumns.getColumnNames(), StringUtils2.join(conditions, " AND "), queryArgs.toArray(new String[queryArgs.size()]), null, null, orderByClause, "100")) {
         while (cursor.moveToNext()) {
            String dbAsin = cursor.getString(Column.ASIN.ordinal());
            boolean dbIsSample = cursor.getInt(Column.IS_SAMPLE.ordinal()) == 1;
            ChangeType type = !cursor.isNull(Column.ACTION.ordinal())
               ? ChangeType.fromLabel(cursor.getString(Column.ACTION.ordinal()))
               : null;
            Integer dbStartPosition = !cursor.isNull(Column.START_POSITION.ordinal())
               ? cursor.getInt(Column.START_POSITION.ordinal())
               : null;
            String dbTextSnippet = !cursor.isNull(Column.TEXT_SNIPPET.ordinal())
               ? cursor.getString(Column.TEXT_SNIPPET.ordinal())
               : null;
            Date lastModificationTime = !cursor.isNull(Column.LAST_MODIFIED_TIME.ordinal())
               ? new Date(cursor.getLong(Column.LAST_MODIFIED_TIME.ordinal()))
               : null;
            Date creationTime = !cursor.isNull(Column.CREATION_TIME.ordinal())
               ? new Date(cursor.getLong(Column.CREATION_TIME.ordinal()))
               : null;
            result.add(new Bookmark(dbAsin, dbIsSample, type, dbStartPosition, dbTextSnippet,
                    lastModificationTime, creationTime));
         }
      }
      return result;
   }

   private synchronized void setAction(final String asin, boolean isSample, int startPosition, final ChangeType type) {
      ContentValues cv = new ContentValues();
      cv.put(Column.ACTION.toString(), type.toString());
      // Stamps the current time as last-modified. Passing create as false means that marking a
      // position with no stored row changes nothing.
      cv.put(Column.LAST_MODIFIED_TIME.toString(), new Date().getTime());
      writeBookmark(asin, isSample, startPosition, cv, false);
   }

   private void writeBookmark(String asin, boolean isSample, int startPosition, ContentValues values, boolean create) {
      // The lookup uses the full primary key, so at most one row can match. An existing row gets
      // only the supplied columns updated. A missing row is inserted with its key columns only
      // when create is true.
      List<Bookmark> existingOrModifiedBookmark = queryBookmarks(asin, isSample, null, startPosition);
      Bookmark bookmarkToModify = CollectionUtils.isEmpty(existingOrModifiedBookmark) ? null : existingOrModifiedBookmark.get(0);
      try (SQLiteDatabase db = getWritableDatabase()) {
         if (bookmarkToModify == null) {
            if (create) {
               ContentValues cv = new ContentValues();
               cv.put(Column.ASIN.toString(), asin);
               cv.put(Column.IS_SAMPLE.toString(), isSample);
               cv.put(Column.START_POSITION.toString(), startPosition);
               cv.putAll(values);
               db.insert("bookmarks", null, cv);
            }
         } else {
            db.update("bookmarks",
                    values,
                    Column.ASIN + " = ? AND " + Column.IS_SAMPLE + " = ? AND " + Column.START_POSITION + " = ?",
                    new String[] { asin, toSqlBoolean(isSample), String.valueOf(startPosition) });
         }
      }
   }

   /**
    * The flag selects rows whose is_sample equals it, so true returns only sample bookmarks, not
    * both kinds.
    */
   public final synchronized List<Bookmark> getBookmarks(final String asin, boolean includeSamplePosition) {
      return queryBookmarks(asin, includeSamplePosition, null, null);
   }

   public final synchronized void markDeleted(final String asin, boolean isSample, int startPosition) {
      // This is a soft delete: the row stays with action DELETE, which getModifiedBookmarks then
      // leaves out. removeBookmark removes the row instead.
      setAction(asin, isSample, startPosition, ChangeType.DELETE);
   }

   public final synchronized void setTextSnippet(String asin, boolean isSample, int startPosition, String snippet) {
      ContentValues cv = new ContentValues();
      cv.put(Column.TEXT_SNIPPET.toString(), snippet);
      // Only updates an existing row; a snippet for an unknown position is dropped.
      writeBookmark(asin, isSample, startPosition, cv, false);
   }

   /**
    * Both dates must be non-null. If the row already exists, it is updated back to CREATE with the
    * new times instead of being inserted.
    */
   public final synchronized void createBookmark(String asin, boolean isSample, int startPosition, Date creationTime, Date lastModificationTime) {
      ContentValues cv = new ContentValues();
      cv.put(Column.ACTION.toString(), ChangeType.CREATE.toString());
      cv.put(Column.CREATION_TIME.toString(), creationTime.getTime());
      cv.put(Column.LAST_MODIFIED_TIME.toString(), lastModificationTime.getTime());
      writeBookmark(asin, isSample, startPosition, cv, true);
   }

   public final synchronized List<Bookmark> getModifiedBookmarks(final String asin, boolean includeSamplePosition) {
      // Matches rows whose action is CREATE or MODIFY.
      return queryBookmarks(asin, includeSamplePosition, new HashSet<ChangeType>() {
         {
            add(ChangeType.CREATE);
            add(ChangeType.MODIFY);
         }
      }, null);
   }

   public final synchronized void deleteDatabase(Context context) {
      // Closing before deletion releases open handles. Resetting the singleton forces the next
      // getInstance call to build a new helper, so this object should not be used afterwards.
      close();
      context.deleteDatabase("bookmarks");
      instance = null;
   }

   public final synchronized void removeBookmark(String asin, boolean isSample, int startPosition) {
      // Removes the row outright; if no row matches, nothing changes.
      getWritableDatabase().delete("bookmarks",
              Column.ASIN + " = ? AND " + Column.IS_SAMPLE + " = ? AND " + Column.START_POSITION + " = ?",
              new String[] { asin, toSqlBoolean(isSample), String.valueOf(startPosition) });
   }
}
