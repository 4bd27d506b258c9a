/*
 * Book-map filter that accepts content holding a resource of the given type whose name parses to a
 * glyph range starting at position 1. The search is the same one FirstGlyphPreloader runs, so
 * content accepted here contains the resource that preloader looks for.
 */
package unnamed;

import java.util.Map;

public final class GlyphPresentCheck implements BookMapLoader.MapFilter {
    final BookContentFetcher fetcher;
    final BookResource.ResourceType type;
    public GlyphPresentCheck(BookContentFetcher fetcher, BookResource.ResourceType type) {
        this.fetcher = fetcher;
        this.type = type;
    }

    @Override
    public final boolean accept(BookContent content) {
        Resource glyph = null;
        if (content.manifest != null && content.manifest.resources != null) {
            for (Map.Entry<String, Resource> entry : content.manifest.resources.entrySet()) {
                String name = entry.getKey();
                Resource resource = entry.getValue();
                if (resource.type == type) {
                    PositionRange range = CachedAssetLookup.parseGlyphsName(name);
                    if (range != null && range.startPosition == 1) {
                        glyph = resource;
                        break;
                    }
                }
            }
        }

        // A missing manifest or resource map, or no qualifying name, yields false.
        return glyph != null;
    }
}
