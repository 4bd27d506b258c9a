/*
 * Runs the reading screen for one book: onCreate gathers the shared stores and the text setting,
 * onCreateView wires the chrome and the web view, and onViewCreated registers the receivers and
 * starts loadBook. loadBook sets up this load's map loader, content fetcher and renderer bridge,
 * loadContent (reached through refreshBookInfo) asks for the book's assets, and applyLoadedContent
 * loads the renderer page, whose clientLoaded call makes openBookInPage open the book at
 * currentPage. The static helpers take the fragment as their first argument and are what the
 * listener, receiver and callback classes call into. They therefore share fields such as
 * currentPage, contentShown, pageOffset and pageCount with the instance methods. The position is
 * written on every page change and when the view goes, and onDestroyView undoes every registration
 * made in onViewCreated.
 */
package unnamed;

import android.app.Fragment;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;
import com.amazon.klite.annotations.AnnotationsUploadService;
import com.amazon.klite.annotations.SnippetRetrievalService;
import com.amazon.klite.contentmanager.WhisperSyncUploadService;
import com.amazon.klite.library.BookLicenseJobIntentService;
import com.amazon.klite.reader.BookWebView;
import com.amazon.klite.reader.dictionary.DictionaryView;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The reader: shows one book (arguments: "BookID", a BookTarget) in the renderer page, with its
 * chrome (back, table of contents, go-to, text size, seek bar and page label), its loading view
 * and its dialogs. Its listeners, receivers and callbacks are the classes named after them.
 */
public final class BookFragment extends Fragment {
    /** Told once the fragment is ready to load its book. */
    public interface ReadyCallback {
        void onReady();
    }

    /** Result of a text size check: the pages the book has in that size, and the position. */
    public interface SizeCallback {
        /**
         * checkTextSize calls this exactly once per check: with 0 pages when there is no target or
         * map loader or the map fails to load, and always with currentPage as the location.
         */
        void onResult(int pages, int location);
    }

    /** Name of the function the renderer page answers through (RendererBridge), as for TextLayoutPreview. */
    static final String CALLBACK_NAME = "kindleLiteBookProviderResponse";

    /**
     * Read from the arguments in onCreate and set to null by prepareExit; after that, loadBook
     * closes the reader and the bookmark button does nothing.
     */
    BookTarget bookTarget;
    /** The text setting the running load was started with. */
    TextSetting bookId;
    /**
     * The chosen text size, reloaded from TextSizeRegistry in onCreate, applyDefaultTextSize and
     * invalidateLayout, and turned into layout params for each load.
     */
    TextSetting textSetting;
    MainActivity hostActivity;
    /**
     * The application context: every store, service, system service and local broadcast
     * registration goes through it rather than through the activity.
     */
    Context settingContext;
    View contentView;
    BookWebView webView;
    BookLoadingView loadingView;
    MessageDialog gotoDialog;
    View toolbar;
    View bottomBar;
    TextView seekOverlay;
    TextView pageLabel;
    SeekBar seekBar;
    Spinner textSizeView;
    ListView tocView;
    ListView bookmarkView;
    DictionaryController dictionaryController;
    /**
     * Set by showToc and dropped by onTocError and clearState; refreshContent hands it to
     * BookmarkAdapter even when it is still null.
     */
    TableOfContents toc;
    /**
     * Set by showLocationMap and dropped by onLocationMapError and clearState.
     */
    PageArray locationMap;
    AnnotationsManager bookmarkStore;
    BookMapLoader mapLoader;
    BookContentFetcher contentFetcher;
    LibraryDatabase libraryDatabase;
    FullBookDownloadManager downloadManager;
    /**
     * Copied from the library record's media state by refreshContent. FULLY_DOWNLOADED makes every
     * page available while offline and selects the fully cached metric in logBookOpenTime.
     */
    FullBookDownloadManager.DownloadStatus downloadStatus;

    /** The book's content revision (from its book map), sent with its last read position. */
    String acr;
    String coverUrl;
    String bookTitle;
    String bookAuthors;

    /**
     * The shown page, in the book's own numbering starting at pageOffset rather than zero; it is
     * what gets saved as the last position and what openBookInPage opens at.
     */
    int currentPage;
    /**
     * Where the next load opens: restoreLastPosition fills it from the library record,
     * applyLoadedContent copies it into currentPage, and resetState clears it.
     */
    Integer targetPage;
    /**
     * Set by navigatePendingPage and cleared again by seekToPage as soon as the seek is accepted,
     * so it survives only when the page was out of range; resetState also clears it.
     */
    Integer pendingTarget;
    /**
     * From the book map's srl and erl in applyBookMap: srl 5 and erl 104 give pageOffset 5 and
     * pageCount 100. pageCount stays 0 until a map carrying both values arrives, and while it is 0
     * the page range checks are skipped.
     */
    int pageOffset;
    int pageCount;
    /**
     * Set from NetworkUtils in onViewCreated, then kept current by onConnectivityChanged.
     */
    boolean offline;
    boolean tocOpen;
    boolean searchOpen;
    /**
     * While true, updateReadingUi leaves the seek bar and the page label alone so they do not
     * fight the user's drag.
     */
    boolean seeking;
    /**
     * Set when onContentUnavailable shows its dialog, so that only one such dialog shows at a
     * time; while set, a reconnect does not retry the load on its own.
     */
    boolean dialogShowing;
    /**
     * Set by scheduleRetry; resumeReload and resetState clear it.
     */
    boolean reloadPending;
    boolean reloadAfterTextSize;
    boolean isClosing;
    boolean positionAuthoritative;
    boolean hasSavedPosition;
    boolean pageSelectable;
    /**
     * When the book is not fully downloaded, logBookOpenTime uses this to choose between the
     * cached reopen and uncached open metrics.
     */
    boolean fromCache;
    boolean fromCacheSameSize;
    /**
     * True once applyLoadedContent has run. It stops loadContent from running twice, keeps
     * savePosition and onPageChanged from acting before the book shows, and makes reloadBook
     * relayout instead of load.
     */
    boolean contentShown;
    /**
     * Milliseconds from System.nanoTime, so only its difference with another such reading means
     * anything; loadBook sets it and logBookOpenTime clears it.
     */
    Long openStartTime;
    long lastGotoTime;
    long tocOpenTime;

    /**
     * All four are created in onViewCreated and released in onDestroyView; refreshReceiver is
     * registered for two actions, the download one and the snippets one.
     */
    private ConnectivityReceiver connectivityReceiver;
    private BookRefreshReceiver refreshReceiver;
    private BookIdBroadcastReceiver bookReceiver;
    private AccessibilityStateListener accessibilityListener;

    public static BookFragment newInstance(BookTarget target) {
        // The target travels as a parcelable argument, so the fragment framework keeps it with the
        // fragment and onCreate can read it back under the same key.
        BookFragment fragment = new BookFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("BookID", target);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast ties the fragment to MainActivity; any other host activity throws
        // ClassCastException here.
        hostActivity = (MainActivity) getActivity();
        settingContext = hostActivity.getApplicationContext();
        bookTarget = getArguments().getParcelable("BookID");
        libraryDatabase = LibraryDatabase.getInstance(settingContext);
        downloadManager = FullBookDownloadManager.getInstance(settingContext);
        bookmarkStore = AnnotationsManager.getInstance(settingContext);
        textSetting = TextSizeRegistry.getInstance(settingContext).loadSetting(settingContext, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_book, container, false);
        contentView = view.findViewById(R.id.book_content_view);
        webView = (BookWebView) view.findViewById(R.id.book_web_view);
        toolbar = view.findViewById(R.id.book_toolbar);
        bottomBar = view.findViewById(R.id.book_bottom_bar);
        seekOverlay = (TextView) view.findViewById(R.id.book_seek_overlay);
        pageLabel = (TextView) view.findViewById(R.id.book_page_label);
        seekBar = (SeekBar) view.findViewById(R.id.book_seek_bar);
        textSizeView = (Spinner) view.findViewById(R.id.book_text_size_spinner);
        tocView = (ListView) view.findViewById(R.id.book_toc_list);
        bookmarkView = (ListView) view.findViewById(R.id.book_bookmark_list);
        loadingView = new BookLoadingView(hostActivity, view.findViewById(R.id.book_loading_view));

        view.findViewById(R.id.book_back_button).setOnClickListener(new BackButtonClickListener(this));
        View tocButton = view.findViewById(R.id.book_toc_button);
        tocButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button both opens and closes the contents, going by tocOpen.
                if (tocOpen) {
                    closeToc();
                } else {
                    openToc();
                }
            }
        });
        ViewCompat.setAccessibilityDelegate(tocButton, new TocAccessibilityDelegate(this));
        view.findViewById(R.id.book_goto_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGotoDialog();
            }
        });
        view.findViewById(R.id.book_bookmark_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // bookTarget is null after prepareExit, so a late tap then does nothing.
                if (bookTarget != null) {
                    bookmarkStore.toggleBookmark(bookTarget, currentPage);
                    // The book's annotation journal is uploaded when the reader is left.
                    libraryDatabase.setNeedsUploadAnnotations(bookTarget.asin, bookTarget.sample, true);
                    // Rebuilds the bookmark list if it is showing, so the toggled bookmark appears
                    // or disappears at once.
                    refreshContent();
                }
            }
        });
        view.findViewById(R.id.book_bookmarks_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the list's visibility first, so refreshContent below rebuilds it only when
                // it has just become visible.
                bookmarkView.setVisibility(bookmarkView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                // The listed bookmarks without text get their snippets; the broadcast refreshes the list.
                SnippetRetrievalService.startRetrieval(settingContext, bookTarget);
                refreshContent();
            }
        });
        // The text size control: its first entry is its label, the second opens the text size screen.
        textSizeView.setAdapter(new ArrayAdapter<>(hostActivity, android.R.layout.simple_spinner_item,
                new String[]{getString(R.string.book_text_size), getString(R.string.text_size_settings_change_text_size)}));
        // Only position 1 acts. Position 0 is the label, and the spinner also reports it when it
        // is first laid out and when applyDefaultTextSize selects it again, so it must do nothing.
        textSizeView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                if (position == 1) {
                    showTextSizeSettings();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
        ViewCompat.setAccessibilityDelegate(seekBar, new SeekerBarAccessibilityDelegate(this));
        ViewCompat.setAccessibilityDelegate(contentView, new SpaceAccessibilityDelegate(this));
        contentView.setOnClickListener(new ToolbarClickListener(this));
        tocView.setOnItemClickListener(new TocItemClickListener(this));

        // The renderer page is driven by script: executeJavascript calls its functions and it
        // calls back through the interfaces added below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new android.webkit.WebViewClient());
        // The fragment itself is exposed to the page; only its @JavascriptInterface methods can be
        // called from there, and they arrive off the UI thread, which is why each one hops through
        // runOnUiThread.
        webView.addJavascriptInterface(this, "kindleLiteCallbackListener");
        dictionaryController = new DictionaryController(this,
                (DictionaryView) view.findViewById(R.id.book_dictionary_view), contentView, webView);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        connectivityReceiver = new ConnectivityReceiver(this);
        // Connectivity changes are system broadcasts, so this receiver goes on the activity rather
        // than on the local broadcaster used below.
        hostActivity.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        refreshReceiver = new BookRefreshReceiver(this);
        bookReceiver = new BookIdBroadcastReceiver(this);
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(settingContext);
        // Download broadcasts are per book, so the filter uses the action built for this target.
        broadcaster.registerReceiver(refreshReceiver, new IntentFilter(FullBookDownloadManager.getDownloadAction(bookTarget)));
        broadcaster.registerReceiver(bookReceiver, new IntentFilter("AnnotationsManagerDownloadBroadcast"));
        broadcaster.registerReceiver(refreshReceiver, new IntentFilter("SnippetsDownloadBroadcast"));
        accessibilityListener = new AccessibilityStateListener(this);
        ((AccessibilityManager) settingContext.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .addAccessibilityStateChangeListener(accessibilityListener);
        // The starting network state; before the first load, the connectivity receiver only
        // updates it through onConnectivityChanged.
        offline = !NetworkUtils.isOnline(hostActivity);
        // Called last, after every receiver is in place, so no broadcast for this load can be
        // missed.
        loadBook();
    }

    @Override
    public void onDestroyView() {
        // The position is saved before the receivers go, and pending annotation journals are
        // uploaded, including those the bookmark button marked for upload.
        savePosition();
        AnnotationsUploadService.uploadPendingJournals(settingContext);
        hostActivity.unregisterReceiver(connectivityReceiver);
        LocalBroadcastManager.getInstance(settingContext).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(settingContext).unregisterReceiver(bookReceiver);
        ((AccessibilityManager) settingContext.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .removeAccessibilityStateChangeListener(accessibilityListener);
        // Marks the running load's fetcher closed, as clearState does; it is null when loadBook
        // never got past an empty target.
        if (contentFetcher != null) {
            contentFetcher.closed = true;
        }
        super.onDestroyView();
    }

    public final ReadingStreamsLogger getAnalytics() {
        return ReadingStreamsLogger.getInstance(settingContext);
    }

    /** Mode of the sign-in error dialogs shown over the reader. */
    final int getErrorDialogMode() {
        return 0;
    }

    // ------------------------------------------------------------------------------------
    // Loading
    // ------------------------------------------------------------------------------------

    /** Loads the book to show; with no book left (after prepareExit), the reader closes. */
    final void loadBook() {
        // With no book left, only isClosing is set and the host hides the reader; nothing is
        // loaded.
        if (bookTarget == null) {
            isClosing = true;
            hostActivity.hideReader();
            return;
        }
        // Converted to milliseconds here; logBookOpenTime later subtracts it from its end time.
        openStartTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
        loadingView.loading = true;
        loadingView.view.setVisibility(View.VISIBLE);
        loadingView.progressContainer.setVisibility(View.VISIBLE);
        // The cover arrives asynchronously and goes straight into the loading view.
        CoverImageDownloadService.getInstance(settingContext).downloadCover(bookTarget.asin, new BookLoadingCoverCallback(loadingView));
        // Null when the library has no record for this asin and sample; then the loading view
        // keeps its title and authors empty and no annotations are requested.
        BookState libraryBook = loadLibraryBook(this, bookTarget);
        if (libraryBook != null) {
            loadingView.titleTextView.setText(libraryBook.title);
            if (libraryBook.authors != null) {
                loadingView.authorTextView.setText(android.text.TextUtils.join(", ", libraryBook.authors));
            }
        }
        // Remembers the setting this load uses, since textSetting itself can change while the load
        // is still running.
        bookId = textSetting;
        AssetDownloader downloader = AssetDownloader.getInstance(settingContext);
        LayoutParams layoutParams = textSetting.toLayoutParams(getResources().getDisplayMetrics());
        mapLoader = BookMapLoaderRegistry.getInstance().getOrCreate(downloader, bookTarget, layoutParams, null);
        contentFetcher = new BookContentFetcher(settingContext, downloader, bookTarget.asin, mapLoader);
        // The bridge is bound to this load's map loader and fetcher, so the renderer page reads
        // its content through them.
        webView.addJavascriptInterface(new RendererBridge(this, mapLoader, contentFetcher, CALLBACK_NAME), "kindleLiteBookProvider");
        // A failed metadata load is only logged; the book still loads, just without that
        // information in the loading view.
        mapLoader.loadStreamedWithError("APP_ARCHIVE_METADATA", new MetadataFilter(this), new ArchiveMetadataCallback(this),
                new BookMapLoader.ErrorCallback() {
                    @Override
                    public void onError(Exception e) {
                        Log.w("BookFragment", "No metadata for the loading view", e);
                    }
                });
        if (libraryBook != null) {
            // The book's sidecar (bookmarks) is merged into the local ones; its broadcast refreshes the reader.
            mapLoader.loadStreamedWithError("APP_GET_ANNOTATIONS", new AnnotationFilter(bookmarkStore),
                    new AnnotationClickHandler(bookmarkStore, libraryBook, false), new AnnotationErrorListener(bookmarkStore, libraryBook));
        }
        new BookLoadCallback(this, libraryBook, false, false, 0, 0).onReady();
    }

    /** Once the start position and the book's metadata are known: the map and first pieces the page opens with. */
    final void loadContent() {
        // Stops a second start once the book shows, and any start before loadBook has made a map
        // loader or after prepareExit.
        if (contentShown || bookTarget == null || mapLoader == null) {
            return;
        }
        // The book opens in this text size.
        downloadManager.saveProgress(bookTarget, textSetting);
        BookState libraryBook = loadLibraryBook(this, bookTarget);
        AssetDownloader.getInstance(settingContext).downloadAssets(bookTarget,
                textSetting.toLayoutParams(getResources().getDisplayMetrics()), new ContentLoadedCallback(this, bookTarget, libraryBook));
    }

    /**
     * Returns null when the library holds no record for the target's asin and sample pair.
     */
    static BookState loadLibraryBook(BookFragment fragment, BookTarget target) {
        return fragment.libraryDatabase.getBook(target.asin, target.sample);
    }

    /** Fresh state for a new load. */
    final void resetState() {
        // Only per-load flags are reset; resetState leaves the table of contents and location map
        // in place, while clearState drops them too.
        contentShown = false;
        reloadPending = false;
        pendingTarget = null;
        targetPage = null;
    }

    /** Forgets the current load, so the next loadBook starts over. */
    final void clearState() {
        resetState();
        toc = null;
        locationMap = null;
        // The old load's fetcher is marked closed before loadBook makes a new one; it is null when
        // no load has started.
        if (contentFetcher != null) {
            contentFetcher.closed = true;
        }
    }

    /** Asks for the table of contents and the location map of the book being loaded. */
    final void prepareLoad() {
        // Does nothing before the first loadBook, while there is no fetcher.
        if (contentFetcher == null) {
            return;
        }
        // The two requests are independent: each has its own success and error listener, so either
        // may fail without the other.
        contentFetcher.getJsonResourceByName(settingContext, BookResource.ResourceType.TABLE_OF_CONTENTS.toString(), new TocLoadListener(this), new TocErrorListener(this));
        contentFetcher.getJsonResourceByName(settingContext, BookResource.ResourceType.LOCATION_MAP.toString(), new LocationMapLoadListener(this), new LocationMapErrorListener(this));
    }

    /** Rereads the book's library record and bookmarks. */
    final void refreshContent() {
        BookState libraryBook = loadLibraryBook(this, bookTarget);
        if (libraryBook != null) {
            // Keeps downloadStatus in step with the library, since isPageAvailable and the open
            // metric depend on it.
            downloadStatus = libraryBook.mediaState;
        }
        // A hidden bookmark list is not rebuilt; showing it again calls this method and builds it
        // then.
        if (bookmarkView.getVisibility() == View.VISIBLE) {
            // The rows' text colours, as in the contents: selectable rows, then rows out of reach.
            bookmarkView.setAdapter(new BookmarkAdapter(hostActivity,
                    BookmarkDatabase.getInstance(settingContext).getBookmarks(bookTarget.asin, bookTarget.sample),
                    toc, bookTarget.asin, getResources().getColor(R.color.readerChromeTextNormalMode),
                    getResources().getColor(R.color.readerSeparatorNormalMode), new ContentSelectionListener(this)));
        }
        updateMenuState();
        updateReadingUi();
    }

    /** Closes the open book and opens it again from the start of the load. */
    final void reopenBook() {
        // Unlike reloadContent, this drops the table of contents, location map and fetcher and
        // starts a whole new load.
        clearState();
        loadBook();
    }

    final void resumeReload() {
        // Clears the flag before reloading, so the delayed retry finds nothing pending.
        reloadPending = false;
        reloadContent(this);
    }

    final void scheduleRetry() {
        // The flag is set before posting; resetState and resumeReload clear it within the 2000 ms
        // if the reload happens some other way.
        reloadPending = true;
        AppUtils.postDelayed(2000, new ReloadIfPendingRunnable(this));
    }

    static void retryLoad(BookFragment fragment) {
        fragment.clearState();
        fragment.loadBook();
    }

    static void reloadBook(BookFragment fragment) {
        // Once the book shows, only the renderer lays it out again; before that, the whole load
        // runs again.
        if (fragment.contentShown) {
            reloadContent(fragment);
        } else {
            fragment.loadBook();
        }
    }

    /** Makes the renderer lay out the book again at the current page. */
    static void reloadContent(BookFragment fragment) {
        // No target means the reader is closing, so there is nothing to lay out.
        if (fragment.bookTarget == null) {
            return;
        }
        fragment.openBookInPage();
        fragment.updateReadingUi();
    }

    static void applyBookMap(BookFragment fragment, BookContent content) {
        if (!fragment.isAdded()) { // the reader was closed while the map loaded
            return;
        }
        fragment.acr = content.acr;
        // Both ends are needed: srl 1 and erl 300 give 300 pages and a seek bar from 0 to 299,
        // whose progress is the page minus pageOffset.
        if (content.srl != null && content.erl != null) {
            fragment.pageOffset = content.srl;
            fragment.pageCount = content.erl - content.srl + 1;
            fragment.seekBar.setMax(fragment.pageCount - 1);
        }
        fragment.updateReadingUi();
    }

    /** The map and first pieces are there: the renderer page opens the book. */
    static void applyLoadedContent(BookFragment fragment) {
        // The book map is only requested now; applyBookMap is what later fills pageOffset,
        // pageCount and acr from it.
        fragment.mapLoader.loadStreamed("APP_BOOK_MAP", new MetadataFilter(fragment), new BookMetadataCallback(fragment));
        fragment.contentShown = true;
        // The load's chosen start position becomes the shown page before the renderer page is
        // loaded, since openBookInPage reads currentPage.
        fragment.currentPage = fragment.targetPage;
        // Loading the index page leads to clientLoaded, which opens the book in it.
        fragment.webView.loadUrl(RendererFiles.getIndexUrl(fragment.settingContext));
        fragment.libraryDatabase.setLastOpened(fragment.bookTarget.asin, fragment.bookTarget.sample, new Date());
        if (!fragment.bookTarget.sample) {
            // An opened book holds one of the account's licences for it.
            BookLicenseJobIntentService.enqueueConsume(fragment.settingContext, fragment.bookTarget.asin);
        }
        // The content starts moved down by its own height; the posted runnable runs after the
        // current layout pass on the UI thread.
        fragment.contentView.setTranslationY(fragment.contentView.getHeight());
        fragment.contentView.post(new OpenBookAnimationRunnable(fragment));
    }

    static void onContentUnavailable(BookFragment fragment, ContentResult layout) {
        // No dialog once the fragment is detached, and never a second one while one is up.
        if (!fragment.isAdded() || fragment.dialogShowing) {
            return;
        }
        fragment.dialogShowing = true;
        MessageDialog dialog;
        // Offline gets a retry and a settings button; a poor connection gets only a retry.
        if (fragment.offline) {
            dialog = new MessageDialog(fragment.hostActivity, R.string.library_item_download_error_device_offline_title,
                    R.string.library_item_download_error_device_offline_message);
            dialog.setPositiveButtonResource(R.string.book_poor_connection_reader_error_try_again, new OfflineDialogRetryListener(fragment, dialog));
            dialog.setNegativeButtonResource(R.string.book_offline_reader_error_settings, new WifiSettingsClickListener(fragment, dialog));
        } else {
            dialog = new MessageDialog(fragment.hostActivity, R.string.library_item_download_error_poor_connection_title,
                    R.string.library_item_download_error_poor_connection_message);
            dialog.setPositiveButtonResource(R.string.book_poor_connection_reader_error_try_again, new PoorConnectionRetryListener(fragment, dialog));
        }
        dialog.show();
    }

    static void onConnectivityChanged(BookFragment fragment, boolean offline) {
        boolean wasOffline = fragment.offline;
        fragment.offline = offline;
        // The load retries on its own only on the change from offline to online, before the book
        // shows, with a book left to load and no error dialog up.
        if (wasOffline && !offline && !fragment.contentShown && fragment.bookTarget != null && !fragment.dialogShowing) {
            retryLoad(fragment);
        }
        fragment.updateMenuState();
    }

    /**
     * A session result of any kind, new account or not, restarts the whole load; customerId and
     * newAccount are not used.
     */
    static void onSessionResult(BookFragment fragment, String customerId, boolean newAccount) {
        retryLoad(fragment);
    }

    // ------------------------------------------------------------------------------------
    // Position
    // ------------------------------------------------------------------------------------

    static void restoreLastPosition(BookFragment fragment) {
        BookState libraryBook = loadLibraryBook(fragment, fragment.bookTarget);
        // With no record or no saved position, targetPage keeps whatever it held before.
        if (libraryBook != null && libraryBook.lastPosition != null) {
            fragment.targetPage = libraryBook.lastPosition;
        }
    }

    private void savePosition() {
        // Nothing is saved before applyLoadedContent, because before then currentPage is not yet
        // this load's start position.
        if (bookTarget != null && contentShown) {
            libraryDatabase.setCurrentPosition(bookTarget.asin, bookTarget.sample, currentPage);
            if (acr != null) {
                // The sync upload needs acr from the book map, so positions saved before the map
                // arrives stay local.
                WhisperSyncUploadService.startUpload(settingContext, bookTarget.asin, acr, currentPage);
            }
        }
    }

    static void seekToPage(BookFragment fragment, int page) {
        // With pageOffset 1 and pageCount 300 the range is 1 to 300 and page 301 is ignored; while
        // pageCount is 0 every page passes and Math.max keeps last at first.
        int first = fragment.pageOffset;
        int last = fragment.pageOffset + Math.max(fragment.pageCount - 1, 0);
        if (fragment.pageCount > 0 && (page < first || page > last)) {
            return;
        }
        fragment.currentPage = page;
        fragment.pendingTarget = null;
        // The renderer moves itself; currentPage is already updated, so a later onPageChanged for
        // the same page changes nothing.
        fragment.executeJavascript("gotoPageAtPosition(" + page + ")");
        fragment.savePosition();
        fragment.updateReadingUi();
    }

    static void seekToPageFromInput(BookFragment fragment, int page) {
        seekToPage(fragment, page);
    }

    static void navigateToPage(BookFragment fragment, int page) {
        // Jumping to a page closes the contents and the bookmark list so the page is visible.
        if (fragment.tocOpen) {
            fragment.closeToc();
        }
        fragment.bookmarkView.setVisibility(View.GONE);
        seekToPage(fragment, page);
    }

    static void navigatePendingPage(BookFragment fragment, Integer page) {
        // Set before seeking: seekToPage clears it on success, so it remains only for a page
        // outside the range.
        fragment.pendingTarget = page;
        navigateToPage(fragment, page);
    }

    /** The typed page as a number of this book, or null when it is none. */
    static Integer parsePageNumber(BookFragment fragment, String text) {
        int page;
        try {
            // Surrounding spaces are allowed, so " 12 " parses to 12, while "abc" or an empty
            // entry gives null.
            page = Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // With pageOffset 1 and pageCount 300, 0 and 301 give null and 300 is accepted; while
        // pageCount is 0 only the lower bound applies.
        if (page < fragment.pageOffset || (fragment.pageCount > 0 && page >= fragment.pageOffset + fragment.pageCount)) {
            return null;
        }
        return page;
    }

    final boolean isPageAvailable(int page) {
        // Online, every page counts as available; offline, only when the whole book is downloaded.
        return !offline || downloadStatus == FullBookDownloadManager.DownloadStatus.FULLY_DOWNLOADED;
    }

    final boolean isItemSelectable(int location) {
        return isPageAvailable(location);
    }

    static void showLocationMap(BookFragment fragment, PageArray pages) {
        fragment.locationMap = pages;
        fragment.updateReadingUi();
    }

    static void onLocationMapError(BookFragment fragment) {
        fragment.locationMap = null;
    }

    static void onSeekFinished(BookFragment fragment) {
        // Records the contents screen as viewed once a seek finishes.
        fragment.getAnalytics().recordScreen(ReadingStreamsLogger.Screen.TABLE_OF_CONTENTS);
    }

    static void onSeekStopped() {
        Profiler.endTimer("Seek");
    }

    static void updatePageLabel(BookFragment fragment, int page) {
        // With pageOffset 1 and pageCount 300 the label shows the page out of 300; without a page
        // count, the loading form shows only the page.
        String label = fragment.pageCount > 0
                ? fragment.getString(R.string.book_page_label, page, fragment.pageOffset + fragment.pageCount - 1)
                : fragment.getString(R.string.book_page_label_loading, page);
        fragment.pageLabel.setText(label);
        fragment.seekOverlay.setText(label);
    }

    // ------------------------------------------------------------------------------------
    // Chrome
    // ------------------------------------------------------------------------------------

    final void updateReadingUi() {
        // Callbacks can arrive before onCreateView has found the views; pageLabel stands in for
        // all of them.
        if (pageLabel == null) {
            return;
        }
        if (!seeking) {
            // Progress counts from the first page: page 5 with pageOffset 5 is progress 0, and the
            // clamp keeps an early page at 0.
            seekBar.setProgress(Math.max(currentPage - pageOffset, 0));
            updatePageLabel(this, currentPage);
        }
    }

    final void updateMenuState() {
        if (toolbar != null) {
            // The toolbar is enabled only while a book is left to show.
            toolbar.setEnabled(bookTarget != null);
        }
    }

    final void updateMenu() {
        updateMenuState();
        updateReadingUi();
    }

    final void updateBookInfo() {
        // Title and authors from the book metadata replace the loading view's text only while that
        // view is still loading.
        if (loadingView.loading) {
            loadingView.titleTextView.setText(bookTitle);
            loadingView.authorTextView.setText(bookAuthors);
        }
    }

    static void refreshBookInfo(BookFragment fragment) {
        // Book info first, then the accessibility description, then the content load, which does
        // nothing once the book shows.
        fragment.updateBookInfo();
        fragment.refreshAccessibility();
        fragment.loadContent();
    }

    final void refreshAccessibility() {
        if (contentView != null) {
            contentView.setContentDescription(bookTitle);
        }
    }

    static void toggleToolbar(BookFragment fragment) {
        // The bottom bar follows the toolbar, so both always show or hide together.
        int visibility = fragment.toolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        fragment.toolbar.setVisibility(visibility);
        fragment.bottomBar.setVisibility(visibility);
    }

    static boolean isNightMode(BookFragment fragment) {
        return ThemePreferences.isDarkTheme(fragment.hostActivity);
    }

    static void logBookOpenTime(BookFragment fragment, long endTime) {
        // A fully downloaded book counts as fully cached whatever fromCache says; otherwise
        // fromCache picks reopen or uncached open.
        Metrics.EventName name = fragment.downloadStatus == FullBookDownloadManager.DownloadStatus.FULLY_DOWNLOADED
                ? Metrics.EventName.FULLY_CACHED_BOOK_OPEN
                : fragment.fromCache ? Metrics.EventName.CACHED_BOOK_REOPEN : Metrics.EventName.WIFI_UNCACHED_BOOK_OPEN;
        Metrics.logEventValue(Metrics.Screen.BOOK, name, endTime - fragment.openStartTime, fragment.hostActivity);
        // Cleared once logged; loadBook sets it again for the next load.
        fragment.openStartTime = null;
    }

    final void onBookOpened() {
        getAnalytics().recordScreen(ReadingStreamsLogger.Screen.BOOK);
    }

    /** Before leaving: the position is saved and the book let go, so loadBook closes the reader. */
    static void prepareExit(BookFragment fragment) {
        // Saving comes first, because savePosition needs the target that the next line removes.
        fragment.savePosition();
        fragment.bookTarget = null;
    }

    final void closeSearch() {
        searchOpen = false;
    }

    final void openToc() {
        // tocOpen is set at once, not when the 200 ms fade ends, so a second tap during the fade
        // closes the contents.
        tocOpen = true;
        tocView.setVisibility(View.VISIBLE);
        tocView.setAlpha(0f);
        tocView.animate().alpha(1f).setDuration(200)
                .setListener(new TocOpenAnimationListener(this, TimeUnit.NANOSECONDS.toMillis(System.nanoTime()))).start();
        getAnalytics().recordScreen(ReadingStreamsLogger.Screen.TABLE_OF_CONTENTS);
    }

    final void closeToc() {
        tocOpen = false;
        tocView.setVisibility(View.GONE);
    }

    static void showToc(BookFragment fragment, TableOfContents toc) {
        fragment.toc = toc;
        final boolean sample = fragment.bookTarget != null && fragment.bookTarget.sample;
        // The parameter is not final, so the anonymous predicate captures this final copy instead.
        final BookFragment host = fragment;
        TocAdapter adapter = new TocAdapter(fragment.hostActivity, toc, null,
                fragment.getResources().getColor(R.color.readerChromeTextNormalMode),
                fragment.getResources().getColor(R.color.readerActiveNormalMode),
                fragment.getResources().getColor(R.color.readerSeparatorNormalMode),
                new TocAdapter.ChapterPredicate() {
                    @Override
                    public boolean isChapterAccessible(int chapter) {
                        // The chapter number is passed on as a page; isPageAvailable answers for
                        // the whole book, online or offline.
                        return host.isPageAvailable(chapter);
                    }
                });
        // A sample's chapters beyond what it holds are shown locked.
        adapter.filterEnabled = sample;
        fragment.tocView.setAdapter(adapter);
    }

    static void onTocError(BookFragment fragment) {
        fragment.toc = null;
    }

    final void showGotoDialog() {
        gotoDialog = new MessageDialog(hostActivity, getString(R.string.book_goto), null);
        // Number-only input, filtered as typed by PageNumberInputFilter.
        gotoDialog.inputType = InputType.TYPE_CLASS_NUMBER;
        gotoDialog.inputText = "";
        gotoDialog.inputFilters = new InputFilter[]{new PageNumberInputFilter(this)};
        gotoDialog.setPositiveButtonResource(R.string.book_goto, new GotoLocationClickListener(this));
        gotoDialog.setNegativeButtonResource(android.R.string.cancel, new BookDialogDismissListener(this));
        gotoDialog.show();
    }

    // ------------------------------------------------------------------------------------
    // Text size
    // ------------------------------------------------------------------------------------

    /** Asks the book map in the given text size for its page count. */
    final void checkTextSize(BookTarget target, String settingKey, final SizeCallback callback) {
        // Without a target or map loader the answer is 0 pages at once, with no map request.
        if (target == null || mapLoader == null) {
            callback.onResult(0, currentPage);
            return;
        }
        // The setting key is appended to the request name, so each text size gets its own request.
        mapLoader.loadStreamedWithError("APP_CHECK_TEXT_SIZE:" + settingKey, new MetadataFilter(this), new BookMapLoader.LoadCallback() {
            @Override
            public void onLoaded(BookContent content, int pages) {
                callback.onResult(pages, currentPage);
            }
        }, new BookMapLoader.ErrorCallback() {
            @Override
            public void onError(Exception e) {
                callback.onResult(0, currentPage);
            }
        });
    }

    /** The text size screen over the reader, reporting to TextSizeDialogCallback. */
    final void showTextSizeSettings() {
        // Set before the screen opens; TextSizeDialogCallback receives the outcome.
        reloadAfterTextSize = true;
        TextSizeSettingsFragment settings = TextSizeSettingsFragment.newInstance(false, null,
                TextSizeRegistry.getInstance(settingContext).indexOf(textSetting));
        settings.listener = new TextSizeDialogCallback(this);
        hostActivity.openOverReader(settings);
    }

    static void applyDefaultTextSize(BookFragment fragment) {
        // Putting the spinner back on its label means position 1 can be chosen again later.
        fragment.textSizeView.setSelection(0);
        fragment.textSetting = TextSizeRegistry.getInstance(fragment.settingContext).loadSetting(fragment.settingContext, true);
        fragment.updateReadingUi();
    }

    /** The layout in the old size is of no use any more: full downloads in it stop. */
    static void invalidateLayout(BookFragment fragment) {
        // Order matters: downloads stop, the new setting is read, the progress is saved with it,
        // and only then do downloads resume in the new layout.
        fragment.downloadManager.stopDownloads();
        fragment.textSetting = TextSizeRegistry.getInstance(fragment.settingContext).loadSetting(fragment.settingContext, true);
        fragment.downloadManager.saveProgress(fragment.bookTarget, fragment.textSetting);
        fragment.downloadManager.resumeDownloads();
    }

    // ------------------------------------------------------------------------------------
    // Renderer and dictionary
    // ------------------------------------------------------------------------------------

    final void executeJavascript(String script) {
        // The web view does not exist before onCreateView; scripts sent then are dropped.
        if (webView != null) {
            webView.evaluateJavascript(script, null);
        }
    }

    /** The renderer page has loaded: it opens the book at the current page (as TextLayoutPreview does). */
    @JavascriptInterface
    public void clientLoaded() {
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The page can call back after the fragment has been detached; then nothing is
                // opened.
                if (isAdded()) {
                    openBookInPage();
                }
            }
        });
    }

    /** The page's first full render. */
    @JavascriptInterface
    public void pageFullyRendered() {
        Log.d("BookFragment", "First page rendered");
    }

    final void openBookInPage() {
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The first argument is a JSON null, then the page, the night mode and the screen in
        // density-independent pixels: 1080 by 1920 pixels at density 3.0 gives 360 by 640.
        executeJavascript(String.format("openBook(%s, %s, %s, false, false, true, %s, %s)", AppUtils.toJson((Object) null),
                AppUtils.toJson(currentPage), AppUtils.toJson(isNightMode(this)),
                AppUtils.toJson(Math.round(metrics.widthPixels / metrics.density)),
                AppUtils.toJson(Math.round(metrics.heightPixels / metrics.density))));
    }

    /** The renderer page's word selection: the dictionary sheet looks the word up. */
    @JavascriptInterface
    public void onWordSelected(final String word, final String locale) {
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    // The locale is reduced to its language code before the lookup.
                    dictionaryController.showDefinition(word, AppUtils.getLanguageCode(locale), true);
                }
            }
        });
    }

    /** The renderer page reached the end of what a sample holds: the end of sample page shows. */
    @JavascriptInterface
    public void onSampleEnd() {
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a sample has an end page; for a full book, or once the reader is closing,
                // the call is ignored.
                if (!isAdded() || bookTarget == null || !bookTarget.sample) {
                    return;
                }
                Bundle arguments = new Bundle();
                arguments.putString("asin", bookTarget.asin);
                arguments.putString("title", bookTitle);
                arguments.putString("authors", bookAuthors);
                arguments.putBoolean("nightMode", isNightMode(BookFragment.this));
                SampleEndFragment sampleEnd = new SampleEndFragment();
                sampleEnd.setArguments(arguments);
                hostActivity.openOverReader(sampleEnd);
            }
        });
    }

    /** The renderer page turned to the page at the position (a swipe). */
    @JavascriptInterface
    public void onPageChanged(final int position) {
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Turns reported before the book shows are ignored, so an early report cannot
                // overwrite the start position.
                if (isAdded() && contentShown) {
                    currentPage = position;
                    savePosition();
                    updateReadingUi();
                }
            }
        });
    }

    final void onDictionaryOpening() {
        // The bottom bar is hidden while the dictionary is open; onDictionaryClosed shows it
        // again.
        bottomBar.setVisibility(View.GONE);
    }

    final void onDictionaryClosed() {
        bottomBar.setVisibility(View.VISIBLE);
    }
}
