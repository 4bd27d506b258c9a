package unnamed;

import java.util.Map;

public final class GlyphPresentCheck implements BookMapLoader.MapFilter {
    final BookContentFetcher fetcher;
    final AssetKind.ResourceType type;
    public GlyphPresentCheck(BookContentFetcher fetcher, AssetKind.ResourceType type) {
        this.fetcher = fetcher;
        this.type = type;
    }

    @Override
    public final boolean matches(BookContent content) {
        Resource glyph = null;
        if (content.manifest != null && content.manifest.resources != null) {
            for (Map.Entry<String, Resource> entry : content.manifest.resources.entrySet()) {
                String name = entry.getKey();
                Resource resource = entry.getValue();
                if (resource.type == type) {
                    PositionRange range = CachedAssetLookup.parseGlyphsName(name);
                    if (range != null && range.start == 1) {
                        glyph = resource;
                        break;
                    }
                }
            }
        }

        return glyph != null;
    }
}
