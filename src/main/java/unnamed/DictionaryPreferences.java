/*
 * Process-wide holder of the app context that reads the supported dictionaries, stored as a JSON
 * array in shared preferences. A missing, empty or unparsable value gives an empty list.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import com.google.gson.JsonParseException;

public class DictionaryPreferences {
    private static DictionaryPreferences instance;
    Context context;

    public interface DictionarySyncListener {
        void onFailure();

        void onSuccess();
    }

    private DictionaryPreferences(Context context) {
        this.context = context;
    }

    /**
     * Creates the single instance lazily under a class lock. The context from the first call is
     * kept, and contexts passed later are ignored.
     */
    public static DictionaryPreferences getInstance(Context context) {
        if (instance == null) {
            synchronized (DictionaryPreferences.class) {
                if (instance == null) {
                    instance = new DictionaryPreferences(context);
                }
            }
        }
        return instance;
    }

    /**
     * Builds a per-key preference name; for example "en" becomes "preferred_dictionary_en".
     */
    static String preferenceKey(String str) {
        return String.format("preferred_dictionary_%s", str);
    }

    final List<DictionaryInfo> getSupportedDictionaries() {
        ArrayList list = new ArrayList();
        String json = Preferences.getInstance(this.context).getString("supported_dictionaries", null);
        if (!StringUtils2.isEmpty(json)) {
            try {
                Collections.addAll(list, (DictionaryInfo[]) AppUtils.fromJson(json, DictionaryInfo[].class));
            } catch (JsonParseException | NullPointerException e) {
                Log.e("DictionaryPreferenceMgr", "Failed to parse JSON from SharedPreferences key, supported_dictionaries.", e);
            }
        }
        return list;
    }
}
