/*
 * Manifest item that also carries a resource type, converted between JSON and the enum by a custom
 * Gson adapter.
 */
package unnamed;

import com.amazon.klite.contentmanager.ResourceTypeSerializer;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.JsonAdapter;

/**
 * A book resource.
 */
public final class Resource extends ManifestItem {

    @SerializedName("type")
    @JsonAdapter(value = ResourceTypeSerializer.class)
    public BookResource.ResourceType type;
}
