/*
 * Holds two marketplace strings that Gson fills from the matching JSON field names.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public class MarketplaceInfo {

    @SerializedName("countryOfOrigin")
    public String countryOfOrigin;
    @SerializedName("preferredMarketplace")
    public String preferredMarketplace;
}
