package com.amazon.klite.contentmanager;

import unnamed.AssetKind;
import unnamed.JsonElement;
import unnamed.JsonPrimitive;
import unnamed.JsonValueSerializer;

/**
 * Writes a resource type as a JSON string, using an empty string for null so the field is never
 * dropped or written as JSON null.
 */
public class ResourceTypeSerializer implements JsonValueSerializer<AssetKind.ResourceType> {

    @Override
    public final JsonElement serialize(AssetKind.ResourceType someObject) {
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
