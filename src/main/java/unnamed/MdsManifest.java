/*
 * Top-level target for a manifest: the field adapters turn the two metadata strings into objects,
 * and the resource list holds entries of ManifestResource subclasses.
 */
package unnamed;

import com.amazon.klite.contentmanager.mdsmanifest.deserializers.MDSManifestMetadataDeserializer;
import com.amazon.klite.contentmanager.mdsmanifest.deserializers.MDSManifestRendererMetadataDeserializer;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The delivery manifest the manifest service returns for a book in one layout. "metadata" and
 * "rendererMetadata" are JSON documents held in strings.
 */
public final class MdsManifest {
    /**
     * Parsed from a string value by the field's adapter, not read as a nested JSON object.
     */
    @SerializedName("metadata")
    @JsonAdapter(MDSManifestMetadataDeserializer.class)
    public RenderInfo metadata;

    @SerializedName("rendererMetadata")
    @JsonAdapter(MDSManifestRendererMetadataDeserializer.class)
    public BookMetadata rendererMetadata;

    /**
     * KARAMEL_PIECE, KARAMEL_RESOURCE and KARAMEL_VOUCHER entries, each read as its own class.
     */
    @SerializedName("resources")
    public List<ManifestResource> resources;
}
