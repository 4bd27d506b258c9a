/*
 * Mutable description of one HTTPS request, filled in step by step and read by the sender through
 * getUrl, getMethod and the indexed header accessors. Headers live in a case-insensitive map plus
 * an ordered list of first-seen names, so they can be sent in insertion order.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A request to a web service: host, path, method, headers and body, sent over HTTPS by
 * WebRequestSender.
 */
public class WebRequest {
    /**
     * The endpoint host the request goes to.
     */
    public String limits;
    public HttpVerb verb = HttpVerb.HttpVerbGet;
    /**
     * Signed requests carry the account's authentication.
     */
    public boolean signed;
    public boolean chunked;
    /**
     * Values by lower-cased header name; headerNames keeps the names as given, in order.
     */
    final Map<String, String> headers = new HashMap<>();
    private final List<String> headerNames = new ArrayList<>();
    private final StringBuilder path = new StringBuilder();
    byte[] body;
    long bodyLength;

    public final void addPath(String segment) {
        // Segments are appended as given, with no separator, so the caller supplies any slashes.
        path.append(segment);
    }

    public final void addHeader(String name, String value) {
        String key = name.toLowerCase(Locale.US);
        // A name repeated in another case keeps its first spelling and position but takes the new
        // value. Content-Type then content-type leaves one name, Content-Type, holding the second
        // value.
        if (!headers.containsKey(key)) {
            headerNames.add(name);
        }
        headers.put(key, value);
    }

    public final void setBody(String text) {
        body = text.getBytes(StandardCharsets.UTF_8);
        // bodyLength counts UTF-8 bytes, not characters, so "é" gives 2.
        bodyLength = body.length;
    }

    public final String getUrl() {
        return "https://" + limits + path;
    }

    public final String getMethod() {
        return verb.method;
    }

    public final int getHeaderCount() {
        return headerNames.size();
    }

    public final String getHeaderName(int index) {
        return headerNames.get(index);
    }
}
