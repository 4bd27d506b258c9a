/*
 * Shows a generic error in the dictionary panel, logs a word-not-found metric and clears the
 * pending request. The metric suffix is "_" plus the dictionary's asin, the same form the renderer
 * uses for empty results.
 */
package unnamed;

import com.amazon.klite.R;

final class FailureRunnable implements Runnable {
    final DefinitionsCallback callback;

    FailureRunnable(DefinitionsCallback definitionsCallback) {
        this.callback = definitionsCallback;
    }

    @Override
    public final void run() {
        this.callback.controller.dictionaryView.showError(this.callback.controller.activity.getString(R.string.dictionary_generic_error), false);
        Metrics.logSuffixedEventCount(Metrics.Screen.DICTIONARY, Metrics.EventName.DICTIONARY_WORD_NOT_FOUND, String.format("_%s", new Object[]{this.callback.info.asin}), this.callback.controller.activity);
        this.callback.controller.pendingRequest = null;
    }
}
