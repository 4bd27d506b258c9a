package unnamed;

import java.util.List;
import java.util.Set;

public final class PathSearchHelper
{
    /**
     * Adds resources that are not loaded, not visited and not already queued, so the queue holds
     * no duplicates.
     */
    static void collectUnvisited(List<AssetKind> contextResources, Set<AssetKind> visitedAssets, List<ManifestItem> queuedAssets)
    {
        for (AssetKind resource : contextResources)
        {
            if (!resource.isLoaded()) {
                if ((!visitedAssets.contains(resource)) && (!queuedAssets.contains(resource))) {
                    queuedAssets.add(resource);
                }
            }
        }
    }
}
