/*
 * Extends BookResource with two mutable fields for fragment resources and passes every constructor
 * argument straight to the superclass.
 */
package unnamed;

/**
 * A glyph or text fragment resource of a book (the second BookResource class, from
 * BookResource.2.java). It can carry a position range and a hidden flag, both of which start unset;
 * CachedAssetLookup parses the range from the resource name once and then sets the flag.
 */
public final class FragmentResource extends BookResource {

    /**
     * Package-private and non-final so code in this package can set it after construction; null
     * means no range has been parsed yet.
     */
    PositionRange range = null;
    /**
     * Defaults to false, so a fragment counts as visible until something sets the flag.
     */
    boolean hidden = false;

    public FragmentResource(long id, long layoutId, String path, String name, String checksum,
                            Integer pageIndex, Long lastModified, long size,
                            String typeIdentifier, boolean downloaded, Long createdAt, Long updatedAt, Long expiresAt,
                            int version) {
        super(id, layoutId, path, name, checksum, pageIndex, lastModified, size, typeIdentifier,
                downloaded, createdAt, updatedAt, expiresAt, version);
    }
}
