package unnamed;

/**
 * Represents a manifest item.
 */
public class ManifestItem {
    @JsonName(value = "url")
    public String url;

    @JsonName(value = "size")
    public long size;

    /**
     * Returns the url, so toString is null when the url is null.
     */
    @Override
    public String toString() {
        return url;
    }
}
