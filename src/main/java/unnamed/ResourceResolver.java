/*
 * Selects the manifest resources that belong to a download request or to a set of pieces, and
 * returns them in position order. filterResources keeps resources of a valid type whose key parses
 * to an index inside the request's range, sorts them by index, and appends index-less ones only
 * for full-book requests. resourcesForPieces gathers resources of one type whose key range
 * overlaps any given piece and merges them through a sorted set. ResourceEntry pairs a resource
 * with the number used to order it.
 */
package unnamed;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Manages resources and finds them.
 */
public final class ResourceResolver {

    /**
     * Collects resources of the given type whose range overlaps the piece.
     */
    private List<ResourceEntry> collectResources(
        final BookContent map,
        final BookResource.ResourceType type,
        final Piece piece) {
        final List<ResourceEntry> collection = new ArrayList<>();
        // positionRange must hold at least two elements, start first and end second.
        final int start = piece.positionRange[0];
        final int end = piece.positionRange[1];

        if (!CollectionUtils.isEmpty(map.manifest.resources)) {
            for (final Map.Entry<String, Resource> entry : map.manifest.resources.entrySet()) {
                final String key = entry.getKey();
                final Resource resource = entry.getValue();
                if (resource.type == type) {
                    // Keys that do not parse to a range are skipped. Overlap is inclusive at both
                    // ends, so a range of 100 to 200 matches a piece of 150 to 300 because 200
                    // lies inside it.
                    final PositionRange range = CachedAssetLookup.parseGlyphsName(key);
                    if (range != null && range.overlaps(start, end)) {
                        // The start of the range becomes the sort key, so results are ordered by
                        // where each range begins.
                        collection.add(new ResourceEntry(resource, range.startPosition));
                    }
                }
            }
        }

        return collection;
    }

    /**
     * Filters resources in a request and returns them back to the caller.
     */
    final List<Resource> filterResources(
        final BookContent map,
        final DownloadRequest2 request) {
        final List<Resource> results = new ArrayList<>();
        final List<ResourceEntry> ordered = new ArrayList<>();
        final List<Resource> unordered = new ArrayList<>();

        if (!CollectionUtils.isEmpty(map.manifest.resources)) {
            for (final Map.Entry<String, Resource> entry : map.manifest.resources.entrySet()) {
                if (CachedAssetLookup.hasValidType(entry.getValue())) {
                    // A key with no parseable index goes to the unordered list, which is kept only
                    // for full-book requests.
                    final Integer index = CachedAssetLookup.parseImageId(entry.getKey());
                    if (index == null) {
                        unordered.add(entry.getValue());
                    } else {

                        // The single index is tested as a zero-width range; for example, index 42
                        // is checked as 42 to 42 against the request.
                        final Pair<Integer, Integer> bracket = Pair.create(index, index);
                        if (request.overlapsRange(bracket.first, bracket.second)) {
                            ordered.add(new ResourceEntry(entry.getValue(), index));
                        }
                    }
                }
            }
        }

        // sort
        Collections.sort(ordered);

        for (final ResourceEntry entry : ordered) {
            results.add(entry.resource);
        }

        // Partial requests drop every index-less resource.
        if (request.isFullBook()) {
            // Resources without an index are appended unsorted.
            results.addAll(unordered);
        }

        return results;
    }

    /**
     * Gets resources associated with a few pieces.
     */
    final List<Resource> resourcesForPieces(final BookContent map,
                                            final List<Piece> pieces,
                                            final BookResource.ResourceType type) {
        // The TreeSet sorts by order and treats equal orders as duplicates. A resource reached
        // through two overlapping pieces therefore appears once, and of two resources sharing a
        // start position only the first one added stays.
        final SortedSet<ResourceEntry> resources = new TreeSet<>();
        for (final Piece piece : pieces) {
            resources.addAll(collectResources(map, type, piece));
        }

        final List<Resource> results = new ArrayList<>();
        for (final ResourceEntry entry : resources) {
            results.add(entry.resource);
        }
        return results;
    }

    /**
     * An entry for the resource, along with its order.
     */
    final class ResourceEntry implements Comparable {

        private Resource resource;
        private int order;

        /**
         * @param resource the resource.
         * @param order    position used for ordering.
         */
        ResourceEntry(final Resource resource, final int order) {
            this.resource = resource;
            this.order = order;
        }

        /**
         * Compares two entries by their order.
         */
        @Override
        public final int compareTo(final Object o) {
            // Ascending by the stored number; Integer.compare gives the sign without the overflow
            // a subtraction could hit.
            final ResourceEntry other = (ResourceEntry) o;
            return Integer.compare(order, other.order);
        }
    }
}
