/*
 * Adds to the queue each resource from the list that is not downloaded, not visited and not
 * already queued, so this method adds no duplicate to the queue.
 */
package unnamed;

import java.util.List;
import java.util.Set;

public final class PathSearchHelper
{
    static void collectUnvisited(List<BookResource> contextResources, Set<BookResource> visitedAssets, List<BookResource> queuedAssets)
    {
        for (BookResource resource : contextResources)
        {
            if (!resource.isDownloaded()) {
                if ((!visitedAssets.contains(resource)) && (!queuedAssets.contains(resource))) {
                    queuedAssets.add(resource);
                }
            }
        }
    }
}
