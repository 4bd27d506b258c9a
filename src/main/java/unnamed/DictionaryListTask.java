/*
 * Runs one request for the dictionary list through the shared client and reports back through the
 * callback. The task keeps only the two references given at construction, so each instance just
 * forwards the outcome of that one request.
 */
package unnamed;

/**
 * Fetches the supported dictionary list; a null response counts as failure.
 */
final class DictionaryListTask implements Runnable {
    final DictionaryApiClient client;
    final DictionaryApiClient.DictionaryListCallback callback;

    DictionaryListTask(DictionaryApiClient dictionaryApiClient, DictionaryApiClient.DictionaryListCallback dictionaryListCallback) {
        this.client = dictionaryApiClient;
        this.callback = dictionaryListCallback;
    }

    @Override
    public final void run() {
        DictionariesResponse dictionariesResponse = (DictionariesResponse) this.client.get("/dictionaries", null, DictionariesResponse.class);
        if (dictionariesResponse == null) {
            // Exactly one callback runs, on whatever thread runs this task.
            this.callback.onFailure();
        } else {
            // The callback gets the response's list field as it is, which may itself be null or
            // empty.
            this.callback.onSuccess(dictionariesResponse.dictionaries);
        }
    }
}
