package unnamed;

/**
 * A book chunk.
 */
public final class Piece extends ManifestItem {
    @JsonName(value = "pageRange")
    public int[] pageRange;

    /**
     * A two-element start/end array; ResourceResolver reads indexes 0 and 1.
     */
    @JsonName(value = "positionRange")
    public int[] positionRange;
}
