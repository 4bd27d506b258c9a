package unnamed;

import android.database.sqlite.SQLiteDatabase;

/**
 * Add columns initial_mrpr and initial_mrpr_timestamp to the books table.
 */
public final class AddInitialMrprColumns {
    /**
     * These are separate statements because SQLite's ALTER TABLE adds only one column at a time.
     * Running this twice fails on the duplicate column.
     */
    public static void apply(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE books ADD initial_mrpr INTEGER;");

        db.execSQL("ALTER TABLE books ADD initial_mrpr_timestamp INTEGER;");
    }
}
