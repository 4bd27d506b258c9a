/*
 * Describes one layout result of a book: a layout id, an instance id, a completed flag, a storage
 * policy and a LayoutParams key. The key is built from the window size, density, font scale,
 * spacing and paddings.
 */
package unnamed;

public final class ContentResult {
    long layoutId;
    long instanceId;
    /**
     * This key is what BookPieceUri.format writes into the bookpiece text.
     */
    LayoutParams key;
    boolean completed;
    private StorageMode policy;

    public ContentResult(
            long layoutId, long instanceId, boolean completed, StorageMode policy,
            int windowWidth, int windowHeight, int densityDPI, float fontScale, float horizontalPaddingRight, float verticalPaddingBottom, float verticalPaddingTop, float horizontalPaddingLeft, float spacing) {
        // The constructor argument order differs from LayoutParams's order (spacing comes before the
        // paddings there), so arguments are reordered on purpose.
        this(layoutId, instanceId, completed, policy, new LayoutParams(windowWidth, windowHeight,
                densityDPI, fontScale, spacing, horizontalPaddingRight,
                verticalPaddingBottom, verticalPaddingTop, horizontalPaddingLeft
        ));
    }

    private ContentResult(long layoutId, long instanceId, boolean completed, StorageMode policy,
                           LayoutParams key) {
        this.layoutId = layoutId;
        this.instanceId = instanceId;
        this.completed = completed;
        this.policy = policy;
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContentResult that = (ContentResult) o;

        // Equality and hashCode use layoutId alone. Two results with the same layoutId but
        // different keys, flags or policies are equal and collide in sets and maps.
        return layoutId == that.layoutId;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(layoutId).hashCode();
    }
}
