/*
 * Reads and clears one private preference file. loadBatchIds returns a new HashMap filled from the
 * file, so clearing the file afterwards does not empty a map already loaded. The upgrade can
 * therefore read first and clear second.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The store of article batch ids from before the articles table had a batch_id column: one
 * preference file mapping each article ASIN to its batch id. ArticleDatabase copies these into
 * the table when it upgrades from version 1 and then clears the file.
 */
public final class BuzzDatabaseHelper {
    private static final String PREFERENCES_NAME = "buzz_batch_ids";

    private BuzzDatabaseHelper() {
    }

    /**
     * Every stored ASIN with its batch id; entries that do not hold a number are left out.
     */
    public static Map<String, Integer> loadBatchIds(Context context) {
        Map<String, Integer> batchIds = new HashMap<>();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Object value = entry.getValue();
            // Any numeric type is accepted and narrowed with intValue, so a stored 3.7f becomes 3.
            // Strings and booleans are skipped.
            if (value instanceof Number) {
                batchIds.put(entry.getKey(), ((Number) value).intValue());
            }
        }
        return batchIds;
    }

    public static void clearBatchIds(Context context) {
        // apply writes the file in the background, but the in-memory preferences are cleared at
        // once. A later loadBatchIds in the same process already gets an empty map.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
