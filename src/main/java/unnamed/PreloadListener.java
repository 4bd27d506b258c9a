/*
 * Once the initial reading position is known, queues a task that asks the fetcher's bridge to load
 * the fragment at that position. After the fragment loader completes, it posts the caller's
 * onDone. PreloadQueue.enqueue decides whether the task runs at once or stays pending.
 */
package unnamed;

public final class PreloadListener implements InitialPositionHelper.PositionResultCallback {
    final BookContentFetcher fetcher;
    final ResourcePreloader.PreloadCallback callback;
    final PreloadQueue queue;

    public PreloadListener(PreloadQueue queue, BookContentFetcher fetcher, ResourcePreloader.PreloadCallback callback) {
        this.queue = queue;
        this.fetcher = fetcher;
        this.callback = callback;
    }

    @Override
    public final void onPositionReady(final int position, boolean resolved, String hash) {
        this.queue.enqueue(new PreloadQueue.PreloadTask() {
            @Override
            public final void execute() {
                BookContentFetcher contentFetcher = fetcher;
                BookContentFetcher.PreloadCallback fragmentCallback = new BookContentFetcher.PreloadCallback() {
                    @Override
                    public final void onComplete() {
                        AppUtils.post(new Runnable() {
                            @Override
                            public final void run() {
                                callback.onDone();
                            }
                        });
                    }
                };
                // The label embeds the position; for example, position 1024 gives
                // "APP_PRELOAD_FRAGMEMT:pos=1024".
                contentFetcher.bridge.loadStreamedWithError("APP_PRELOAD_FRAGMEMT:pos=" + position,
                        new FragmentPresentCheck(contentFetcher, position),
                        new FirstFragmentPreloader(contentFetcher, position, fragmentCallback),
                        new FirstFragmentPreloadError(contentFetcher));
            }
        });
    }
}
