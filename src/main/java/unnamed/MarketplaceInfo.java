package unnamed;

/**
 * Both fields are null when their JSON keys are absent.
 */
public class MarketplaceInfo {

    @JsonField(name = "countryOfOrigin")
    public String countryOfOrigin;
    @JsonField(name = "preferredMarketplace")
    public String preferredMarketplace;
}
