package unnamed;

/**
 * Fetches the supported dictionary list; a null response counts as failure.
 */
final class DictionaryApiClient$1 implements Runnable {
    final DictionaryApiClient client;
    final DictionaryApiClient.DictionaryListCallback callback;

    DictionaryApiClient$1(DictionaryApiClient dictionaryApiClient, DictionaryApiClient.DictionaryListCallback dictionaryListCallback) {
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
            this.callback.onSuccess(dictionariesResponse.dictionaries);
        }
    }
}
