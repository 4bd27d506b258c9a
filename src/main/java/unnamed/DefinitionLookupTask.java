/*
 * Runnable making one blocking request. The dictionary asin and the word become query parameters
 * of the client's /definition GET. The callback hears the outcome on the thread that runs the
 * task.
 */
package unnamed;

import android.util.ArrayMap;

import java.util.Map;

/**
 * Looks up a word in the dictionary given by asin.
 */
final class DefinitionLookupTask implements Runnable {
    final DictionaryApiClient client;
    final DictionaryApiClient.DefinitionCallback callback;
    final String asin;
    final String word;

    DefinitionLookupTask(DictionaryApiClient dictionaryApiClient, String asin, String word, DictionaryApiClient.DefinitionCallback definitionCallback) {
        this.client = dictionaryApiClient;
        this.asin = asin;
        this.word = word;
        this.callback = definitionCallback;
    }

    @Override
    public final void run() {
        // Only these two parameters are sent. The client adds them to the URL through Uri.Builder,
        // which encodes values such as a word with spaces.
        Map params = new ArrayMap();
        params.put("asin", this.asin);
        params.put("word", this.word);
        DefinitionsResponse definitionsResponse = (DefinitionsResponse) this.client.get("/definition", params, DefinitionsResponse.class);
        // A null response is reported as failure; otherwise the definitions are passed on as
        // returned, even if empty.
        if (definitionsResponse == null) {
            this.callback.onFailure();
        } else {
            this.callback.onSuccess(definitionsResponse.definitions);
        }
    }
}
