package unnamed;

/**
 * Represents a position range.
 */
public final class PositionRange {
    /**
     * The starting position of the range.
     */
    public int startPosition;

    /**
     * The ending position of the range.
     */
    private int endPosition;

    /**
     * The index of the range.
     */
    public int index;

    /**
     * Constructor.
     *
     * @param index         the index of the range.
     * @param startPosition the starting position of the range.
     * @param endPosition   the ending position of the range.
     */
    public PositionRange(
        final int index,
        final int startPosition,
        final int endPosition) {
        this.index = index;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }

    /**
     * Checks whether this range overlaps the given range.
     *
     * @param start the lower end of the range.
     * @param end   the upper end of the range.
     * @return true if the ranges overlap.
     */
    public final boolean overlaps(final int start, final int end) {
        // Both ends of each range are inclusive. For example, 5–10 overlaps 10–20 but does not
        // overlap 11–20.
        return ((startPosition >= start && startPosition <= end)
            || (endPosition >= start && endPosition <= end)
            || (start >= startPosition && start <= endPosition));
    }
}
