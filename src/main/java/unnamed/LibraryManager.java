/*
 * Singleton that owns the paged list of library rows shown in the UI, the current filter, sort and
 * search state, and the listener told about changes. reset, reload and loadFromOffset all go
 * through loadItems. loadItems queries LibraryDatabase.getBooksInRange with the state, wraps each
 * book in a BookViewItem, may add a header or a footer, and reports changes through
 * LibraryListener. Filter and sort choices are saved to Preferences by setFilter and read back
 * whenever a default FilterState is built. setSearchQuery swaps in a separate search state and
 * keeps the browse state aside; reload restores it once the query is null again.
 */
package unnamed;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Manages library state and UI updates
 */
public class LibraryManager {
    /**
     * Interface for UI updates
     */
    public interface LibraryListener {
        /**
         * Called when an item at the given position has been updated in place
         */
        void onItemUpdated(int position);
        
        /**
         * Called when items have changed and a full or partial refresh is needed
         */
        void onItemsChanged(List<LibraryItem> oldItems, List<LibraryItem> newItems, boolean fullRefresh);
        
        /**
         * Called after the library has been reset and reloaded
         */
        void onLoadStarted();
    }
    
    /**
     * Callback for when the items have been reloaded from the first page
     */
    public interface FilterResetCallback {
        /**
         * Called after the items have been reloaded
         */
        void onFiltersReset();
    }
    
    /**
     * State for library filtering and pagination
     */
    public final class FilterState {
        // Pagination
        public int pageSize;
        /**
         * Row offset of the next page to query; set by loadFromOffset and reset to 0 by reload.
         */
        public int offset;
        
        // Book filtering
        public LibraryDatabase.SampleFilter filterType;
        public String language;
        public SortOrder sortOrder;
        public boolean sortAscending;
        public Set<LibraryFilter.SupportStatus> statuses;

        // Download filtering
        public boolean fullyDownloaded;

        /**
         * Defaults are page size 10, offset 0, any sample type, recency, descending, and supported
         * books only; with loadFromPreferences, filter, language, sort, downloaded-only and
         * direction come from saved preferences, while statuses and page size always keep their
         * defaults.
         */
        FilterState(boolean loadFromPreferences) {
            this.pageSize = 10;
            this.offset = 0;
            this.filterType = LibraryDatabase.SampleFilter.ANY;
            this.language = null;
            this.sortOrder = SortOrder.RECENCY;
            this.fullyDownloaded = false;
            this.sortAscending = false;
            this.statuses = LibraryFilter.SupportStatus.SUPPORTED_ONLY;
            this.searchQuery = null;
            
            if (loadFromPreferences) {
                Preferences preferences = Preferences.getInstance(context);
                // Enum valueOf throws IllegalArgumentException if the stored string is not a
                // SampleFilter name.
                this.filterType = LibraryDatabase.SampleFilter.valueOf(preferences.getString(PREF_FILTER, LibraryDatabase.SampleFilter.ANY.toString()));
                this.language = preferences.getString(PREF_LANGUAGE, null);
                this.sortOrder = SortOrder.fromName(preferences.getString(PREF_SORT, null), SortOrder.getDefault());
                this.fullyDownloaded = preferences.getBoolean(PREF_FULLY_DOWNLOADED, false);
                this.sortAscending = preferences.getBoolean(PREF_SORT_ASC, false);
            }
        }
        
        // Search query
        public String searchQuery;
    }
    
    // Constants
    private static final LibraryDatabase.SampleFilter defaultFilter = LibraryDatabase.SampleFilter.ANY;
    
    // Singleton instance
    private static LibraryManager instance;
    
    // Current filter state
    public FilterState state;
    private FilterState savedState = null;

    // Library items
    private List<LibraryItem> items;
    private int totalCount;
    private Integer unsupportedCount;
    
    // UI state
    private boolean endReached;
    private boolean initialized;
    boolean selectable;
    private boolean hideSamples;
    
    /**
     * Report whether any filters are currently active
     */
    public final boolean hasActiveFilter() {
        // Sort order and direction do not count as filters here.
        return (state.fullyDownloaded ||
                state.filterType != LibraryDatabase.SampleFilter.ANY ||
                state.language != null);
    }
    
    /**
     * Determine if header should be shown
     */
    public final boolean shouldShowHeader() {
        // The header is shown only while some filter differs from the defaults, and never while
        // hideSamples is set.
        return !hideSamples && (state.filterType != defaultFilter || state.fullyDownloaded || state.language != null);
    }
    
    /**
     * UI listener
     */
    LibraryListener listener;
    
    /**
     * Filter reset callback
     */
    FilterResetCallback resetCallback;
    
    // Selection state
    Integer selectedIndex;
    
    // Context
    private Context context;
    
    // Database
    public LibraryDatabase library;
    
    // Preference keys
    private static final String PREF_FILTER = "filter";
    private static final String PREF_LANGUAGE = "language";
    private static final String PREF_SORT = "sort_order";
    private static final String PREF_FULLY_DOWNLOADED = "fully_downloaded";
    private static final String PREF_SORT_ASC = "sort_ascending";

    /**
     * context must be assigned before createDefaultState, since the inner FilterState reads it to
     * open Preferences.
     */
    private LibraryManager(Context context, LibraryDatabase library) {
        this.items = new ArrayList<>();
        this.totalCount = 0;
        this.endReached = false;
        this.initialized = false;
        this.selectable = true;
        
        this.context = context;
        this.state = createDefaultState();
        this.library = library;
    }
    
    /**
     * Create default filter state
     */
    private FilterState createDefaultState() {
        return new FilterState(true);
    }

    /**
     * Get singleton instance
     */
    public static LibraryManager getInstance(Context context) {
        // Only the first call's context is used; later calls return the existing instance and
        // ignore their argument.
        if (instance == null) {
            synchronized (LibraryManager.class) {
                if (instance == null) {
                    LibraryDatabase db = LibraryDatabase.getInstance(context);
                    instance = new LibraryManager(context, db);
                }
            }
        }
        return instance;
    }

    /**
     * Reset the singleton instance
     */
    public static void resetInstance() {
        // The next getInstance builds a new manager, which reads the saved preferences again.
        instance = null;
    }

    /**
     * Check if initialized
     */
    public final synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Check if end reached
     */
    public final synchronized boolean isEndReached() {
        return endReached;
    }

    /**
     * Get total items count
     */
    public final synchronized int getItemCount() {
        return items.size();
    }

    public final synchronized int getTotalCount() {
        return totalCount;
    }

    /**
     * Get item at position
     */
    public final synchronized LibraryItem getItem(int position) {
        // Returns null instead of throwing for an out-of-range position; loadItems depends on this
        // when it inspects the last row.
        if (items != null && position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    /**
     * Reset library state
     */
    public final synchronized void reset() {
        // Replaces the state, including any active search, with defaults from preferences, leaving
        // savedState untouched; loadItems sends onItemsChanged before onLoadStarted is called.
        this.endReached = false;
        this.state = createDefaultState();
        loadItems(state, false);
        this.initialized = true;
        if (listener != null) {
            listener.onLoadStarted();
        }
    }

    /**
     * Load items from offset
     */
    public final synchronized void loadFromOffset(int offset) {
        // Once a page comes back short, further offsets are ignored until reset or reload clears
        // endReached.
        if (this.endReached) {
            return;
        }
        this.state.offset = offset;
        loadItems(state, true);
    }

    /**
     * Load items based on filter state
     */
    private void loadItems(FilterState filter, boolean append) {
        // Get books based on filter
        boolean noQuery = filter.searchQuery != null && StringUtils2.isBlank(filter.searchQuery);
        // A query that is not null but blank loads nothing without touching the database; a null
        // query means ordinary browsing.
        List<BookState> books =
            noQuery ? new ArrayList<>() :
            library.getBooksInRange(
                filter.pageSize,
                filter.offset,
                filter.sortOrder,
                filter.sortAscending,
                filter.filterType,
                filter.language,
                filter.statuses,
                filter.searchQuery,
                filter.fullyDownloaded ? FullBookDownloadManager.DownloadStatus.FULLY_DOWNLOADED : null,
                LibraryDatabase.RemovedFromDeviceFilter.NOT_REMOVED,
                0);

        // Process books into items
        List<LibraryItem> booksList = new ArrayList<>();
        // Every book becomes an ORDINARY row whose online flag mirrors selectable.
        for (BookState book : books) {
            BookViewItem item = new BookViewItem(book);
            item.setRowType(LibraryRowType.ORDINARY);
            item.setOnline(selectable);
            booksList.add(item);
        }
        
        // Update total count
        if (!append) {
            // totalCount counts only book rows loaded so far; pages of 10, 10 and 4 give 24, and a
            // fresh load starts again from 0.
            totalCount = 0;
        }
        totalCount += books.size();
        
        // Add header if needed
        if (!append && shouldShowHeader()) {
            // The header goes in only on a fresh load, always at index 0.
            booksList.add(0, new PaddedHeaderItem());
        }

        // Update items
        if (append) {
            // Appended pages do not notify the listener.
            items.addAll(booksList);
        }
        else {
            // Copies the rows before clearing, so the listener gets the true old list next to the
            // new one.
            List<LibraryItem> oldItems = new ArrayList<>(items);
            items.clear();
            items.addAll(booksList);

            if (listener != null) {
                listener.onItemsChanged(oldItems, booksList, true);
            }
        }

        // Check if we've reached the end
        endReached = booksList.size() < filter.pageSize;

        // Add footer if at end
        if (endReached && getUnsupportedCount() != 0 && !hideSamples && !hasActiveFilter() && !items.isEmpty()) {
            LibraryItem lastItem = getItem(items.size() - 1);
            if (lastItem != null) {
                if (lastItem instanceof BookViewItem) {
                    lastItem.setRowType(LibraryRowType.FLEURON);
                }
                FooterItem footer = new FooterItem();
                List<LibraryItem> oldItems = new ArrayList<>(items);
                items.add(footer);

                if (listener != null) {
                    listener.onItemsChanged(oldItems, items, false);
                }
            }
        }
    }

    /**
     * Update filters
     */
    public final synchronized void setFilter(LibraryDatabase.SampleFilter filter, SortOrder sortOrder, boolean fullyDownloaded, String lang) {
        // Each known sort has a fixed direction: title and author ascending, the others
        // descending. Any other value leaves the sort unchanged in memory, but it is still saved
        // by the last line.
        if (sortOrder == SortOrder.LAST_OPENED) {
            state.sortOrder = SortOrder.LAST_OPENED;
            state.sortAscending = false;
        } else if (sortOrder == SortOrder.TITLE) {
            state.sortOrder = SortOrder.TITLE;
            state.sortAscending = true;
        } else if (sortOrder == SortOrder.AUTHOR) {
            state.sortOrder = SortOrder.AUTHOR;
            state.sortAscending = true;
        } else if (sortOrder == SortOrder.RECENCY) {
            state.sortOrder = SortOrder.RECENCY;
            state.sortAscending = false;
        } else if (sortOrder == SortOrder.PURCHASE_DATE) {
            state.sortOrder = SortOrder.PURCHASE_DATE;
            state.sortAscending = false;
        }

        // Only updates and saves the state; nothing is reloaded until reload or reset is called.
        state.language = lang;
        state.filterType = filter;
        state.fullyDownloaded = fullyDownloaded;
        
        // Saved so the next default FilterState, built by reset or a new instance, restores these
        // choices.
        Preferences.getInstance(context).setString(PREF_FILTER, filter.toString());
        Preferences.getInstance(context).setString(PREF_LANGUAGE, lang);
        Preferences.getInstance(context).setBoolean(PREF_FULLY_DOWNLOADED, fullyDownloaded);
        Preferences.getInstance(context).setBoolean(PREF_SORT_ASC, state.sortAscending);
        Preferences.getInstance(context).setString(PREF_SORT, sortOrder.toString());
    }

    /**
     * Update a specific book
     */
    public final synchronized void updateBook(BookTarget target) {
        // Find the book in items
        Pair<BookViewItem, Integer> found = null;
        // Linear search that stops at the first book row with the target's identity; header and
        // footer rows are skipped.
        for (int i = 0; i < items.size(); i++) {
            LibraryItem item = items.get(i);
            if (item.getItemType() == LibraryItem.ItemType.BOOK) {
                BookViewItem book = (BookViewItem) item;
                if (book.book.bookId.equals(target)) {
                    found = new Pair<>(book, i);
                    break;
                }
            }
        }

        // Exit if not found
        if (found == null) {
            return;
        }

        // Update the book
        BookViewItem bookViewItem = found.first;
        int foundIndex = found.second;

        // If the book is no longer in the database, the row keeps its old data and no callback
        // fires.
        BookState updatedBook = library.getBook(target.asin, target.sample);
        if (updatedBook == null) {
            return;
        }
        // Changes the row in place and reports only its index, not a list diff.
        bookViewItem.book = updatedBook;

        if (listener != null) {
            listener.onItemUpdated(foundIndex);
        }
    }

    /**
     * Remove a book
     */
    public final void removeBook(BookTarget target) {
        // Stops at the first match; the break is needed because changing the list inside a
        // for-each would make the next iteration throw ConcurrentModificationException. The
        // listener receives the live items list as its new list.
        for (LibraryItem item : items) {
            if (item.getItemType() == LibraryItem.ItemType.BOOK) {
                BookViewItem book = (BookViewItem) item;
                if (book.book.bookId.equals(target)) {
                    List<LibraryItem> oldItems = new ArrayList<>(items);
                    items.remove(item);
                    totalCount -= 1;
                    
                    if (listener != null) {
                        listener.onItemsChanged(oldItems, items, false);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Set whether the header and footer rows are suppressed
     */
    public final synchronized void setHideSamples(boolean hide) {
        this.hideSamples = hide;
    }

    /**
     * Get filter type
     */
    public final synchronized LibraryDatabase.SampleFilter getFilterType() {
        return state.filterType;
    }

    /**
     * Get language filter
     */
    public final synchronized String getLanguage() {
        return state.language;
    }

    /**
     * Get sort order
     */
    public final synchronized int getSortOrder() {
        return state.sortOrder.value;
    }

    /**
     * Get unsupported count
     */
    public final int getUnsupportedCount() {
        // Queried once and cached; reload clears the cache on its full-reload path.
        if (unsupportedCount == null) {
            unsupportedCount = library.getBooksBySupportStatus(LibraryFilter.SupportStatus.UNSUPPORTED).size();
        }
        return unsupportedCount;
    }

    /**
     * Set search query
     */
    public final void setSearchQuery(String query) {
        // Entering search keeps the browse state aside and starts from a fresh state sorted by
        // title. For example, query "a" after null saves the state; a later "ab" just updates the
        // query.
        if (query != null && state.searchQuery == null) {
            savedState = state;
            state = new FilterState(false);
            state.sortOrder = SortOrder.TITLE;
        }
        
        state.searchQuery = query;
        
        // A blank query shows supported books only; a non-blank one shows both supported and
        // unsupported books.
        if (StringUtils2.isBlank(query)) {
            state.statuses = LibraryFilter.SupportStatus.SUPPORTED_ONLY;
        }
        else {
            state.statuses = LibraryFilter.SupportStatus.VERIFIED_STATUSES;
        }
    }

    /**
     * Reload library
     */
    public final synchronized void reload(boolean forceReset) {
        // Restores the browse state only after the query has been set back to null.
        if (savedState != null && state.searchQuery == null) {
            state = savedState;
            savedState = null;
        }

        // Recency order always forces a full reload from the first page.
        boolean byRecency = state.sortOrder == SortOrder.RECENCY;
        if (items == null) {
            reset();
            return;
        }

        // Clears endReached, the cached unsupported count and the offset, reloads the first page,
        // and then tells resetCallback.
        if (forceReset || byRecency) {
            endReached = false;
            unsupportedCount = null;
            state.offset = 0;
            loadItems(state, false);
            
            if (resetCallback != null) {
                resetCallback.onFiltersReset();
            }
        } else {
            // Refresh selected item if any
            boolean hasSelection = selectedIndex != null && selectedIndex >= 0 && selectedIndex < items.size();
            // Otherwise only the selected row is re-read; selectedIndex must point at a book row,
            // since the cast below fails for a header or footer.
            if (hasSelection) {
                BookViewItem item = (BookViewItem) items.get(selectedIndex);
                BookState book = item.book;
                BookState updatedBook = library.getBook(book.bookId.asin, book.bookId.sample);

                if (updatedBook != null) {
                    BookViewItem newItem = new BookViewItem(updatedBook);
                    List<LibraryItem> oldItems = new ArrayList<>(items);
                    items.set(selectedIndex, newItem);
                    
                    if (listener != null) {
                        listener.onItemsChanged(oldItems, items, false);
                    }
                }
            }
            // The selection is dropped whether or not the row was refreshed.
            selectedIndex = null;
        }
    }
}
