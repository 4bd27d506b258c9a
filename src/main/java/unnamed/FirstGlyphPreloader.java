/*
 * Runs after the book map loads: it scans the manifest resources for the first entry of the
 * requested type whose name parses to a glyph range starting at position 1. That resource is then
 * fetched, and the optional ready callback fires once the file arrives. Download failures are only
 * logged.
 */
package unnamed;

import android.util.Log;

import java.io.File;
import java.util.Map;

public final class FirstGlyphPreloader implements BookMapLoader.LoadCallback {
    final BookContentFetcher fetcher;
    final BookResource.ResourceType type;
    final BookContentFetcher.ReadyCallback callback;
    public FirstGlyphPreloader(BookContentFetcher fetcher, BookResource.ResourceType type, BookContentFetcher.ReadyCallback callback) {
        this.fetcher = fetcher;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public final void onLoaded(BookContent content, int state) {
        if (fetcher.closed) {
            return;
        }

        Resource glyph = null;
        if (content.manifest != null && content.manifest.resources != null) {
            for (Map.Entry<String, Resource> entry : content.manifest.resources.entrySet()) {
                String name = entry.getKey();
                Resource resource = entry.getValue();
                // Only resources of the requested type are considered, and their names are parsed
                // into position ranges.
                if (resource.type == type) {
                    PositionRange range = CachedAssetLookup.parseGlyphsName(name);
                    // A name that does not parse gives null and is skipped; the first parsed range
                    // starting at 1 is taken, and iteration order follows the manifest map.
                    if (range != null && range.startPosition == 1) {
                        glyph = resource;
                        break;
                    }
                }
            }
        }

        fetcher.resourceStore.fetch(fetcher.version, glyph.url, new AssetDownloader.FileListener() {
            @Override
            public final void onFile(File file) {
                // The fetched file is not read here; the callback only signals that it is now
                // available.
                if (callback != null) {
                    callback.onReady();
                }
            }
        }, new AssetDownloader.ErrorCallback() {
            @Override
            public final void onFailure(Exception error) {
                Log.w("BookContentProvider", "Failed to preload first glyph file", error);
            }
        });
    }
}
