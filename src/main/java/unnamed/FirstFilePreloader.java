package unnamed;

/**
 * Queues a fetch of the first glyph or text file of a book.
 */
public final class FirstFilePreloader {
    public static void preloadFirstFile(PreloadQueue queue, final BookContentFetcher fetcher, final BookResources.ResourceType type, final FirstFileCallback callback) {
        queue.enqueue(new PreloadQueue.PreloadTask() {
            @Override
            public final void execute() {
                BookContentFetcher.ReadyCallback readyCallback = new BookContentFetcher.ReadyCallback() {
                    @Override
                    public final void onReady() {
                        AppUtils.post2(new Runnable() {
                            @Override
                            public final void run() {
                                callback.onLoaded();
                            }
                        });
                    }
                };
                // Checked when the task runs, not when it is queued, so a bad type throws from
                // inside the queue's execute.
                if (type != BookResources.ResourceType.GLYPH && type != BookResources.ResourceType.TEXT) {
                    throw new IllegalArgumentException("resType");
                }
                // The label tells glyph and text preloads apart.
                fetcher.requestExecutor.submit(type == BookResources.ResourceType.GLYPH ? "APP_PRELOAD_FIRST_GLYPH_FILE" : "APP_PRELOAD_FIRST_TEXT_FILE",
                        new BookContentFetcher$16(fetcher, type),
                        new BookContentFetcher$17(fetcher, type, readyCallback),
                        new BookContentFetcher$18(fetcher));
            }
        });
    }

    public interface FirstFileCallback {
        void onLoaded();
    }
}
