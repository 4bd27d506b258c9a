package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class SqliteColumnChecker {

    /**
     * @return whether the table contains a given column
     */
    public static boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
        // A table that does not exist yields no rows, so the method returns false.
        String query = "PRAGMA table_info(" + tableName + ")";

        try (Cursor c = db.rawQuery(query, null)) {
            while (c.moveToNext()) {
                String name = c.getString(c.getColumnIndex("name"));
                if (name.equals(columnName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
