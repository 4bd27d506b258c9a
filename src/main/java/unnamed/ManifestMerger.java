/*
 * Decides whether an incoming manifest agrees with the stored pieces and resources. Incoming
 * pieces are matched by viewport, plain resources by id with equal size and checksum, and vouchers
 * by stored path against incoming id. Each stored item that matches is recorded in a set, and
 * afterwards any stored item never matched counts as a difference. The result is true only when
 * nothing conflicted and every stored item was covered; incoming items with no stored counterpart
 * and no clash are allowed.
 */
package unnamed;

import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks compatibility between 2 manifests
 */
public final class ManifestMerger {

    private static final String TAG = "ManifestMerger";

    /**
     * Checks for compatibility between 2 manifests
     *
     * @param incoming  the incoming manifest.
     * @param pieces    existing pieces.
     * @param resources existing resources.
     * @return true if compatible.
     */
    static boolean isCompatible(final MdsManifest incoming,
                                        final List<PageRange> pieces,
                                        final List<BookResource> resources) {
        // Checking goes on past the first difference so that every incompatibility gets logged;
        // the flag only ever changes from false to true.
        boolean anyDiffs = false;

        // Stored items matched by several incoming entries are counted once, since set membership
        // goes by equals and hashCode.
        final Set<PageRange> matchedPieces = new HashSet<>();
        final Set<BookResource> matchedResources = new HashSet<>();

        if (!CollectionUtils.isEmpty(incoming.resources)) {
            for (final ManifestResource incomingResource : incoming.resources) {
                if (StringUtils2.isEqual(incomingResource.type, "KARAMEL_PIECE")) {
                    final KaramelPieceResource piece = (KaramelPieceResource) incomingResource;
                    // An exact viewport match marks the stored piece as covered. Otherwise
                    // containsViewport decides whether the new piece clashes with a stored one,
                    // and a piece that does not clash is simply new.
                    final PageRange existing = CachedAssetLookup.findForViewport(pieces, piece);
                    if (existing != null) {
                        matchedPieces.add(existing);
                    } else if (CachedAssetLookup.containsViewport(pieces, piece)) {
                        final String message = "Manifests incompatible because of a new piece "
                                + "is overlapping with an existing piece: "
                                + "[" + piece.metadata.positionStart + " - "
                                + piece.metadata.positionEnd + "], "
                                + "[" + piece.metadata.pageStart + " - "
                                + piece.metadata.pageEnd + "]";
                        Log.i(TAG, message);

                        anyDiffs = true;
                    }
                } else if (StringUtils2.isEqual(incomingResource.type,
                        "KARAMEL_RESOURCE")) {
                    final KaramelResource resource = (KaramelResource) incomingResource;
                    // A stored resource with the same id must agree on size and checksum. A null
                    // stored checksum counts as a mismatch, and an id that is not stored at all is
                    // accepted as new.
                    final BookResource existing = CachedAssetLookup.findByKey(resources, incomingResource.id);
                    if (existing != null) {
                        if (existing.getSize() == incomingResource.size
                                && existing.checksum != null
                                && StringUtils2.isEqual(existing.checksum.toString(),
                                resource.metadata.checksum)) {
                            matchedResources.add(existing);
                        } else {
                            final String message = "Manifests incompatible because of a mismatch in a book "
                                    + "resource: "
                                    + existing.id + ": "
                                    + "(" + existing.getSize() + ", " + existing.checksum + ") vs. "
                                    + "(" + incomingResource.size + ", " + resource.metadata.checksum + ")";
                            Log.i(TAG, message);

                            anyDiffs = true;
                        }
                    }
                } else if (StringUtils2.isEqual(incomingResource.type, "KARAMEL_VOUCHER")) {
                    // When no voucher is stored, the incoming voucher is accepted without
                    // comparison.
                    final List<BookResource> existing =
                            CachedAssetLookup.filterByType(resources, BookResource.ResourceType.VOUCHER);
                    // there can either be 0 vouchers or 1 voucher.
                    if (!CollectionUtils.isEmpty(existing)) {
                        // Two or more stored vouchers are a difference whatever the incoming id;
                        // with exactly one, its path must equal the incoming id.
                        if (existing.size() != 1) {
                            Log.w(TAG, "Existing manifest seems corrupted. It has two vouchers.");

                            anyDiffs = true;
                        } else if (StringUtils2.isEqual(
                                existing.get(0).path, incomingResource.id)) {
                            matchedResources.add(existing.get(0));
                        } else {
                            final String message =
                                    "Manifests incompatible because of a mismatch in a book voucher";
                            Log.i(TAG, message);

                            anyDiffs = true;
                        }
                    }
                }
            }
        }

        // Second pass: every stored piece must have been matched. For example, stored pieces A and
        // B with only A matched make the result false.
        if (!CollectionUtils.isEmpty(pieces)) {
            for (final PageRange piece : pieces) {
                if (!matchedPieces.contains(piece)) {
                    final String message = "Manifests incompatible because the following piece is "
                            + "not in the incoming manifest: "
                            + "[" + piece.positionStart + " - " + piece.positionEnd + "], "
                            + "[" + piece.pageStart + " - " + piece.pageEnd + "]";
                    Log.i(TAG, message);

                    anyDiffs = true;
                }
            }
        }

        // The same coverage rule applies to stored resources, vouchers included, because matched
        // vouchers go into the same set.
        if (!CollectionUtils.isEmpty(resources)) {
            for (final BookResource resource : resources) {
                if (!matchedResources.contains(resource)) {
                    final String message = "Manifests incompatible because the following book "
                            + "resource is not in the incoming manifest: "
                            + resource.id;
                    Log.i(TAG, message);

                    anyDiffs = true;
                }
            }
        }

        // True means no difference was found; for example, empty incoming and empty stored lists
        // give true.
        return !anyDiffs;
    }
}
