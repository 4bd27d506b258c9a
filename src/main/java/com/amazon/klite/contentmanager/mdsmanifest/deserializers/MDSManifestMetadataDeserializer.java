/*
 * Decodes a JSON string field into a RenderInfo using the inherited string-wrapped conversion.
 */
package com.amazon.klite.contentmanager.mdsmanifest.deserializers;

import unnamed.RenderInfo;

public class MDSManifestMetadataDeserializer extends JSONStringDeserializer<RenderInfo> {

    public MDSManifestMetadataDeserializer() {
        super(RenderInfo.class);
    }
}
