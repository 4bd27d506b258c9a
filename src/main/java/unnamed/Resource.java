package unnamed;

import com.amazon.klite.contentmanager.ResourceTypeSerializer;

/**
 * A book resource.
 */
public final class Resource extends ManifestItem {

    /**
     * Converted by ResourceTypeSerializer.
     */
    @JsonName(value = "type")
    @JsonConverter(value = ResourceTypeSerializer.class)
    public AssetKind.ResourceType type;
}
