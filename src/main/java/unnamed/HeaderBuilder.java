/*
 * Collects request headers as ordered key/value pairs; HttpRequest applies them with
 * setRequestProperty, so a repeated key ends up with the last value added.
 */
package unnamed;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class HeaderBuilder {

    List<Pair<String, String>> headers = new ArrayList<>();

    public final HeaderBuilder addHeader(String key, String value) {
        Pair<String, String> header = new Pair<>(key, value);
        headers.add(header);
        return this;
    }

}
