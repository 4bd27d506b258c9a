/*
 * Target for one manifest entry; the class-level JsonAdapter sends every read through a custom
 * deserializer, which lets the resource list hold the subclass that suits each entry.
 */
package unnamed;

import com.amazon.klite.contentmanager.mdsmanifest.deserializers.MDSManifestResourceDeserializer;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

/**
 * One downloadable entry of a delivery manifest. The optimal url, when given, is a faster address
 * for the same content that is valid for optimalUrlExpiration seconds after the manifest arrived.
 */
@JsonAdapter(MDSManifestResourceDeserializer.class)
public class ManifestResource {
    @SerializedName("id")
    public String id;

    @SerializedName("type")
    public String type;

    @SerializedName("url")
    public String url;

    @SerializedName("optimalUrl")
    public String optimalUrl;

    /**
     * Boxed so a missing expiration reads as null, not 0; a value of 3600 keeps the optimal url
     * usable for an hour after the manifest arrived.
     */
    @SerializedName("optimalUrlExpiration")
    public Integer optimalUrlExpiration;

    /**
     * Primitive, so it holds 0 when never set.
     */
    @SerializedName("size")
    public long size;
}
