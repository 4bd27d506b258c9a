/*
 * Queues a task that asks the fetcher's bridge to load the first glyph or text file of a book.
 * Once the loader reports ready, it posts the caller's onLoaded. PreloadQueue.enqueue either runs
 * the task at once or keeps it pending. The type check sits inside the task, so a type other than
 * GLYPH or TEXT throws only when the task executes.
 */
package unnamed;

public final class FirstFilePreloader {
    public static void preloadFirstFile(PreloadQueue queue, final BookContentFetcher fetcher, final BookResource.ResourceType type, final FirstFileCallback callback) {
        queue.enqueue(new PreloadQueue.PreloadTask() {
            @Override
            public final void execute() {
                BookContentFetcher.ReadyCallback readyCallback = new BookContentFetcher.ReadyCallback() {
                    @Override
                    public final void onReady() {
                        AppUtils.post(new Runnable() {
                            @Override
                            public final void run() {
                                callback.onLoaded();
                            }
                        });
                    }
                };
                if (type != BookResource.ResourceType.GLYPH && type != BookResource.ResourceType.TEXT) {
                    throw new IllegalArgumentException("resType");
                }
                // The load label is chosen by type, and the same fetcher and type go to the
                // presence check, the loader and the error handler.
                fetcher.bridge.loadStreamedWithError(type == BookResource.ResourceType.GLYPH ? "APP_PRELOAD_FIRST_GLYPH_FILE" : "APP_PRELOAD_FIRST_TEXT_FILE",
                        new GlyphPresentCheck(fetcher, type),
                        new FirstGlyphPreloader(fetcher, type, readyCallback),
                        new FirstGlyphPreloadError(fetcher));
            }
        });
    }

    public interface FirstFileCallback {
        void onLoaded();
    }
}
