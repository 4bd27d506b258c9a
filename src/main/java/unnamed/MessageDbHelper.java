/*
 * Defines and maintains the SQLite schema of the OdotMessages table through the SQLiteOpenHelper
 * callbacks: onCreate builds the table and its two indexes in one transaction, onUpgrade adds the
 * ANONYMOUS column for databases older than version 2, onDowngrade refuses to run, and onOpen
 * turns off synchronous writes on newer platforms. The framework picks onCreate, onUpgrade or
 * onDowngrade by comparing the stored version with VERSION, then calls onOpen.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

/**
 * Message setup related to SQL DB creation/ upgrades/ downgrades.
 */
class MessageDbHelper extends SQLiteOpenHelper {
  private static final String tag = OdotLog.tagFor(MessageDbHelper.class);

  // database schema version; downgrades are not supported
  static final int VERSION = 2;

  MessageDbHelper(Context ctx, String dbName) {
    super(ctx, dbName, null, MessageDbHelper.VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    OdotLog.info(tag, "onCreate() called");

    // The table and both indexes are created atomically; if any statement throws,
    // setTransactionSuccessful is skipped and endTransaction rolls all of them back.
    db.beginTransaction();
    try {
      // Column names come from MessageColumn.name(), so this schema and the cursor reads in
      // SqliteOdotMessageStore stay in step; RETRY_AFTER_UTC is the only column declared without
      // NOT NULL besides the ID primary key.
      StringBuilder schema = new StringBuilder()
          .append("CREATE TABLE IF NOT EXISTS ")
          .append("OdotMessages")
          .append("(")
          .append(MessageColumn.ID.name())
          .append(" TEXT PRIMARY KEY, ")
          .append(MessageColumn.PAYLOAD.name())
          .append(" BLOB NOT NULL, ")
          .append(MessageColumn.TOPIC.name())
          .append(" TEXT NOT NULL, ")
          .append(MessageColumn.STATUS.name())
          .append(" INTEGER NOT NULL, ")
          .append(MessageColumn.CREATION_DATE_UTC.name())
          .append(" INTEGER NOT NULL, ")
          .append(MessageColumn.CRC.name())
          .append(" INTEGER NOT NULL, ")
          .append(MessageColumn.SIGNATURE.name())
          .append(" TEXT NOT NULL, ")
          .append(MessageColumn.RETRIES.name())
          .append(" INTEGER NOT NULL DEFAULT 0, ")
          .append(MessageColumn.TOKEN_ID.name())
          .append(" TEXT NOT NULL, ")
          .append(MessageColumn.TRANSPORT.name())
          .append(" TEXT NOT NULL, ")
          .append(MessageColumn.RETRY_AFTER_UTC.name())
          .append(" INTEGER, ")
          .append(MessageColumn.ANONYMOUS.name())
          .append(" INTEGER NOT NULL DEFAULT 0")
          .append(");");
      db.execSQL(schema.toString());

      // index for selecting messages to process
      schema = new StringBuilder()
          .append("CREATE INDEX")
          .append(" I_OM_PROCESS_MESSAGES ON ")
          .append("OdotMessages")
          .append(" (")
          .append(MessageColumn.RETRY_AFTER_UTC.name())
          .append(", ")
          .append(MessageColumn.STATUS.name())
          .append(", ")
          .append(MessageColumn.RETRIES.name())
          .append(");");
      // Its columns match the store's selection of messages to deliver, which filters on
      // retry-after time, status and retry count.
      db.execSQL(schema.toString());

      // index for purging old messages
      schema = new StringBuilder()
          .append("CREATE INDEX")
          .append(" I_OM_PURGE_MESSAGES ON ")
          .append("OdotMessages")
          .append(" (")
          .append(MessageColumn.CREATION_DATE_UTC.name())
          .append(");");
      // Supports the purge, which orders rows by creation date to find the oldest.
      db.execSQL(schema.toString());
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      OdotLog.info(tag, "onCreate() ended");
    }
  }

  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void onOpen(SQLiteDatabase sqliteDb) {
    // With synchronous off, SQLite no longer waits for data to reach disk, so writes are faster
    // but a crash may lose recent commits.
    if (Build.VERSION.SDK_INT >= 11) {
      sqliteDb.execSQL("PRAGMA synchronous = OFF;");
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVesion) {
    OdotLog.info(tag, "onUpgrade() called");

    db.beginTransaction();
    try {
      // A version 1 database gets the ANONYMOUS column with default 0, so existing rows read back
      // as non-anonymous.
      if (oldVersion < 2) {
        String schema = "ALTER TABLE " + "OdotMessages" + " ADD COLUMN ANONYMOUS INTEGER NOT NULL DEFAULT 0;";
        db.execSQL(schema);
        db.setTransactionSuccessful();
      }
    } finally {
      db.endTransaction();
      OdotLog.info(tag, "onUpgrade() ended");
    }
  }
}
