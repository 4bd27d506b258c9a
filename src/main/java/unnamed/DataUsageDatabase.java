/*
 * Keeps a running byte count per data type and connection type in one SQLite table, with one row
 * per pair as enforced by the UNIQUE constraint. recordUsage reads the current count through
 * getDownloadedAmount, then either inserts a new row or adds to the existing one. getTotals sums
 * all rows into mobile and wifi totals. Public methods are synchronized on the instance, so the
 * read-then-write in recordUsage does not interleave with other calls on the same object.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataUsageDatabase extends SQLiteOpenHelper {
  private static final String DATA_USAGE_TABLE = "data_usage";
  private static final String COLUMN_DATA_TYPE = "data_type";
  private static final String COLUMN_CONNECTION_TYPE = "connection_type";
  private static final String COLUMN_BYTES_DOWNLOADED = "amount_downloaded";
  private static final String COLUMN_LAST_UPDATED_DATE = "last_updated_date";
  /**
   * The bound arguments are the data type's ordinal and the connection type, both as strings and
   * in that order.
   */
  private static final String SQL_DATA_TYPE_CONNECTION_TYPE_TABLE_FILTER = COLUMN_DATA_TYPE + " = ?" + "AND " + COLUMN_CONNECTION_TYPE + " = ?";
  private static final String CREATE_DATA_USAGE_TABLE_SQL =
      "CREATE TABLE " + DATA_USAGE_TABLE + " (" + COLUMN_DATA_TYPE + " INTEGER" + " NOT NULL, " + COLUMN_CONNECTION_TYPE + " INTEGER" + " NOT NULL, " + COLUMN_BYTES_DOWNLOADED + " INTEGER" + " NOT NULL, " + COLUMN_LAST_UPDATED_DATE + " INTEGER" + " DEFAULT NULL, UNIQUE(" + COLUMN_DATA_TYPE + ", " + COLUMN_CONNECTION_TYPE + "))";
  private static final int DATABASE_VERSION = 2;
  private static final String DATABASE_NAME = "data_usage_log";
  /**
   * Created lazily by getInstance and shared by its callers.
   */
  private static DataUsageDatabase instance;

  public DataUsageDatabase(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  public static synchronized DataUsageDatabase getInstance(Context context) {
    if (instance == null) {
      synchronized (DataUsageDatabase.class) {
        if (instance == null) {
          instance = new DataUsageDatabase(context);
        }
      }
    }

    return instance;
  }

  /**
   * Deletes every row but keeps the table; the try-with-resources closes the database after the
   * delete.
   */
  public final synchronized void clearUsage() {
    try (SQLiteDatabase database = this.getWritableDatabase()) {
      database.delete(DATA_USAGE_TABLE, null, null);
    }
  }

  /**
   * amount is added to any stored total, so two calls of 100 for the same pair leave 200, and
   * updatedAt replaces the stored date. The enum's ordinal, not its code field, is what gets
   * stored.
   */
  public final synchronized void recordUsage(DataType dataType, int connectionType, long amount, long updatedAt) {
    long downloaded = this.getDownloadedAmount(dataType, connectionType);
    ContentValues values = new ContentValues();
    if (downloaded == -1L) {
      values.put(COLUMN_DATA_TYPE, dataType.ordinal());
      values.put(COLUMN_CONNECTION_TYPE, connectionType);
      values.put(COLUMN_BYTES_DOWNLOADED, amount);
      values.put(COLUMN_LAST_UPDATED_DATE, updatedAt);
      this.getWritableDatabase().insert(DATA_USAGE_TABLE, null, values);
    } else {
      values.put(COLUMN_BYTES_DOWNLOADED, downloaded + amount);
      values.put(COLUMN_LAST_UPDATED_DATE, updatedAt);
      String[] selectionArgs = new String[]{Integer.toString(dataType.ordinal()), Integer.toString(connectionType)};
      this.getWritableDatabase().update(DATA_USAGE_TABLE, values, SQL_DATA_TYPE_CONNECTION_TYPE_TABLE_FILTER, selectionArgs);
    }

  }

  // Returns -1 when no row exists yet for the data and connection type
  private synchronized long getDownloadedAmount(DataType dataType, int connectionType) {
    try (Cursor cursor = this.getReadableDatabase().query(DATA_USAGE_TABLE, null, SQL_DATA_TYPE_CONNECTION_TYPE_TABLE_FILTER, new String[]{Integer.toString(dataType.ordinal()), Integer.toString(connectionType)}, null, null, null)) {
      if (cursor.moveToFirst()) {
        return cursor.getLong(cursor.getColumnIndex(COLUMN_BYTES_DOWNLOADED));
      }

      return -1L;
    }
  }

  /**
   * Rows with connection type 1 count as mobile and rows with 2 count as wifi; any other
   * connection type falls into neither total.
   */
  public final synchronized DataUsageDatabase.Totals getTotals() {
    long onMobile;
    long onWifi;
    try (SQLiteDatabase database = this.getReadableDatabase()) {
      String sql = "SELECT SUM(CASE WHEN connection_type = 1 THEN amount_downloaded ELSE 0 END) AS on_mobile, SUM(CASE WHEN connection_type = 2 THEN amount_downloaded ELSE 0 END) AS on_wifi FROM data_usage";

      try (Cursor cursor = database.rawQuery(sql, null)) {
        // If no row comes back, both totals stay zero.
        if (cursor.moveToNext()) {
          onMobile = cursor.getLong(0);
          onWifi = cursor.getLong(1);
        } else {
          onMobile = 0L;
          onWifi = 0L;
        }
      }
    }

    return new Totals(onMobile, onWifi);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    String createSql = CREATE_DATA_USAGE_TABLE_SQL;
    database.execSQL(createSql);
  }

  @Override
  public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    // Only a version 1 database is migrated. The old table is renamed and the new one created. Old
    // amounts are then summed per connection type into one row each, with data type 8 and no
    // last-updated date. Finally the old table is dropped.
    if (oldVersion == 1) {
      String renameSql = "ALTER TABLE data_usage RENAME TO data_usage_v1";
      database.execSQL(renameSql);
      String createSql = CREATE_DATA_USAGE_TABLE_SQL;
      database.execSQL(createSql);
      String copySql = "INSERT INTO data_usage (data_type, connection_type, amount_downloaded) SELECT 8 as data_type, connection_type, SUM(amount_downloaded) FROM data_usage_v1 GROUP BY connection_type";
      database.execSQL(copySql);
      String dropFormat = "DROP TABLE IF EXISTS %s";
      Object[] dropArgs = new Object[]{"data_usage_v1"};
      String dropSql = String.format(dropFormat, dropArgs);
      database.execSQL(dropSql);
    }

  }

  /**
   * Plain holder for the two sums computed by getTotals.
   */
  public static final class Totals {
    public long onMobile;
    public long onWifi;

    public Totals(long onMobile, long onWifi) {
      this.onMobile = onMobile;
      this.onWifi = onWifi;
    }
  }

  /**
   * Rows store the ordinal, so BOOK_RESOURCE is stored as 0 and OTHER as 7 rather than their
   * codes; reordering the constants changes what stored numbers mean.
   */
  public static enum DataType {
    BOOK_RESOURCE(1),
    BOOK_PIECE(2),
    TEXT_BOOK_PREVIEW(3),
    ARTICLE(4),
    HOME_IMAGE(5),
    ARTICLE_IMAGE(6),
    COVER_IMAGE(7),
    OTHER(8);

    private int code;

    private DataType(int code) {
      this.code = code;
    }
  }
}
