/*
 * Queued task for one book resource together with its file listener. conflictsWith reports a
 * conflict only with another ResourceChange whose resource is equal, whatever the type, priority
 * or callback of either task.
 */
package unnamed;

final class ResourceChange extends QueuedTask {
    BookResource resource;
    AssetDownloader.FileListener resourceSource;

    public ResourceChange(final int type, final int priority,
                   final BookResource resource, final AssetDownloader.FileListener resourceSource,
                   final AssetDownloader.ErrorCallback callback) {
        super(type, priority, callback);
        this.resource = resource;
        this.resourceSource = resourceSource;
    }

    @Override
    public final boolean conflictsWith(final QueuedTask other) {
        // a change for the same resource conflicts with this one.
        return (other instanceof ResourceChange) && ((ResourceChange) other).resource.equals(resource);
    }
}
