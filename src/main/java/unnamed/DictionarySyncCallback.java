/*
 * On success, starts the controller's dictionary sync directly from the caller's thread. On
 * failure, it posts a generic error, which is shown only if the panel is still visible when the
 * post runs.
 */
package unnamed;

import com.amazon.klite.R;

public final class DictionarySyncCallback implements DictionaryApiClient.StatusListener {
    final DictionaryController controller;

    public DictionarySyncCallback(DictionaryController controller) {
        this.controller = controller;
    }

    @Override
    public final void onSuccess() {
        this.controller.syncDictionaries();
    }

    @Override
    public final void onFailure() {
        AppUtils.post(new Runnable() {
            @Override
            public final void run() {
                if (DictionarySyncCallback.this.controller.isDictionaryVisible()) {
                    DictionarySyncCallback.this.controller.dictionaryView.showError(DictionarySyncCallback.this.controller.activity.getString(R.string.dictionary_generic_error), true);
                }
            }
        });
    }
}
