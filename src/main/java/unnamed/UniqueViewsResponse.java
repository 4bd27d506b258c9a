/*
 * Parses a sync reply body into a map from ASIN to unique view count, falling back to an empty map
 * when parsing throws IOException, so a caller looping over it then processes nothing.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import com.google.gson.reflect.TypeToken;

final class UniqueViewsResponse {
    Map<String, Integer> uniqueViews;

    UniqueViewsResponse(RequestResult result) {
        try {
            uniqueViews =
                    (Map<String, Integer>) result.response.parseAs(new TypeToken<Map<String, Integer>>() {
                    }.getType());
        } catch (IOException e) {
            Log.e("UniqueViewsSyncResponse", "Failed to deserialize response", e);
            uniqueViews = new HashMap<>();
        }
    }
}
