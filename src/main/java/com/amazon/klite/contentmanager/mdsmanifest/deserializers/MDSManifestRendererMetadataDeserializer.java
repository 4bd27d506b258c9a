/*
 * Decodes a JSON string field into a BookMetadata using the inherited string-wrapped conversion.
 */
package com.amazon.klite.contentmanager.mdsmanifest.deserializers;

import unnamed.BookMetadata;

public class MDSManifestRendererMetadataDeserializer extends JSONStringDeserializer<BookMetadata> {

    public MDSManifestRendererMetadataDeserializer() {
        super(BookMetadata.class);
    }
}
