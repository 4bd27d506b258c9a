/*
 * Process-wide single client built from the application context. The callback interfaces carry
 * results back to callers, while get does the HTTP work for the tasks. A request is built from the
 * base address, a path and query parameters, sent as a GET with fixed timeouts, and its body
 * parsed as JSON. Every failure becomes null, so callers only tell an object apart from null.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Client of the dictionary service: the list of supported dictionaries and the definitions of a
 * word. Its requests run on the caller's thread (DictionaryListTask and DefinitionLookupTask make
 * them).
 */
public final class DictionaryApiClient {
    private static final String SERVICE_URL = "https://dictionary.example";
    private static DictionaryApiClient instance;

    public interface DictionaryListCallback {
        void onFailure();

        void onSuccess(List<DictionaryInfo> dictionaries);
    }

    public interface DefinitionCallback {
        void onFailure();

        void onSuccess(List<DictionaryEntry> definitions);
    }

    public interface StatusListener {
        void onSuccess();

        void onFailure();
    }

    final Context context;

    private DictionaryApiClient(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first calls create one instance. Later calls ignore their
     * context argument and return that first instance.
     */
    public static synchronized DictionaryApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new DictionaryApiClient(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * GETs the path with the given query parameters (may be null) and parses the JSON body into
     * the given type; null when the request fails or the answer is no JSON of that type.
     */
    final ApiResponse get(String path, Map<String, String> params, Class<? extends ApiResponse> type) {
        // The path is joined to the base as plain text, so it must begin with a slash, as
        // /definition does.
        Uri.Builder uri = Uri.parse(SERVICE_URL + path).buildUpon();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                uri.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            // Connecting and reading each get 15000 milliseconds. A stalled request gives up after
            // at most that long per phase and returns null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status other than 200, even another 2xx such as 204, returns null without
            // reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("DictionaryApiClient", "GET " + path + " answered " + connection.getResponseCode());
                return null;
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return AppUtils.fromJson(reader, type);
            }
        } catch (Exception e) {
            Log.e("DictionaryApiClient", "GET " + path + " failed", e);
            return null;
        } finally {
            // Runs on every path out of the try, including the non-200 return and the parsed
            // result.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
