/*
 * Shows the user's library as a scrolling list of books and turns what the user does with each
 * book into library, database and download calls. onCreate prepares the shared LibraryManager and
 * the starting network state. onCreateView wires the list, the adapter, the sort/filter controls,
 * the offline banner and pull-to-refresh. onResume registers receivers for sync, connectivity and
 * download-status broadcasts, and onPause unregisters them, so the two must stay paired. The
 * offline and wasOffline fields, written by the connectivity receiver and read by
 * onConnectivityChanged and onResume, decide when the offline banner and the online mode are
 * refreshed.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;
import com.amazon.klite.common.SVGPathImageView;
import com.amazon.klite.library.LibrarySortFilterView;
import com.amazon.klite.library.LibrarySyncService;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.List;

public final class LibraryFragment extends MainActivityBaseFragment {
    private static final String TAG = "LibraryFragment";

    /**
     * Both interpolators use a factor of 2 and are shared by every instance: the accelerating one
     * is used when the sort/filter info toolbar slides out, and the decelerating one when it
     * slides back in.
     */
    private static final Interpolator accelerateInterpolator = new AccelerateInterpolator(2);
    private static final Interpolator decelerateInterpolator = new DecelerateInterpolator(2);

    /**
     * Sets up the context and the download manager and, unless state is being restored,
     * creates and resets the library manager.
     */
    private void initLibrary(Bundle savedInstanceState) {
        // The base context is kept in the field and used later for metrics, logging, the database
        // and the download singletons.
        context = getActivity().getBaseContext();
        downloadManager = FullBookDownloadManager.getInstance(context);
        // When state is restored, libraryManager is left unset here; onCreateView sees the null
        // manager and calls this method again with a null bundle, so the manager is still created
        // and reset before the list is wired.
        boolean restoring = (savedInstanceState != null);

        // If we're not resuming from a saved instance
        if (!restoring) {
            libraryManager = LibraryManager.getInstance(getActivity());
            // The callback scrolls the list back to its first row when the manager reports that
            // filters were reset. It reads recyclerView, which is only assigned in onCreateView.
            libraryManager.resetCallback =
                    new LibraryManager.FilterResetCallback() {
                @Override
                public void onFiltersReset() {
                    recyclerView.scrollToPosition(0);
                }
            };
            libraryManager.reset();
        }
    }

    /**
     * Sets the "accessibility importance" for the main views of the library.
     */
    private static void applyAccessibility(boolean isImportant, View v) {
        if (v == null) return;
        // NO_HIDE_DESCENDANTS removes each view and its whole subtree from accessibility services;
        // setAccessibilityImportant(false) uses this while the sort/filter panel is open. Each of
        // the five ids must exist under v, otherwise findViewById returns null and the call
        // throws.
        int importance = isImportant ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;
        v.findViewById(R.id.recent_books_recycler_view).setImportantForAccessibility(importance);
        v.findViewById(R.id.library_search_bar_container).setImportantForAccessibility(importance);
        v.findViewById(R.id.library_sort_filter_icon).setImportantForAccessibility(importance);
        v.findViewById(R.id.library_sort_filter_info_toolbar_container).setImportantForAccessibility(importance);
        v.findViewById(R.id.library_empty_state).setImportantForAccessibility(importance);
    }

    /** Whether the device is offline now, and whether it was at the last UI update. */
    boolean offline = false;
    /**
     * offline is rewritten by onCreate and the connectivity receiver, but wasOffline changes only
     * in onCreate and onConnectivityChanged. A difference between the two therefore means a change
     * the UI has not yet shown.
     */
    private boolean wasOffline = false;

    /** The adapter to provide a binding from an app-specific data set to views. */
    public LibraryAdapter adapter;
    /**
     * Assigned in onCreateView; the scroll listener, the filter-reset callback and the swipe
     * handler all read these views.
     */
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefreshLayout;

    LibraryManager libraryManager;
    LibrarySearchController sortFilterController;

    LibrarySortFilterView sortFilterView;

    /** Shows the empty state of the library. */
    private EmptyStateView toolbarHelper;

    /** The item decoration of the book list. */
    private LibraryDividerDecoration itemDecoration;

    /** Loads more books when scrolling down close to the end of the list. */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            super.onScrolled(view, dx, dy);
            // Only downward scrolls (positive dy) are considered, and nothing is scheduled once
            // the manager reports that the end of the library is reached.
            if (dy > 0 && !libraryManager.isEndReached()) {
                // The check runs 100 ms later through a new Handler on the calling thread, so it
                // reads the layout manager after the scroll has been laid out. The null check on
                // recyclerView guards that deferred read.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (recyclerView != null) {
                            int firstVisibleItem = recyclerView.getLayoutManager().getChildCount();
                            int visibleItemCount = recyclerView.getLayoutManager().getItemCount();
                            int totalItemCount = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                            // The attached child count plus the first visible position is compared
                            // with the item count minus five. Example: 10 children, first visible
                            // position 36 and 50 items gives 46 >= 45, so loading starts.
                            if ((firstVisibleItem + totalItemCount)
                                    >= (visibleItemCount - 5)) {
                                // The current item count is the offset, so the next page is
                                // appended right after the rows already loaded; for 50 items it
                                // loads from offset 50.
                                libraryManager.loadFromOffset(visibleItemCount);
                            }
                        }
                    }
                }, 100L);
            }
        }
    };

    /** Broadcast receivers for specific actions like a book being synced or network status changing. */
    private BroadcastReceiver syncReceiver;
    /**
     * The connectivity receiver goes to the activity, while the sync and download-status receivers
     * go to the LocalBroadcastManager, and onPause unregisters each one from the same place.
     */
    private BroadcastReceiver connectivityReceiver;
    private BroadcastReceiver downloadStatusReceiver;
    /** The manager behind all full-book downloads. */
    private FullBookDownloadManager downloadManager;

    /**
     * Takes no arguments; all the state the fragment needs is built in onCreate and onCreateView.
     */
    public static LibraryFragment newInstance() {
        LibraryFragment fragment = new LibraryFragment();
        return fragment;
    }

    /**
     * Callback for handling network connectivity being changed.
     *
     * If the offline state changed since the last update, the offline indicator is updated
     * and the offline message is shown.
     */
    final void onConnectivityChanged() {
        // Returns without any effect when the state is unchanged, so it can be called freely, as
        // onResume does on every resume.
        if (offline != wasOffline) {
            Log.i(TAG, "Connectivity changed: Offline = " + offline);
            // Update the offline indicator color and text based on whether we're offline or not
            if (offline) {
                // The banner text and the indicator colour are set together so the offline and
                // restored states never mix.
                offlineText.setText(getText(R.string.library_offline_message));
                offlineIndicator.setColor(getResources().getColor(R.color.indicatorOffline));
            } else {
                offlineText.setText(getText(R.string.library_connection_restored));
                offlineIndicator.setColor(getResources().getColor(R.color.indicatorOnline));
            }

            // Once the UI and indicator are updated, set wasOffline to be the offline state
            wasOffline = offline;

            ReadingStreamsLogger.getInstance(context).recordAction(
                    ReadingStreamsLogger.Screen.LIBRARY,
                    ReadingStreamsLogger.ActionEvent.NETWORK_REFRESH_LIBRARY);

            // Close the search, if it is open
            if (sortFilterController.searchActive) {
                sortFilterController.setSearchActive(false);
            }

            // Update the online mode and refresh the list
            setOnlineMode(!offline);
            // Reloads the list for the new mode; onResume skips its own reset when a change is
            // pending, so the list is reset only once.
            adapter.resetSearch();

            // Set off the animation of the offline message
            AppUtils.toggleSlideAnimation(getActivity(), offlineMessage, 5000);
        }
    }

    /**
     * The adapter's active flag and the manager's selectable flag both follow the online state;
     * onCreateView sets them from wasOffline, and onConnectivityChanged sets them on each change.
     */
    private void setOnlineMode(boolean isOnline) {
        adapter.active = isOnline;
        libraryManager.selectable = isOnline;
    }

    /** Removes the book from the device and stops its download, if there is one. */
    private void removeFromDevice(BookState book) {
        // The order is: set the removed-from-device flag in the library, drop the book from the
        // list, stop or remove its full download, then cancel any asset downloads for it. Skipping
        // a step would leave either the row or the downloaded files behind.
        BookTarget bookId = book.bookId;
        libraryManager.library.setRemovedFromDevice(bookId.asin, bookId.sample, true);
        libraryManager.removeBook(bookId);
        downloadManager.cancelOrRemoveDownload(book.bookId);
        AssetDownloader.getInstance(context).cancelBook(book.bookId);
    }

    /** The deprecation notice dialog shown over the library. */
    private MessageDialog deprecationDialog;
    /**
     * Despite its name, this flag is read only by onDownloadError: it is set while a
     * download-error dialog is open and cleared when that dialog is dismissed.
     */
    private boolean deprecationDialogShowing;

    private Context context;

    /**
     * Static, so it is shared by all instances of the fragment. It is set at the end of
     * onCreateView, and onLibraryChanged waits for it before showing the notice dialog.
     */
    private static boolean viewReady;

    private View sortFilterInfoToolbar;
    private TextView sortFilterInfoText;
    private Button sortFilterResetButton;
    private ImageView sortFilterIcon;

    private View offlineMessage;
    private SVGPathImageView offlineIndicator;
    private TextView offlineText;

    /**
     * getView() is null before onCreateView or after the view is destroyed; applyAccessibility
     * then returns without doing anything.
     */
    public void setAccessibilityImportant(boolean isImportant) {
        applyAccessibility(isImportant, getView());
    }

    /** A listener registered with various actions the user can do on books. */
    private BookActionListener bookActionListener = new BookActionListener() {
        @Override
        public void onLibraryChanged() {
            // This version always carries the deprecation notice (DeprecationNotice at sign-in,
            // the dialog below, the deprecation headers of the empty states).
            toolbarHelper.deprecated = true;
            // An empty library shows no notice dialog, only the empty-state view, whose visibility
            // is set at the end.
            boolean emptyLibrary = (libraryManager.getTotalCount() == 0);
            // The dialog needs a non-empty library, a built view and an attached activity;
            // otherwise only the empty-state visibility is updated.
            if (!emptyLibrary && viewReady && getActivity() != null) {
                try {
                    final Context activity = getActivity();
                    // A new dialog is built only when none exists or the previous one is no longer
                    // showing, so repeated library changes do not stack dialogs.
                    if (deprecationDialog == null || !deprecationDialog.isShowing()) {
                        deprecationDialog = new MessageDialog(activity, null, null);
                        // The positive button's label depends on whether the companion reader app
                        // is installed, but both labels lead to AppUtils.openKindle.
                        deprecationDialog.setPositiveButtonResource(
                                AppUtils.isKindleInstalled(activity)
                                        ? R.string.deprecation_dialog_positive_button_open_text
                                        : R.string.deprecation_dialog_positive_button_download_text,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        AppUtils.openKindle(activity);
                                    }
                                });
                        // The learn-more button is added only when the device is online at the
                        // moment the dialog is built.
                        if (NetworkUtils.isOnline(activity)) {
                            deprecationDialog.setLearnMoreButton(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    DeprecationNotice.showLearnMoreDialog(activity);
                                }
                            });
                        }
                        // The message is assigned before show(), unlike the layout tweaks below,
                        // which look views up after the dialog is shown.
                        deprecationDialog.message = activity.getResources().getString(
                                R.string.library_dialog_message);
                        deprecationDialog.show();

                        // The window is pinned to the top, the themed header image is shown, the
                        // message is centred and the button row may wrap onto several lines.
                        deprecationDialog.getWindow().setGravity(Gravity.TOP);
                        ImageView header = (ImageView)deprecationDialog.findViewById(
                                R.id.dialog_deprecation_header);
                        header.setBackground(ContextCompat.getDrawable(activity,
                                ThemePreferences.isDarkTheme(activity)
                                        ? R.drawable.lite_kindle_header_dark
                                        : R.drawable.lite_kindle_header));
                        header.setVisibility(View.VISIBLE);
                        TextView message = (TextView)deprecationDialog.findViewById(
                                R.id.dialog_message);
                        message.setGravity(Gravity.CENTER);
                        FlexboxLayout layout = (FlexboxLayout) deprecationDialog.findViewById(
                                R.id.buttonLayoutContainer);
                        layout.setFlexWrap(FlexWrap.WRAP);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Unable to render deprecation notice dialog", e);
                }
            }
            toolbarHelper.updateVisibility(emptyLibrary);

        }

        @Override
        public void onBookOpened(LibraryItem libraryItem, final int itemPosition) {
            // Every item passed here is cast to BookViewItem; any other LibraryItem type would
            // throw ClassCastException.
            BookViewItem bookItem = (BookViewItem) libraryItem;
            // An unavailable book logs an offline attempt, counts one no-network error and shows
            // the offline dialog instead of opening.
            if (!bookItem.isAvailable()) {
                ReadingStreamsLogger.getInstance(context).recordAction(
                        ReadingStreamsLogger.Screen.LIBRARY,
                        ReadingStreamsLogger.ActionEvent.OPEN_BOOK_UNAVAILABLE_OFFLINE);
                Metrics.logAccumulatedEvent(
                        Metrics.Screen.LIBRARY,
                        Metrics.EventName.NO_NETWORK_ERROR_DIALOG,
                        1.0,
                        context);
                MessageDialog.showOfflineDialog(getActivity());
                return;
            }
            BookState libraryBook = bookItem.book;
            // BookState's fullyDownloaded holds the book's REMOVED_FROM_DEVICE flag (see
            // LibraryDatabase.queryBooks): a book removed from the device is not opened.
            if (libraryBook.fullyDownloaded) {
                return;
            }
            // Supported books open in this app; unsupported ones either show a dialog (while
            // searching) or open in the external reader app if it is installed, and otherwise
            // nothing happens.
            if (libraryBook.isSupported()) {
                ReadingStreamsLogger.getInstance(getActivity().getBaseContext())
                        .recordScreen(ReadingStreamsLogger.Screen.LIBRARY);
                // Stores the tapped row's position in the manager before the book is opened.
                libraryManager.selectedIndex = itemPosition;
                // Any pull-to-refresh spinner is stopped before the book is opened.
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                Metrics.logAccumulatedEvent(
                        Metrics.Screen.LIBRARY,
                        Metrics.EventName.BOOK_OPEN_COUNT,
                        1.0,
                        getActivity());
                ((MainActivity) getActivity()).openBook(libraryBook.bookId);
            } else {
                if (sortFilterController.searchActive) {
                    MessageDialog.showUnsupportedBookDialog(getActivity(), libraryBook.bookId.asin, libraryBook.bookId.sample);
                    ReadingStreamsLogger.getInstance(getActivity().getApplicationContext()).recordAction(
                            ReadingStreamsLogger.Screen.LIBRARY,
                            ReadingStreamsLogger.ActionEvent.OPEN_KFA_POPUP);
                } else if (AppUtils.isKindleInstalled(getActivity())) {
                    AppUtils.openKindleBook(getActivity(), libraryBook.bookId.asin, libraryBook.bookId.sample);
                }
            }
        }

        @Override
        public void onRemoveFromAccount(final BookState book) {
            Log.i(TAG, "Removing book from account pressed: " + AsinMapper.getAsin(book.bookId.asin));
            // The dialog message differs for anonymous users, matching the two removal paths in
            // the confirm handler.
            final MessageDialog removeFromKLiteDialog = new MessageDialog(
                    getActivity(),
                    R.string.library_remove_item_dialog_title,
                    MapAccountHelper.isAnonymousUser(getActivity())
                            ? R.string.library_remove_item_in_anonymous_mode_dialog_message
                            : R.string.library_remove_item_dialog_message);
            removeFromKLiteDialog.setPositiveButtonResource(R.string.dialog_ok_button, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Metrics.logAccumulatedEvent(
                            Metrics.Screen.LIBRARY,
                            Metrics.EventName.DELETE_SAMPLE,
                            1.0,
                            context);
                    // if it's downloading we need to stop it
                    downloadManager.cancelOrRemoveDownload(book.bookId);
                    BookTarget bookId = book.bookId;

                    // Anonymous users have the book deleted from the local database and its asset
                    // downloads cancelled; signed-in users get a remove flag set and a forced sync
                    // instead.
                    if (MapAccountHelper.isAnonymousUser(context)) {
                        // In anonymous mode the book is deleted locally
                        LibraryDatabase.getInstance(context).deleteBook(bookId.asin, bookId.sample);
                        AssetDownloader.getInstance(context).cancelBook(bookId);
                    } else {
                        // Otherwise mark it as removed from the account and sync the library
                        LibraryDatabase.getInstance(context).setRemoveBook(
                                bookId.asin, bookId.sample, true);
                        LibrarySyncService.forceRefresh(context);
                    }
                    // Runs after either branch so the row leaves the list at once; only then is
                    // the dialog dismissed.
                    libraryManager.removeBook(book.bookId);
                    removeFromKLiteDialog.dismiss();
                }
            });
            removeFromKLiteDialog.setNegativeButtonResource(R.string.dialog_cancel_button, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeFromKLiteDialog.dismiss();
                }
            });
            removeFromKLiteDialog.show();
        }

        @Override
        public void onHideFromLibrary(final BookState book) {
            Log.i(TAG, "Hiding book in library pressed: " + AsinMapper.getAsin(book.bookId.asin));
            // When the user previously confirmed with the checkbox ticked, the book is removed at
            // once without a dialog.
            if (Preferences.getInstance(getActivity())
                    .getBoolean("skip_remove_book_from_device_selected_dialog", false)) {
                removeFromDevice(book);
                return;
            }
            final CheckboxDialog removeFromDeviceDialog = new CheckboxDialog(getActivity());
            View.OnClickListener confirmListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Save "don't show again" setting
                    Preferences.getInstance(getActivity()).setBoolean(
                            "skip_remove_book_from_device_selected_dialog",
                            removeFromDeviceDialog.checkBox.isChecked());

                    Metrics.logAccumulatedEvent(
                            Metrics.Screen.LIBRARY,
                            Metrics.EventName.REMOVE_FROM_DEVICE, 1.0, context);
                    removeFromDevice(book);

                    removeFromDeviceDialog.dismiss();
                }
            };
            View.OnClickListener dismissListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeFromDeviceDialog.dismiss();
                }
            };
            // Both button labels come from the dialog's own context; the confirm button removes
            // the book and the other button only dismisses.
            removeFromDeviceDialog.setButtons(
                    removeFromDeviceDialog.getContext().getString(R.string.dialog_ok_button),
                    removeFromDeviceDialog.getContext().getString(R.string.dialog_cancel_button),
                    confirmListener,
                    dismissListener);
            removeFromDeviceDialog.show();
        }

        @Override
        public void onDownloadRequested(LibraryItem item) {
            // As in the other download callbacks, the item is cast to BookViewItem to reach its
            // book id.
            BookViewItem bookItem = (BookViewItem) item;
            BookTarget bookId = bookItem.book.bookId;
            Log.i(TAG, "Adding " + bookId + " to download queue");
            Metrics.logAccumulatedEvent(
                    Metrics.Screen.FULL_BOOK_DOWNLOADS,
                    Metrics.EventName.FULL_BOOK_DOWNLOADS_DOWNLOAD_FROM_LIBRARY,
                    1.0, context);
            ReadingStreamsLogger.getInstance(getActivity()).recordAction(
                    ReadingStreamsLogger.Screen.LIBRARY,
                    ReadingStreamsLogger.ActionEvent.ADD_BOOK_TO_DOWNLOAD);
            // The book is marked as a permanent download in NORMAL mode; the status changes come
            // back through downloadStatusReceiver.
            downloadManager.markPermanent(bookId, DownloadManager.DownloadMode.NORMAL);
        }

        @Override
        public void onCancelDownload(LibraryItem item) {
            BookViewItem bookItem = (BookViewItem) item;
            BookTarget bookId = bookItem.book.bookId;
            Log.i(TAG, "Cancel download of: " + bookId);
            Metrics.logAccumulatedEvent(
                    Metrics.Screen.FULL_BOOK_DOWNLOADS,
                    Metrics.EventName.FULL_BOOK_DOWNLOADS_CANCEL_DOWNLOAD_FROM_LIBRARY,
                    1.0, context);
            ReadingStreamsLogger.getInstance(getActivity()).recordAction(
                    ReadingStreamsLogger.Screen.LIBRARY,
                    ReadingStreamsLogger.ActionEvent.CANCEL_BOOK_DOWNLOAD);
            // The same download-manager call serves cancelling, removing a finished download, and
            // removing a book from the device or the account.
            downloadManager.cancelOrRemoveDownload(bookId);
        }

        @Override
        public void onDownloadRemoved(LibraryItem item) {
            BookViewItem bookItem = (BookViewItem) item;
            BookTarget bookId = bookItem.book.bookId;

            // If only downloaded books are shown, the book leaves the list
            if (libraryManager.state.fullyDownloaded) {
                libraryManager.removeBook(bookId);
            }

            Log.i(TAG, "Removed " + bookId + " from downloads");
            Metrics.logAccumulatedEvent(
                    Metrics.Screen.FULL_BOOK_DOWNLOADS,
                    Metrics.EventName.FULL_BOOK_DOWNLOADS_REMOVE_DOWNLOADED_BOOK_FROM_LIBRARY,
                    1.0, context);
            ReadingStreamsLogger.getInstance(getActivity()).recordAction(
                    ReadingStreamsLogger.Screen.LIBRARY,
                    ReadingStreamsLogger.ActionEvent.REMOVE_BOOK_FROM_DOWNLOADS);
            // The download is cancelled or removed after the metric and the log are recorded,
            // whether or not the row was dropped above.
            downloadManager.cancelOrRemoveDownload(bookId);
        }

        @Override
        public void onDownloadError(LibraryItem item) {
            // Only one error dialog is shown at a time
            BookViewItem bookItem = (BookViewItem) item;
            BookTarget bookId = bookItem.book.bookId;
            // The book's syncState is passed to DownloadErrorDialogs as the error type that
            // selects the dialog's content.
            DownloadError errorType = bookItem.book.syncState;
            Log.i(TAG, "Displaying download error for: " + bookId);
            // The flag is set before the dialog is created and cleared only by the dismiss
            // listener, so a second tap while a dialog is open does nothing.
            if (deprecationDialogShowing) return;
            deprecationDialogShowing = true;
            MessageDialog dialogError = DownloadErrorDialogs.create(
                    getActivity(), ReadingStreamsLogger.Screen.LIBRARY, bookId,
                    downloadManager, errorType);
            dialogError.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    deprecationDialogShowing = false;
                }
            });
            dialogError.show();
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_library;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.main_library);
    }

    /**
     * Shows the info toolbar with a comma-separated summary of the active filters, or hides it and
     * clears the text when no filter is active. It needs the toolbar views assigned first, as
     * onCreateView does before calling it.
     */
    public void updateSortFilterInfo() {
        String info;
        if (libraryManager.hasActiveFilter()) {
            sortFilterInfoToolbar.setVisibility(View.VISIBLE);
            // The listener is attached again on each call while filters are active; each one
            // replaces the previous one.
            sortFilterResetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReadingStreamsLogger.getInstance(getActivity()).recordAction(
                            ReadingStreamsLogger.Screen.LIBRARY,
                            ReadingStreamsLogger.ActionEvent.RESET_FILTERS);
                    // Apply the default filters
                    LibraryManager manager = libraryManager;
                    // A FilterState built with false supplies the default filter values, which are
                    // applied to the manager and then loaded with reload(true).
                    LibraryManager.FilterState defaults = manager.new FilterState(false);
                    manager.setFilter(defaults.filterType, defaults.sortOrder,
                            defaults.fullyDownloaded, defaults.language);
                    manager.reload(true);
                    // Show the manager's filters in the sort/filter view
                    LibrarySortFilterView filterView = sortFilterView;
                    // The panel's fields are copied from its own filterManager and reselected so
                    // that its controls show the defaults just applied.
                    filterView.language = filterView.filterManager.getLanguage();
                    filterView.sampleFilter = filterView.filterManager.getFilterType();
                    filterView.fullyDownloadedOnly = filterView.filterManager.state.fullyDownloaded;
                    // If the manager's sort order value does not match a known SortOrder, RECENCY
                    // is used.
                    filterView.sortOrder = SortOrder.fromValue(filterView.filterManager.getSortOrder(),
                            SortOrder.RECENCY);
                    filterView.selectSampleFilter(filterView.sampleFilter);
                    filterView.selectLanguage(new LanguageFilter(filterView.language));
                    filterView.setFullyDownloadedChecked(filterView.fullyDownloadedOnly);
                    filterView.selectSortOrder(filterView.sortOrder);
                    // The toolbar is hidden directly, because no active filter is left to
                    // describe.
                    sortFilterInfoToolbar.setVisibility(View.GONE);
                }
            });
            LibraryManager.FilterState filterState = libraryManager.state;
            List<String> infoElements = new ArrayList<>();
            // Example: downloaded-only, samples only and a language set give three entries, joined
            // as "downloaded text, samples text, language name".
            if (filterState.fullyDownloaded) {
                infoElements.add(getString(R.string.sort_filter_info_showing_downloaded_text));
            }
            // ANY adds nothing; FULL_BOOKS selects the books text, and every other sample filter
            // selects the samples text.
            if (filterState.filterType != LibraryDatabase.SampleFilter.ANY) {
                infoElements.add(getString(filterState.filterType == LibraryDatabase.SampleFilter.FULL_BOOKS
                        ? R.string.sort_filter_info_showing_books_text
                        : R.string.sort_filter_info_showing_samples_text));
            }
            if (filterState.language != null) {
                String language = new LanguageFilter(filterState.language).getDisplayName(getActivity());
                infoElements.add(language);
            }
            info = StringUtils2.join(infoElements, ", ");
        } else {
            sortFilterInfoToolbar.setVisibility(View.GONE);
            // A null info clears the text view while the toolbar is hidden.
            info = null;
        }
        sortFilterInfoText.setText(info);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the network check; on restore initLibrary leaves the manager unset, and
        // onCreateView then creates it.
        initLibrary(savedInstanceState);

        // Initialize the network state; onResume() updates the UI when it changes
        offline = !NetworkUtils.isOnline(getActivity());
        // Starting with both flags equal means the first onConnectivityChanged call in onResume
        // does nothing unless the state changed in between.
        wasOffline = offline;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Ensure that the library has been setup
        if (libraryManager == null) {
            // Passing null makes initLibrary create and reset the manager even though the fragment
            // is being restored.
            initLibrary(null);
        }

        // Setup recycler view
        recyclerView = (RecyclerView) view.findViewById(R.id.recent_books_recycler_view);
        // Hiding moves the info toolbar up by its own height, and showing moves it back to zero
        // offset.
        recyclerView.addOnScrollListener(new ScrollListener(getActivity()) {
            @Override
            public void onHide() {
                sortFilterInfoToolbar.animate().translationY(-sortFilterInfoToolbar.getHeight()).setInterpolator(accelerateInterpolator);
            }

            @Override
            public void onShow() {
                sortFilterInfoToolbar.animate().translationY(0).setInterpolator(decelerateInterpolator);
            }
        });

        // The adapter gets the fragment, the shared manager and bookActionListener, through which
        // rows report user actions.
        adapter = new LibraryAdapter(this, libraryManager, bookActionListener);

        sortFilterInfoToolbar = view.findViewById(R.id.library_sort_filter_info_toolbar_container);
        sortFilterInfoText = (TextView) view.findViewById(R.id.library_sort_filter_info_text_view);
        sortFilterResetButton = (Button) view.findViewById(R.id.library_sort_filter_info_reset_button);
        // Must follow the three lookups above, because updateSortFilterInfo uses those views
        // straight away.
        updateSortFilterInfo();

        toolbarHelper = new EmptyStateView((MainActivity) getActivity(), view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(
                getActivity(), LinearLayoutManager.VERTICAL, false);

        itemDecoration = new LibraryDividerDecoration(getActivity());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.addOnScrollListener(scrollListener);

        // Setup all the logic relating the online/offline modes
        setOnlineMode(!wasOffline);

        sortFilterView = (LibrarySortFilterView) view.findViewById(R.id.library_sort_filter_view);
        sortFilterIcon = (ImageView) view.findViewById(R.id.library_sort_filter_icon);
        sortFilterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sort/filter panel does not open while a search is active; opening it
                // populates the panel first and hides the library views from accessibility.
                if (!sortFilterController.searchActive) {
                    sortFilterView.populate();
                    setAccessibilityImportant(false);
                    sortFilterView.show();
                }
            }
        });

        // Created after the icon listener; that listener reads sortFilterController only when
        // clicked, by which time it exists.
        sortFilterController = new LibrarySearchController((MainActivity)getActivity(),
                toolbarHelper, adapter, libraryManager, this, view);

        // savedInstanceState is null on a fresh start and is passed through as it is.
        sortFilterController.restoreState(savedInstanceState);

        // Offline indicator
        offlineMessage = view.findViewById(R.id.offline_message);
        offlineIndicator = (SVGPathImageView) view.findViewById(R.id.offline_indicator);
        offlineText = (TextView) view.findViewById(R.id.offline_text);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_to_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // While offline, a pull only shows a toast and stops the spinner; no sync is
                // requested.
                if (offline) {
                    Toast.makeText(getActivity(), R.string.home_offline_cant_refresh,
                            Toast.LENGTH_SHORT).show();
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }
                // Requests a sync; the spinner is stopped when syncReceiver gets the sync
                // broadcast.
                LibrarySyncService.forceRefresh(getActivity());
                Metrics.logAccumulatedEvent(
                        Metrics.Screen.LIBRARY,
                        Metrics.EventName.PULL_TO_REFRESH_COUNT,
                        1.0, getActivity());
                ReadingStreamsLogger.getInstance(getActivity()).recordAction(
                        ReadingStreamsLogger.Screen.LIBRARY,
                        ReadingStreamsLogger.ActionEvent.PULL_TO_REFRESH);
            }
        });

        // Set accessibility important
        applyAccessibility(true, view);

        // Set last, once every view and listener is in place, so onLibraryChanged may show its
        // dialog from now on.
        viewReady = true;

        return view;
    }

    /**
     * Holds the search state between onPause and the next onResume, which restores it once and
     * clears it.
     */
    private Bundle savedState;

    @Override
    public void onPause() {
        super.onPause();
        // Unregister all the broadcast receivers while the fragment is paused
        if (syncReceiver != null) {
            // Each receiver is unregistered from the broadcaster it was registered with in
            // onResume; the null checks cover a pause before any resume registered them.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
        }
        if (connectivityReceiver != null) {
            getActivity().unregisterReceiver(connectivityReceiver);
        }
        if (downloadStatusReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(downloadStatusReceiver);
        }
        // The library screen is recorded only when no book is open on the activity.
        if (!((MainActivity) getActivity()).bookOpen) {
            ReadingStreamsLogger.getInstance(getActivity().getBaseContext())
                    .recordScreen(ReadingStreamsLogger.Screen.LIBRARY);
        }

        // Saved here so that onResume can restore the search state even when no instance-state
        // bundle is used.
        savedState = sortFilterController.saveState();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).updateTabs();

        // The sync service is started on each resume, before the receiver for its broadcasts is
        // registered.
        LibrarySyncService.start(getActivity());

        // Add a broadcast receiver for whenever a sync happens
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                swipeRefreshLayout.setRefreshing(false);
                // A missing extra counts as no change. The list is reset only when books changed
                // and no search is active, so an open search is not replaced.
                boolean libraryChanged = intent.getBooleanExtra("SomeBooksUpdated", false);
                if (libraryChanged && !sortFilterController.searchActive) {
                    adapter.resetSearch();
                }
            }
        };

        // Register the syncReceiver for local broadcasts of when to refresh the app
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver,
                new IntentFilter("LibrarySyncServiceBroadcast"));

        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the connectivity state again and lets onConnectivityChanged compare it
                // with wasOffline.
                offline = !NetworkUtils.isOnline(getActivity());
                onConnectivityChanged();
            }
        };

        // Register connectivityReceiver if a change in connectivity is detected
        getActivity().registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        downloadStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BookTarget bookId = (BookTarget) intent.getParcelableExtra("BookID");
                // Reads the status extra; only the book id is used to refresh that book's row.
                intent.getSerializableExtra("DownloadStatus");
                // The manager refreshes the single book named in the broadcast.
                libraryManager.updateBook(bookId);
            }
        };

        // Register downloadStatusReceiver
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadStatusReceiver,
                new IntentFilter("FullDownloadManagerStatusChangeBroadcast"));

        // Repopulated on each resume, so the panel reflects the current filters.
        sortFilterView.populate();

        if (!((MainActivity)getActivity()).bookOpen) {
            ReadingStreamsLogger.getInstance(getActivity().getBaseContext())
                    .recordEventFlush(ReadingStreamsLogger.Screen.LIBRARY);
        }

        // Runs after the receivers are registered and before the list is reset, so the reset sees
        // the restored search state.
        if (savedState != null) {
            sortFilterController.restoreState(savedState);
            savedState = null;
        }

        // The reset happens only with no active search and no pending connectivity change; a
        // pending change, for example offline true and wasOffline false, is left to
        // onConnectivityChanged, which resets the list itself.
        if (!sortFilterController.searchActive && !(offline != wasOffline)) {
            adapter.resetSearch();
        }

        // Catches any connectivity change that happened while the fragment was paused and its
        // receiver was unregistered.
        onConnectivityChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // sortFilterController exists only after onCreateView, so state can be saved before a view
        // exists without failing.
        if (sortFilterController != null) {
            outState.putAll(sortFilterController.saveState());
        }
    }

    @Override
    public boolean handleBackPressed() {
        ReadingStreamsLogger.getInstance(getActivity().getBaseContext()).recordAction(
                ReadingStreamsLogger.Screen.LIBRARY,
                ReadingStreamsLogger.ActionEvent.SYS_BACK_BUTTON);
        // Back presses close, in order: a child fragment, an active search, then the sort/filter
        // panel; the first match consumes the press.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStackImmediate();
            return true;
        }
        if (sortFilterController.searchActive) {
            sortFilterController.setSearchActive(false);
            return true;
        }
        if (sortFilterView.shown) {
            sortFilterView.hide();
            return true;
        }
        // Returning false leaves the back press to the caller.
        return false;
    }
}
