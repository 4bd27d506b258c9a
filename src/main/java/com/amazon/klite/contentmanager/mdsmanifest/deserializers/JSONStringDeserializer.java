/*
 * Stores a JSON-encoded object as a string inside an outer JSON document. Serializing encodes the
 * value with AppUtils.toJson and wraps the text in a string primitive. Deserializing reverses
 * this, decoding that string into the class given to the constructor, so subclasses only need to
 * fix that class.
 */
package com.amazon.klite.contentmanager.mdsmanifest.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import unnamed.AppUtils;
import unnamed.JsonValueDeserializer;
import unnamed.JsonValueSerializer;

public class JSONStringDeserializer<T> implements JsonValueDeserializer<T>, JsonValueSerializer<T> {

    private Class<T> type;

    public JSONStringDeserializer(Class<T> type) {
        this.type = type;
    }

    @Override
    public final JsonElement serialize(T someObject) {
        String result = AppUtils.toJson(someObject);

        return new JsonPrimitive(result);
    }

    @Override
    public final T deserialize(JsonElement jsonElement, JsonDeserializationContext context) throws JsonSyntaxException {
        T result = null;

        // A JSON null gives a null result instead of an error; an array or object makes
        // getAsJsonPrimitive throw.
        JsonPrimitive primitive = (jsonElement instanceof JsonNull) ? null : jsonElement.getAsJsonPrimitive();

        if(primitive != null){
            // Numbers and booleans are rejected, because only a string can hold the nested JSON
            // text.
            if(! (primitive.isString())){
                throw new JsonSyntaxException("String expected");
            }

            String json = primitive.getAsString();

            result = AppUtils.fromJson(json, this.type);
        }

        return result;
    }
}
