/*
 * Picks the concrete manifest resource class from an element's "type" field, then hands the whole
 * element back to the Gson context to decode as that class. Only the values KARAMEL_PIECE,
 * KARAMEL_RESOURCE and KARAMEL_VOUCHER are accepted. Anything else fails with a
 * JsonSyntaxException that names the value.
 */
package com.amazon.klite.contentmanager.mdsmanifest.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;

import unnamed.JsonValueDeserializer;
import unnamed.KaramelPieceResource;
import unnamed.KaramelResource;
import unnamed.ManifestResource;
import unnamed.PlainResource;
import unnamed.StringUtils2;

public class MDSManifestResourceDeserializer implements JsonValueDeserializer {

    @Override
    public final Object deserialize(JsonElement jsonElement, JsonDeserializationContext context) throws JsonSyntaxException {
        ManifestResource result = null;

        String json = jsonElement.getAsJsonObject().get("type").getAsString();

        Class targetClass = null;

        // For example, "KARAMEL_VOUCHER" maps to PlainResource, not to a voucher-specific class.
        if(StringUtils2.isEqual(json, "KARAMEL_PIECE")) {
            targetClass = KaramelPieceResource.class;
        }
        else if(StringUtils2.isEqual(json, "KARAMEL_RESOURCE")) {
            targetClass = KaramelResource.class;
        }
        else if(StringUtils2.isEqual(json, "KARAMEL_VOUCHER")) {
            targetClass = PlainResource.class;
        }
        else {
            throw new JsonSyntaxException("Unsupported MDS resource type: " + json);
        }

        // The whole element, type field included, goes to the context, which decodes it with the
        // adapter registered for the chosen class.
        result = (ManifestResource) context.deserialize(jsonElement, targetClass);

        return result;
    }
}
