/*
 * Adds resource metadata to a manifest entry; the JsonAdapter on the field makes Gson build it
 * with the named deserializer rather than by reflection, so its JSON form is decided there.
 */
package unnamed;

import com.amazon.klite.contentmanager.mdsmanifest.deserializers.MDSManifestResourceKaramelResourceMetadataDeserializer;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

/**
 * A KARAMEL_RESOURCE manifest entry: a resource of the book (metadata, table of contents, maps,
 * font, image, glyph or text fragment) shared by all its layouts.
 */
public final class KaramelResource extends ManifestResource {
    @SerializedName("metadata")
    @JsonAdapter(MDSManifestResourceKaramelResourceMetadataDeserializer.class)
    public KaramelResourceMetadata metadata;
}
