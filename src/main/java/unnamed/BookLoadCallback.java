/*
 * Runs once the fragment signals it is ready to load a book. It resets fragment state, records the
 * download status, and starts a preload queue for the initial position, the first glyph and text
 * files, and fonts, each of which advances the loading view's progress when done. A second
 * position lookup then stores the target page and cache flags on the fragment. It also queues a
 * metadata fetch whose title, authors and cover feed the book info display. The asynchronous
 * callbacks recheck that the fragment is still attached before they touch it.
 */
package unnamed;

import android.util.Log;
import unnamed.FullBookDownloadManager.DownloadStatus;

final class BookLoadCallback implements BookFragment.ReadyCallback {
    final BookFragment fragment;
    /**
     * Library record of the book; may be null, in which case the download status becomes NONE.
     */
    final BookState libraryBook;
    /**
     * When set, a permanently stored sample has its download stopped even if it is not merely
     * queued.
     */
    final boolean forceReload;
    /**
     * Copied into fromCache; combined with equal fromPage and toPage it also sets
     * fromCacheSameSize.
     */
    final boolean restoring;
    final int fromPage;
    final int toPage;

    BookLoadCallback(BookFragment fragment, BookState libraryBook, boolean forceReload, boolean restoring, int fromPage, int toPage) {
        this.fragment = fragment;
        this.libraryBook = libraryBook;
        this.forceReload = forceReload;
        this.restoring = restoring;
        this.fromPage = fromPage;
        this.toPage = toPage;
    }

    @Override
    public final void onReady() {
        // Bail out if the fragment was detached or lost its target before this callback fired.
        if (!fragment.isAdded() || fragment.bookTarget == null) {
            return;
        }

        // Reset and load preparation come first so the status and UI updates below start from a
        // fresh state.
        fragment.resetState();
        fragment.prepareLoad();

        fragment.downloadStatus = libraryBook == null ? DownloadStatus.NONE : libraryBook.mediaState;
        fragment.updateMenuState();
        fragment.updateReadingUi();

        // For a sample stored permanently, the download is stopped when a reload is forced or the
        // download is only queued; otherwise it is left alone.
        if (libraryBook != null && libraryBook.sample && libraryBook.downloadState == StorageMode.PERMANENT) {
            if (forceReload || fragment.downloadStatus == DownloadStatus.QUEUED_TO_DOWNLOAD) {
                fragment.downloadManager.markPermanent(libraryBook.bookId, DownloadManager.DownloadMode.STOP);
            }
        }

        // One queue shared by the preload tasks below and by the metadata task queued once the
        // position arrives.
        final PreloadQueue queue = new PreloadQueue(fragment.getActivity());

        // Without a map loader or content fetcher nothing can be preloaded, so loading stops here
        // after the UI update.
        if (fragment.mapLoader == null || fragment.contentFetcher == null) {
            return;
        }

        // Each of these four preloads increments the loading view's progress when done; the
        // position callback below adds a fifth increment.
        InitialPositionHelper.resolveInitialPosition(fragment.getActivity(), fragment.mapLoader,
                fragment.libraryDatabase, fragment.bookTarget,
                new PreloadListener(queue, fragment.contentFetcher, new ResourcePreloader.PreloadCallback() {
                    @Override
                    public final void onDone() {
                        fragment.loadingView.incrementProgress();
                    }
                }));

        FirstFilePreloader.preloadFirstFile(queue, fragment.contentFetcher, BookResource.ResourceType.GLYPH, new FirstFilePreloader.FirstFileCallback() {
            @Override
            public final void onLoaded() {
                fragment.loadingView.incrementProgress();
            }
        });

        FirstFilePreloader.preloadFirstFile(queue, fragment.contentFetcher, BookResource.ResourceType.TEXT, new FirstFilePreloader.FirstFileCallback() {
            @Override
            public final void onLoaded() {
                fragment.loadingView.incrementProgress();
            }
        });

        queue.enqueue(new FontPreloadTask(fragment.contentFetcher, new FontPreloader.FontCallback() {
            @Override
            public final void onDone() {
                fragment.loadingView.incrementProgress();
            }
        }));

        // Second lookup of the same position, this time to apply it to the fragment rather than to
        // preload from it.
        InitialPositionHelper.resolveInitialPosition(fragment.getActivity(), fragment.mapLoader, fragment.libraryDatabase, fragment.bookTarget, new InitialPositionHelper.PositionResultCallback() {
            @Override
            public void onPositionReady(int targetPage, boolean hasLastPosition, String source) {
                if (!fragment.isAdded() || fragment.bookTarget == null) {
                    return;
                }

                fragment.targetPage = targetPage;
                // The position counts as authoritative only when no last position was found.
                fragment.positionAuthoritative = !hasLastPosition;

                // Only a position whose source is the local last-position store triggers
                // restoreLastPosition; a null source is skipped.
                if (source != null && source.equals("LOCAL_LAST_POSITION")) {
                    BookFragment.restoreLastPosition(fragment);
                }

                fragment.hasSavedPosition = hasLastPosition;
                fragment.pageSelectable = fragment.isItemSelectable(fragment.targetPage);
                fragment.fromCache = restoring;
                // Example: restoring with fromPage 12 and toPage 12 sets both cache flags; toPage
                // 13 leaves fromCacheSameSize false.
                fragment.fromCacheSameSize = restoring && fromPage == toPage;
                fragment.loadingView.incrementProgress();

                queue.enqueue(new PreloadQueue.PreloadTask() {
                    @Override
                    public final void execute() {
                        // Skipped if the book target was cleared meanwhile; otherwise fetches
                        // metadata, accepting only content marked available.
                        if (fragment.bookTarget == null) {
                            return;
                        }

                        /* Get book metadata */
                        fragment.mapLoader.loadStreamedWithError("APP_METADATA", new BookMapLoader.MapFilter() {
                            @Override
                            public boolean accept(BookContent content) {
                                return content.available;
                            }
                        }, new BookMapLoader.LoadCallback() {
                            @Override
                            public void onLoaded(BookContent content, int pages) {
                                if (!fragment.isAdded()) {
                                    return;
                                }

                                // Cover, title and authors are stored before updateBookInfo so it
                                // reads the new values.
                                fragment.coverUrl = content.coverUrl;
                                fragment.bookTitle = content.title;
                                fragment.bookAuthors = content.author;
                                fragment.updateBookInfo();

                                BookFragment.refreshBookInfo(fragment);
                            }
                        }, new BookMapLoader.ErrorCallback() {
                            @Override
                            public void onError(Exception e) {
                                if (!fragment.isAdded()) {
                                    return;
                                }

                                // The refresh still runs after the failure, so the UI falls back
                                // to whatever book info the fragment already holds.
                                Log.e("BookFragment", "Failed to retrieve book metadata.", e);
                                // Continue anyway
                                BookFragment.refreshBookInfo(fragment);
                            }
                        });
                    }
                });
            }
        });
    }
}
