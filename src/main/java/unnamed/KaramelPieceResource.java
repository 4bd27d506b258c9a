/*
 * Adds piece metadata to a manifest entry; the JsonAdapter on the field makes Gson build that
 * object with the named deserializer rather than by reflection.
 */
package unnamed;

import com.amazon.klite.contentmanager.mdsmanifest.deserializers.MDSManifestResourceKaramelPieceMetadataDeserializer;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

/**
 * A KARAMEL_PIECE manifest entry: the pages of a range of the book in the requested layout.
 */
public final class KaramelPieceResource extends ManifestResource {
    @SerializedName("metadata")
    @JsonAdapter(MDSManifestResourceKaramelPieceMetadataDeserializer.class)
    public KaramelPieceMetadata metadata;
}
