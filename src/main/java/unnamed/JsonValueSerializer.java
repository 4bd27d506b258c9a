/*
 * Gson calls the three-argument serialize; the default method drops the type and context and
 * forwards to the one-argument form, the only one an implementation writes.
 */
package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * A JSON serializer that needs only the value: the declared type and the context of the full
 * serializer are not used, so a field annotated with JsonAdapter can name an implementation.
 */
public interface JsonValueSerializer<T> extends JsonSerializer<T> {

    JsonElement serialize(T src);

    @Override
    default JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
        return serialize(src);
    }
}
