package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * SQLite implementation of {@link OdotMessageStore} interface.
 */
public class SqliteOdotMessageStore implements OdotMessageStore {
  private static final String tag = OdotLog.tagFor(SqliteOdotMessageStore.class);

  private final SQLiteOpenHelper helper;

  private final String tableName;

  private SqliteOdotMessageStore(SQLiteOpenHelper helper, String tablename) {
    this.helper = helper;
    this.tableName = tablename;
  }

  public static SqliteOdotMessageStore create(Context ctx, String dbName) {
    String tableName = "OdotMessages";

    SQLiteOpenHelper helper =
        new MessageDbHelper(ctx, dbName);

    return new SqliteOdotMessageStore(helper, tableName);
  }

  /**
   * Convenience method for producing {@link OdotMessage} objects from a supplied {@link Cursor}.
   * 
   * @param cursor
   *          the {@link Cursor} to use for extracting the objects
   * @return the {@link OdotMessage} object having values matching the current row of this
   *         {@link Cursor}
   */
  private static OdotMessage readMessage(Cursor cursor) {
    String id = cursor.getString(cursor.getColumnIndex(MessageColumn.ID.name()));
    byte[] payload = cursor.getBlob(cursor.getColumnIndex(MessageColumn.PAYLOAD.name()));
    String topic = cursor.getString(cursor.getColumnIndex(MessageColumn.TOPIC.name()));

    // the status is stored as an integer code
    MessageStatus status = MessageStatus
        .fromCode(cursor.getInt(cursor.getColumnIndex(MessageColumn.STATUS.name())));
    // getLong returns 0 for a SQL NULL, so a missing retry-after reads back as 0, not null.
    Long creationDateUtc =
        cursor.getLong(cursor.getColumnIndex(MessageColumn.CREATION_DATE_UTC.name()));
    Long crc = cursor.getLong(cursor.getColumnIndex(MessageColumn.CRC.name()));
    String sig = cursor.getString(cursor.getColumnIndex(MessageColumn.SIGNATURE.name()));
    Integer retries = cursor.getInt(cursor.getColumnIndex(MessageColumn.RETRIES.name()));
    String tokenId = cursor.getString(cursor.getColumnIndex(MessageColumn.TOKEN_ID.name()));
    String transport = cursor.getString(cursor.getColumnIndex(MessageColumn.TRANSPORT.name()));
    // A NULL retry-after becomes 0 here, which the query filter still treats as already passed.
    Long retryAfter = cursor.getLong(cursor.getColumnIndex(MessageColumn.RETRY_AFTER_UTC.name()));

    // Any stored value other than 1 reads as not anonymous.
    Boolean anonymous = cursor.getInt(cursor.getColumnIndex(MessageColumn.ANONYMOUS.name())) == 1;

    OdotMessageImpl m =
        new OdotMessageImpl(id, payload, topic, status, creationDateUtc, crc, sig, tokenId,
            transport, anonymous);

    // retries and retry-after time are not constructor arguments, so set them directly
    m.retries = retries;
    m.retryAfterUtc = retryAfter;

    return m;
  }

  /**
   * Queries messages matching the anonymous property.
   * 
   * @param limit
   *          the number of results to return ("in batches of...")
   * @param anonymous
   *          indicator of the value to filter on for the anonymous property
   * @return a {@link List} of {@link OdotMessage} objects.
   */
  private List<OdotMessage> queryMessages(int limit, boolean anonymous) {
    SQLiteDatabase sqliteDb = this.helper.getReadableDatabase();
    List<OdotMessage> messages = new LinkedList<OdotMessage>();

    Cursor rows = null;
    try {

      // selection criteria:
      // 1) there's no retry after value specified or the value has passed;
      // 2) are not processed yet or failed with a retryable error
      // 3) have not exceeded the retry threshold
      StringBuilder filter =
          new StringBuilder()
              .append("(")
              .append(MessageColumn.RETRY_AFTER_UTC.name())
              .append(" IS NULL OR ")
              .append(MessageColumn.RETRY_AFTER_UTC.name())
              .append(" < ? ) AND (")
              .append(MessageColumn.STATUS.name())
              .append(" = ")
              .append(MessageStatus.NOT_PROCESSED.ordinal())
              .append(" OR ")
              .append(MessageColumn.STATUS.name())
              .append(" = ")
              .append(MessageStatus.RETRYABLE_ERROR.ordinal())
              .append(") AND (")
              .append(MessageColumn.RETRIES.name())
              .append(" <= ")
              .append(10)
              .append(") AND (")
              .append(MessageColumn.ANONYMOUS.name())
              .append(" = ")
              .append(anonymous ? " 1)" : " 0)")
              .append(" ORDER BY ")
              // just the column name
              .append(MessageColumn.CREATION_DATE_UTC).append(" ASC ")
              .append(" LIMIT ").append(limit);

      // the current time for the retry-after comparison
      Long now = System.currentTimeMillis();
      // Milliseconds, the same unit stored by insert, so a retry-after earlier than now passes.
      String[] args = {now.toString()};

      // The ORDER BY and LIMIT ride inside the selection string, so the query passes null for
      // orderBy and limit.
      rows =
          sqliteDb.query(this.tableName, null, filter.toString(), args, null, null,
              null);
      while (rows.moveToNext()) {
        messages.add(SqliteOdotMessageStore.readMessage(rows));
      }
    } finally {
      if (rows != null) {
        rows.close();
      }
    }

    return messages;
  }

  @Override
  public final OdotMessage getById(String id) {
    SQLiteDatabase sqliteDb = this.helper.getReadableDatabase();
    OdotMessage message = null;
    Cursor rows = null;
    try {
      rows =
          sqliteDb.query(this.tableName, null, MessageColumn.ID.name() + " = ?",
              new String[] {id}, null, null, null);
      if (rows.moveToFirst()) {
        message = SqliteOdotMessageStore.readMessage(rows);
      }
    } finally {
      if (rows != null) {
        rows.close();
      }
    }
    return message;
  }

  @Override
  public final List<OdotMessage> getNonAnonymous(int limit) {
    return this.queryMessages(limit, false);
  }

  @Override
  public final boolean purge() {
    SQLiteDatabase sqliteDb = this.helper.getWritableDatabase();

    // group the deletes in one transaction
    sqliteDb.beginTransaction();
    Cursor count = null;
    try {
      // the oldest rows are selected by id in a subquery and deleted

      count =
          sqliteDb.query(this.tableName, new String[] {MessageColumn.ID.name()}, null, null, null,
              null, null);

      // delete all but the most recent 1000 messages
      int delCount = 1000;
      // Clamped to 0 when fewer than 1000 rows exist, since SQLite treats a negative LIMIT as no
      // limit. With 1200 rows, 200 oldest go.
      int deleteCount = Math.max(0, count.getCount() - delCount);

      StringBuilder idxLimitWhereClause = new StringBuilder()
          .append(MessageColumn.ID.name())
          .append(" IN (")
          .append("SELECT ")
          .append(MessageColumn.ID.name())
          .append(" FROM ")
          .append(this.tableName)
          .append(" ORDER BY ")
          .append(MessageColumn.CREATION_DATE_UTC).append(" ASC ")
          .append(" LIMIT ")
          .append(deleteCount)
          .append(")");

      String[] args = new String[0];
      int deleted =
          sqliteDb.delete(this.tableName, idxLimitWhereClause.toString(), args);
      // Returning here skips setTransactionSuccessful, so endTransaction rolls the transaction
      // back and the threshold delete below does not run. With nothing over the limit, the
      // threshold delete still runs.
      if (deleteCount > 0 && deleted == 0) {
        OdotLog.warn(tag, "No message to delete");
        return false;
      }

      // delete messages that exceed the retry threshold or failed unrecoverably
      idxLimitWhereClause = new StringBuilder()
          .append("(")
          .append(MessageColumn.STATUS.name())
          .append(" = ")
          .append(MessageStatus.UNRECOVERABLE_ERROR.ordinal())
          .append(" OR ")
          .append(MessageColumn.RETRIES.name())
          .append(" > ")
          .append(10)
          .append(")");

      // Rows with more than 10 retries are the ones the fetch filter (RETRIES <= 10) no longer
      // returns.
      sqliteDb.delete(this.tableName, idxLimitWhereClause.toString(), new String[0]);

      sqliteDb.setTransactionSuccessful();
    } finally {
      if (count != null) {
        count.close();
      }
      // Always ends the transaction; it commits only if setTransactionSuccessful ran.
      sqliteDb.endTransaction();
    }

    return true;
  }

  @Override
  public final boolean insert(OdotMessage message) {
    ContentValues args = new ContentValues();
    args.put(MessageColumn.ID.name(), message.getId());
    args.put(MessageColumn.PAYLOAD.name(), message.getPayload());
    args.put(MessageColumn.TOPIC.name(), message.getTopic());
    args.put(MessageColumn.STATUS.name(), message.getStatus().ordinal());
    args.put(MessageColumn.CREATION_DATE_UTC.name(), message.getCreationDateUtc());
    args.put(MessageColumn.CRC.name(), message.getCrc());
    args.put(MessageColumn.SIGNATURE.name(), message.getSignature());
    // A null retry count is stored as 0 to satisfy the NOT NULL column.
    args.put(MessageColumn.RETRIES.name(),
        message.getRetries() == null ? 0 : message.getRetries());
    args.put(MessageColumn.TOKEN_ID.name(), message.getTokenId());
    args.put(MessageColumn.TRANSPORT.name(), message.getTransport());
    args.put(MessageColumn.RETRY_AFTER_UTC.name(), message.getRetryAfterUtc());
    args.put(MessageColumn.ANONYMOUS.name(), message.getAnonymous());

    SQLiteDatabase sqliteDb = this.helper.getWritableDatabase();

    sqliteDb.beginTransaction();
    try {
      long id = sqliteDb.insert(this.tableName, null, args);
      // SQLiteDatabase.insert returns -1 on failure, such as a duplicate primary key; the early
      // return rolls back.
      if (id == -1) {
        OdotLog.error(tag, "Couldn't insert odot message - " + message);
        return false;
      }
      sqliteDb.setTransactionSuccessful();
    } finally {
      sqliteDb.endTransaction();
    }

    OdotLog.debug(tag, "Successfully inserted odot message - " + message);
    return true;
  }

  @Override
  public final List<OdotMessage> getAnonymous(int limit) {
    return this.queryMessages(limit, true);
  }

  @Override
  public final boolean update(OdotMessage m) {
    ContentValues args = new ContentValues();
    args.put(MessageColumn.STATUS.name(), m.getStatus().ordinal());
    args.put(MessageColumn.RETRIES.name(), m.getRetries());
    args.put(MessageColumn.RETRY_AFTER_UTC.name(), m.getRetryAfterUtc());

    SQLiteDatabase sqliteDb = this.helper.getWritableDatabase();
    sqliteDb.beginTransaction();
    try {

      int count =
          sqliteDb.update(this.tableName, args, MessageColumn.ID.name() + " = ?", new String[] {
              m.getId()});

      // No matching id: the transaction is rolled back and false returned.
      if (count == 0) {
        OdotLog.warn(tag, "No rows were updated for odot message - " + m);
        return false;
      }
      sqliteDb.setTransactionSuccessful();
    } finally {
      sqliteDb.endTransaction();
    }

    return true;
  }

  @Override
  public final boolean deleteById(String odotId) {
    SQLiteDatabase sqliteDb = this.helper.getWritableDatabase();

    sqliteDb.beginTransaction();
    try {

      int count =
          sqliteDb.delete(this.tableName, MessageColumn.ID.name() + " = ?", new String[] {
              odotId});

      // Zero rows deleted means the id was not stored; nothing is committed.
      if (count == 0) {
        OdotLog.warn(tag, "Couldn't delete odot message; odotId - " + odotId);
        return false;
      }

      sqliteDb.setTransactionSuccessful();
    } finally {
      sqliteDb.endTransaction();
    }

    return true;
  }
}
