/*
 * Orders PageRange objects by their distance from a fixed physical index; ranges that contain the
 * index count as distance 0.
 */
package unnamed;

import java.util.Comparator;

final class RangeDistanceComparator implements Comparator {
    final int physicalIndex;

    RangeDistanceComparator(int physicalIndex)
    {
        this.physicalIndex = physicalIndex;
    }

    @Override
    public final int compare(Object o, Object o1)
    {
        PageRange mp1 = (PageRange)o;
        PageRange mp2 = (PageRange)o1;
        return distanceTo(this.physicalIndex, mp1) - distanceTo(this.physicalIndex, mp2);
    }

    private static int distanceTo(int physicalIndex, PageRange manifestPiece) {
        // For index 10, range 12–20 gives 2, range 3–8 gives 2 and range 5–15 gives 0; both ends
        // count as inside.
        if (physicalIndex < manifestPiece.positionStart) {
            return manifestPiece.positionStart - physicalIndex;
        }
        if (manifestPiece.positionEnd < physicalIndex) {
            return physicalIndex - manifestPiece.positionEnd;
        }
        return 0;
    }
}
