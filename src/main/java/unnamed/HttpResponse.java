/*
 * Holds one HTTP reply (status, raw body bytes and elapsed time) and decodes the body as JSON.
 * Both parseAs overloads read the bytes as UTF-8 and hand the text to AppUtils.fromJson. They turn
 * a JsonParseException into an IOException naming the target and the URL, so callers handle bad
 * JSON the same way as a network error.
 */
package unnamed;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import com.google.gson.JsonParseException;

public final class HttpResponse {

    private String url;
    public int statusCode;
    public byte[] body;
    public long elapsedMillis;

    public HttpResponse(String url, int statusCode, byte[] body, long startTimeMs) {
        this.url = url;
        this.statusCode = statusCode;
        this.body = body;
        // Measured at construction, so the time covers everything up to building this object; a
        // start of 1000 and a clock of 1250 give 250.
        elapsedMillis = System.currentTimeMillis() - startTimeMs;
    }

    public final <T> T parseAs(Class<T> tClass) throws IOException {
        try {
            String bodyString = new String(body, StandardCharsets.UTF_8);
            return AppUtils.fromJson(bodyString, tClass);
        } catch (JsonParseException e) {

            String errorMessage =
                    String.format(
                            Locale.US,
                            "Error instantiating '%s' from '%s' network response",
                            tClass.getSimpleName(),
                            url);
            throw new IOException(errorMessage, e);
        }
    }

    /**
     * Takes a reflective Type so that generic targets, such as a parameterised list, can be
     * decoded.
     */
    public final <T> T parseAs(Type type) throws IOException {
        try {
            String bodyString = new String(body, StandardCharsets.UTF_8);
            return AppUtils.fromJson(bodyString, type);
        } catch (JsonParseException e) {

            String errorMessage =
                    String.format(
                            Locale.US,
                            "Error instantiating '%s' from '%s' network response",
                            type.getClass().getSimpleName(),
                            url);
            throw new IOException(errorMessage, e);
        }
    }

}
