/*
 * Orders BookResource objects by how far their physical index, looked up in the given map, lies
 * from a fixed physical index; an ascending sort puts the nearest first.
 */
package unnamed;

import java.util.Comparator;
import java.util.Map;

final class MappedDistanceComparator implements Comparator {
    final int physicalIndex;
    final Map mappedPiecePhysicalIndex;

    MappedDistanceComparator(int physicalIndex, Map mappedPiecePhysicalIndex)
    {
        this.physicalIndex = physicalIndex;
        this.mappedPiecePhysicalIndex = mappedPiecePhysicalIndex;
    }

    @Override
    public final int compare(Object o, Object o1)
    {
        BookResource res1 = (BookResource)o;
        BookResource res2 = (BookResource)o1;
        // With target 5 and resources at 2 and 7, the distances 3 and 2 give 1, so the second
        // resource sorts first.
        return distanceTo(this.physicalIndex, res1, this.mappedPiecePhysicalIndex) - distanceTo(this.physicalIndex, res2, this.mappedPiecePhysicalIndex);
    }

    private static int distanceTo(int physicalIndex, BookResource resource, Map physicalIndexByResource) {
        // Every compared resource needs an entry in the map, since its value is cast and unboxed
        // directly.
        int resourcePhysicalIndex = ((Integer)physicalIndexByResource.get(resource)).intValue();
        // The absolute difference; index 2 against target 5 gives 3, and equal indexes give 0.
        if (resourcePhysicalIndex < physicalIndex) {
            return physicalIndex - resourcePhysicalIndex;
        }
        if (resourcePhysicalIndex > physicalIndex) {
            return resourcePhysicalIndex - physicalIndex;
        }
        return 0;
    }
}
