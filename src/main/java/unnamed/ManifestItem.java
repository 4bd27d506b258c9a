/*
 * Gson model of a downloadable manifest entry: its URL and byte size, with toString returning the
 * URL.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

/**
 * Represents a manifest item.
 */
public class ManifestItem {
    @SerializedName("url")
    public String url;

    @SerializedName("size")
    public long size;

    @Override
    public String toString() {
        return url;
    }
}
