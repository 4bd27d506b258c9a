/*
 * Completes a dictionary sync. On failure it only logs and tells the listener, leaving the stored
 * list and sync time as they were. On success it prunes the per-language preferred dictionaries,
 * stores the server's list as JSON and the given sync time, and then tells the listener.
 */
package unnamed;

import android.util.Log;

import java.util.List;

/**
 * Handles the server's dictionary list for a sync started at syncTime.
 */
final class DictionaryListSyncCallback implements DictionaryApiClient.DictionaryListCallback {
    final DictionaryPreferences preferences;
    final DictionaryPreferences.DictionarySyncListener listener;
    final long syncTime;

    DictionaryListSyncCallback(DictionaryPreferences dictionaryPreferences, long syncTime, DictionaryPreferences.DictionarySyncListener dictionarySyncListener) {
        this.preferences = dictionaryPreferences;
        this.syncTime = syncTime;
        this.listener = dictionarySyncListener;
    }

    @Override
    public final void onFailure() {
        Log.e("DictionaryPreferenceMgr", "Failed to sync supported dictionaries from the server");
        this.listener.onFailure();
    }

    @Override
    public final void onSuccess(List<DictionaryInfo> list) {
        // Forget preferred dictionaries that the server no longer supports.
        for (DictionaryInfo dictionaryInfo : this.preferences.getSupportedDictionaries()) {
            // A preference is removed only when it still names this dictionary's asin, so choices
            // of other dictionaries for the same language remain.
            if (!list.contains(dictionaryInfo)) {
                // The preference key comes from the language code of the dictionary's source
                // locale. All dictionaries with one source language therefore share one key, which
                // holds the chosen dictionary's asin.
                String key = DictionaryPreferences.preferenceKey(AppUtils.getLanguageCode(dictionaryInfo.localeFrom));
                if (StringUtils2.equals(dictionaryInfo.asin, Preferences.getInstance(this.preferences.context).getString(key, null))) {
                    Preferences.getInstance(this.preferences.context).remove(new String[]{key});
                }
            }
        }
        // The list and time are saved only after stale preferences are removed.
        Preferences.getInstance(this.preferences.context).setString("supported_dictionaries", AppUtils.toJson(list));
        // The value stored is the time given at construction, not the time this callback runs. A
        // slow response still records when the sync began.
        Preferences.getInstance(this.preferences.context).setLong("dictionaries_last_synced", this.syncTime);
        Log.d("DictionaryPreferenceMgr", "Successfully synced supported dictionaries from the server");
        this.listener.onSuccess();
    }
}
