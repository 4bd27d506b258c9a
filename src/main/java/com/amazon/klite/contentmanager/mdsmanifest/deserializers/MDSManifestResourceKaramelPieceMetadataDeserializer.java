/*
 * Decodes a JSON string field into a KaramelPieceMetadata using the inherited string-wrapped
 * conversion, turning JSON null into null.
 */
package com.amazon.klite.contentmanager.mdsmanifest.deserializers;

import unnamed.KaramelPieceMetadata;

public class MDSManifestResourceKaramelPieceMetadataDeserializer extends JSONStringDeserializer<KaramelPieceMetadata> {

    public MDSManifestResourceKaramelPieceMetadataDeserializer() {
        super(KaramelPieceMetadata.class);
    }
}
