/*
 * Decodes a JSON string field into a KaramelResourceMetadata using the inherited string-wrapped
 * conversion, turning JSON null into null.
 */
package com.amazon.klite.contentmanager.mdsmanifest.deserializers;

import unnamed.KaramelResourceMetadata;

public class MDSManifestResourceKaramelResourceMetadataDeserializer extends JSONStringDeserializer<KaramelResourceMetadata> {

    public MDSManifestResourceKaramelResourceMetadataDeserializer() {
        super(KaramelResourceMetadata.class);
    }
}
