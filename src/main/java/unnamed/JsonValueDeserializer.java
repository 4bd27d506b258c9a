/*
 * Lets an implementation write only the two-argument deserialize: Gson calls the three-argument
 * form, and the default method drops the type and forwards to it.
 */
package unnamed;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * A JSON deserializer that reads the element with the help of the context only; the declared type
 * is known to the implementation itself.
 */
public interface JsonValueDeserializer<T> extends JsonDeserializer<T> {

    T deserialize(JsonElement json, JsonDeserializationContext context) throws JsonParseException;

    @Override
    default T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        return deserialize(json, context);
    }
}
