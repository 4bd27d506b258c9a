/*
 * Subclass of AssetKind that hands all fourteen constructor arguments unchanged to the superclass.
 * It adds two package-visible fields: a position range that starts null and a hidden flag that
 * starts false.
 */
package unnamed;

public final class BookResource extends AssetKind {

    /**
     * Nothing in this class assigns it, so any reader must handle a null range.
     */
    PositionRange range = null;
    boolean hidden = false;

    public BookResource(
            final long version,
            final long partCount,
            final String id,
            final String key,
            final String boundary,
            final Integer blockCount,
            final Long size,
            final long lastModified,
            final String basePath,
            final boolean immutable,
            final Long placeholderSize,
            final Long last,
            final Long length,
            final int count) {
        super(version, partCount, id, key, boundary, blockCount, size, lastModified, basePath,
            immutable, placeholderSize, last, length, count);
    }
}
