/*
 * Gathers response headers, keeping the names in the order they were added and mapping lowercased
 * names to values.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WebResponseHeaders {
    private static final String TAG = "abj";
    final Map<String, String> headers = new HashMap();
    private final List<String> headerNames = new ArrayList();
    public long timeoutMillis = 200;

    public final void addHeader(String name, String value) {
        if (name == null || value == null) {
            Logger.error(TAG, "WebResponseHeaders: addHeader: Header cannot be added. Name or value was null.");
            return;
        }
        // The list keeps each name as given, including repeats, while the map is keyed by the
        // US-lowercased name, so a later header with the same case-insensitive name replaces the
        // earlier value.
        this.headerNames.add(name);
        this.headers.put(name.toLowerCase(Locale.US), value);
    }
}
