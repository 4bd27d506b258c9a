/*
 * Keeps one BookMapLoader per book target and layout, so callers asking for the same pair share
 * queued requests and the loaded map. getOrCreate scans the list and creates a loader only when
 * none matches. remove drops every loader equal to the given one. Both methods are synchronized on
 * the registry instance.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BookMapLoaderRegistry {
    public static BookMapLoaderRegistry instance;
    public List<BookMapLoader> loaders = new ArrayList<>();

    public static BookMapLoaderRegistry getInstance() {
        if (instance == null) {
            synchronized (BookMapLoaderRegistry.class) {
                if (instance == null) {
                    instance = new BookMapLoaderRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * The match ignores cacheVersion and the downloader, so an existing loader keeps the values it
     * was created with.
     */
    public final synchronized BookMapLoader getOrCreate(AssetDownloader assetDownloader, BookTarget bookId, LayoutParams contentKey, Integer cacheVersion) {
        for (BookMapLoader loader : this.loaders) {
            if (loader.bookId.equals(bookId) && loader.contentKey.equals(contentKey)) {
                return loader;
            }
        }
        BookMapLoader loader2 = new BookMapLoader(assetDownloader, bookId, contentKey, cacheVersion);
        this.loaders.add(loader2);                                                              //Add to loaders ArrayList
        return loader2;
    }

    public final synchronized void remove(BookMapLoader loader) {
        Iterator it = this.loaders.iterator();
        while (it.hasNext()) {
            if (((BookMapLoader) it.next()).equals(loader)) {
                it.remove();
            }
        }
    }
}
