/*
 * Accepts a loaded book map when it has a non-empty guid; once the sync is cancelled, it accepts
 * anything, null included.
 */
package unnamed;

public final class CancellableMapFilter implements BookMapLoader.MapFilter {

    final SyncCancellation cancellation;

    public CancellableMapFilter(final SyncCancellation cancellation) {
        this.cancellation = cancellation;
    }

    @Override
    public final boolean accept(final BookContent map) {
        return cancellation.cancelled || map != null && !StringUtils2.isEmpty(map.guid);
    }
}
