/*
 * Child screen that lists the books the library database marks as unsupported, under a fleuron
 * header, and lets the user open each one in the Kindle app. loadBooks reads the database directly
 * and rebuilds both the item list and a new adapter. It runs on first view creation, and again
 * whenever UnsupportedSyncReceiver sees a sync broadcast reporting updated books. The receiver is
 * registered in onResume and removed in onPause, so refreshes apply only while the fragment is in
 * the foreground.
 */
package unnamed;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.amazon.klite.R;
import com.amazon.klite.common.MainActionbar;
import com.amazon.klite.library.LibrarySyncService;

import java.util.ArrayList;
import java.util.List;

public final class UnsupportedBooksFragment extends Fragment {
    private UnsupportedBooksAdapter adapter;
    private MainActionbar actionBar;
    private List<LibraryItem> items;
    /**
     * Only book opening is handled; every other callback is left empty.
     */
    private BookActionListener itemListener = new BookActionListener() {
        @Override
        public final void onRemoveFromAccount(BookState libraryBook) {
        }

        @Override
        public final void onHideFromLibrary(BookState libraryBook) {
        }

        @Override
        public final void onDownloadError(LibraryItem libraryItem) {
        }

        @Override
        public final void onDownloadRequested(LibraryItem libraryItem) {
        }

        @Override
        public final void onCancelDownload(LibraryItem libraryItem) {
        }

        @Override
        public final void onDownloadRemoved(LibraryItem libraryItem) {
        }

        @Override
        public final void onBookOpened(LibraryItem item, int id) {
            // The item is cast to BookViewItem, so only book rows may call this.
            BookViewItem bookViewItem = (BookViewItem) item;
            // An unavailable book logs the attempt and shows the offline dialog instead of
            // opening.
            if (!bookViewItem.isAvailable()) {
                ReadingStreamsLogger.getInstance(UnsupportedBooksFragment.this.getActivity()).recordAction(ReadingStreamsLogger.Screen.UNSUPPORTED_LIBRARY, ReadingStreamsLogger.ActionEvent.OPEN_BOOK_UNAVAILABLE_OFFLINE);
                Metrics.logAccumulatedEvent(Metrics.Screen.UNSUPPORTED_LIBRARY, Metrics.EventName.NO_NETWORK_ERROR_DIALOG, 1.0d, UnsupportedBooksFragment.this.getActivity());
                MessageDialog.showOfflineDialog((Context) UnsupportedBooksFragment.this.getActivity());
                return;
            }
            BookState book = bookViewItem.book;
            // If the Kindle app is not installed, tapping an available book does nothing.
            if (AppUtils.isKindleInstalled(UnsupportedBooksFragment.this.getActivity())) {
                ReadingStreamsLogger.getInstance(UnsupportedBooksFragment.this.getActivity()).recordScreen(ReadingStreamsLogger.Screen.UNSUPPORTED_LIBRARY);
                Metrics.logAccumulatedEvent(Metrics.Screen.UNSUPPORTED_LIBRARY, Metrics.EventName.BOOK_OPEN_KFA_COUNT, 1.0d, UnsupportedBooksFragment.this.getActivity());
                AppUtils.openKindleBook(UnsupportedBooksFragment.this.getActivity(), book.bookId.asin, Boolean.valueOf(book.bookId.sample));
            }
        }

        @Override
        public final void onLibraryChanged() {
        }
    };
    private RecyclerView recyclerView;
    private BroadcastReceiver syncReceiver;
    SwipeRefreshLayout swipeRefresh;
    private boolean isOnline;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Connectivity is sampled here, in onResume and on each refresh; rows take the value
        // current when loadBooks runs.
        this.isOnline = NetworkUtils.isOnline(getActivity());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_library_unsupported_books, container, false);
        this.actionBar = (MainActionbar) view.findViewById(R.id.unsupported_books_actionbar);
        this.actionBar.setHomeEnabled(true);
        this.actionBar.setTitle(getString(R.string.unsupported_books_title));
        this.recyclerView = (RecyclerView) view.findViewById(R.id.unsupported_books_recyclerview);
        LibraryDividerDecoration dividerItemDecoration = new LibraryDividerDecoration(getActivity());
        // Orientation 1 is vertical, not reversed.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), 1, false);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.addItemDecoration(dividerItemDecoration);
        this.swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_to_refresh);
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                UnsupportedBooksFragment.this.isOnline = NetworkUtils.isOnline(UnsupportedBooksFragment.this.getActivity());
                // Offline, a toast (length 0 is LENGTH_SHORT) appears and the spinner stops at
                // once, because no sync is started that would stop it later.
                if (!UnsupportedBooksFragment.this.isOnline) {
                    Toast.makeText(UnsupportedBooksFragment.this.getActivity(), R.string.home_offline_cant_refresh, 0).show();
                    UnsupportedBooksFragment.this.swipeRefresh.setRefreshing(false);
                    return;
                }
                // After forcing a sync, the spinner keeps running until UnsupportedSyncReceiver
                // handles the service's broadcast.
                LibrarySyncService.forceRefresh(UnsupportedBooksFragment.this.getActivity());
                Metrics.logAccumulatedEvent(Metrics.Screen.UNSUPPORTED_LIBRARY, Metrics.EventName.PULL_TO_REFRESH_COUNT, 1.0d, UnsupportedBooksFragment.this.getActivity());
                ReadingStreamsLogger.getInstance(UnsupportedBooksFragment.this.getActivity()).recordAction(ReadingStreamsLogger.Screen.UNSUPPORTED_LIBRARY, ReadingStreamsLogger.ActionEvent.PULL_TO_REFRESH);
            }
        });
        return view;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The receiver is null only if onResume never ran.
        if (this.syncReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.syncReceiver);
        }
        ReadingStreamsLogger.getInstance(getActivity()).recordScreen(ReadingStreamsLogger.Screen.UNSUPPORTED_LIBRARY);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A new receiver is created on each resume and listens on the local broadcast manager for
        // the LibrarySyncServiceBroadcast action.
        this.syncReceiver = new UnsupportedSyncReceiver(this);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.syncReceiver, new IntentFilter("LibrarySyncServiceBroadcast"));
        this.isOnline = NetworkUtils.isOnline(getActivity());
        ReadingStreamsLogger.getInstance(getActivity()).recordScreenPair(ReadingStreamsLogger.Screen.LIBRARY, ReadingStreamsLogger.Screen.UNSUPPORTED_LIBRARY);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment instance can outlive its view, for example on the back stack, so an adapter
        // kept from an earlier view is reattached instead of reloading.
        if (this.adapter != null) {
            this.recyclerView.setAdapter(this.adapter);
        } else {
            loadBooks();
        }
    }

    final void loadBooks() {
        // The database query runs on the caller's thread; lifecycle callbacks and local broadcasts
        // both run on the main thread.
        List<BookState> list = LibraryDatabase.getInstance(getActivity().getApplicationContext()).getBooksBySupportStatus(LibraryFilter.SupportStatus.UNSUPPORTED);
        this.items = new ArrayList<>();
        // The header comes first, so book i sits at adapter position i + 1.
        this.items.add(new FleuronHeaderItem());
        for (int i = 0; i < list.size(); i++) {
            BookViewItem item = new BookViewItem(list.get(i));
            LibraryRowType type = LibraryRowType.EMPTY;
            // Every book except the last is ORDINARY and the last is EMPTY, e.g. three books give
            // ORDINARY, ORDINARY, EMPTY.
            if (i != list.size() - 1) {
                type = LibraryRowType.ORDINARY;
            }
            item.setRowType(type);
            item.setOnline(this.isOnline);
            this.items.add(item);
        }
        // A fresh adapter replaces the old one, so each reload rebinds the whole list.
        this.adapter = new UnsupportedBooksAdapter(getActivity(), this.items, this.itemListener);
        this.recyclerView.setAdapter(this.adapter);
    }
}
