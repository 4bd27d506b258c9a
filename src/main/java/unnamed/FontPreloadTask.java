/*
 * Preload task that loads the book's font resources through the fetcher. It passes a
 * ResourcePreloader built with the same FONT type string and a done callback. When that callback
 * fires, the caller's FontCallback.onDone is posted through AppUtils.post rather than called
 * directly.
 */
package unnamed;

public final class FontPreloadTask implements PreloadQueue.PreloadTask {
    final BookContentFetcher fetcher;
    final FontPreloader.FontCallback callback;

    public FontPreloadTask(BookContentFetcher fetcher, FontPreloader.FontCallback callback) {
        this.fetcher = fetcher;
        this.callback = callback;
    }

    @Override
    public final void execute() {
        BookContentFetcher contentFetcher = this.fetcher;
        String resourceType = BookResource.ResourceType.FONT.toString();
        BookContentFetcher.DoneCallback doneCallback = new BookContentFetcher.DoneCallback() {
            @Override
            public final void onDone() {
                AppUtils.post(new Runnable() {
                    @Override
                    public final void run() {
                        callback.onDone();
                    }
                });
            }
        };
        contentFetcher.loadResource(resourceType, new ResourcePreloader(contentFetcher, resourceType, doneCallback));
    }
}
