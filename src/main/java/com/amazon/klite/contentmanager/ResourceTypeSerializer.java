/*
 * Turns a book resource type into a JSON string holding its toString() text. A null value is
 * written as an empty string, so the output is never JSON null.
 */
package com.amazon.klite.contentmanager;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import unnamed.BookResource;
import unnamed.JsonValueSerializer;

public class ResourceTypeSerializer implements JsonValueSerializer<BookResource.ResourceType> {

    @Override
    public final JsonElement serialize(BookResource.ResourceType someObject) {
        String result = null;

        if(someObject == null) {
            result = "";
        }
        else {
            result = someObject.toString();
        }

        return new JsonPrimitive(result);
    }
}
