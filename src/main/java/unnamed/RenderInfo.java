/*
 * Gson target for manifest metadata: each field is filled from the JSON key named in its
 * SerializedName, and a key missing from the JSON leaves the field at its default.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

/**
 * Manifest-level metadata: which content version this is, its annotation record id, whether the
 * manifest lists every piece of the layout, and the most recent read position when it was asked
 * for.
 */
public final class RenderInfo {
    @SerializedName("contentGuid")
    public String contentGuid;

    @SerializedName("yjrVersion")
    public String yjrVersion;

    @SerializedName("acr")
    public String acr;

    /**
     * Stays false when the key is absent.
     */
    @SerializedName("manifestComplete")
    public boolean manifestComplete;

    /**
     * An Integer, so a missing read position stays null rather than becoming 0.
     */
    @SerializedName("mrpr")
    public Integer mrpr;
}
