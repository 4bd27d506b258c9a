/*
 * Both values stay plain strings, so the type label must still be matched to an enum by whoever
 * reads it.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

/**
 * What kind of resource an entry is, as a BookResource.ResourceType label such as "FONT" or
 * "GLYPH_FRAGMENT", and the checksum of its content.
 */
public final class KaramelResourceMetadata {
    @SerializedName("type")
    public String type;

    @SerializedName("checksum")
    public String checksum;
}
