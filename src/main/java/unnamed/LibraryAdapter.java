/*
 * Feeds the library RecyclerView from a LibraryManager, which supplies all item counts and items.
 * The constructor sets itself up as the manager's change listener. It turns load starts,
 * single-item updates and list swaps into RecyclerView notifications, and passes each one on to
 * the BookActionListener as onLibraryChanged. View types are the item type minus one: footer and
 * padded-header types get their own holders, and every other type is shown as a book row. Binding
 * passes an extra notice string only while search is active.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.amazon.klite.R;

import java.util.List;

public final class LibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static String TAG = "LibraryRecyclerViewAdapter";
    public LibraryManager collection;
    private BookActionListener listener;
    private LayoutInflater inflater;
    boolean active = true;
    private LibraryFragment fragment;

    public LibraryAdapter(LibraryFragment fragment2, LibraryManager collection2, BookActionListener listener2) {
        final LibraryAdapter adapter = this;
        this.fragment = fragment2;
        this.collection = collection2;
        this.listener = listener2;
        this.inflater = LayoutInflater.from(fragment2.getActivity());
        // Overwrites whatever listener the manager had, so only the most recently built adapter
        // hears its changes.
        this.collection.listener = new LibraryManager.LibraryListener() {
            @Override
            public final void onLoadStarted() {
                adapter.notifyDataSetChanged();
                if (LibraryAdapter.this.listener != null) {
                    LibraryAdapter.this.listener.onLibraryChanged();
                }
            }

            @Override
            public final void onItemUpdated(int position) {
                adapter.notifyItemChanged(position);
                if (LibraryAdapter.this.listener != null) {
                    LibraryAdapter.this.listener.onLibraryChanged();
                }
            }

            @Override
            public final void onItemsChanged(List<LibraryItem> oldItems, List<LibraryItem> newItems, boolean animate) {
                // DiffUtil compares the two lists through LibraryDiffCallback and sends
                // fine-grained insert, remove, move and change events to this adapter. The animate
                // flag is passed as calculateDiff's detectMoves argument.
                DiffUtil.calculateDiff(new LibraryDiffCallback(oldItems, newItems), animate).dispatchUpdatesTo(adapter);
                if (LibraryAdapter.this.listener != null) {
                    LibraryAdapter.this.listener.onLibraryChanged();
                }
            }
        };
        // The first load is triggered only for an uninitialised manager. This happens after the
        // listener is installed, so the load's callbacks reach this adapter.
        if (!this.collection.isInitialized()) {
            this.collection.reset();
        }
    }

    @Override
    public final int getItemCount() {
        return this.collection.getItemCount();
    }

    @Override
    public final int getItemViewType(int position) {
        // View types are item types shifted down by one; onCreateViewHolder compares against the
        // same shifted values, e.g. FOOTER - 1.
        return this.collection.getItem(position).getItemType() - 1;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int it) {
        // The unsupported count is read once, when the holder is created. Because the footer's
        // bind does nothing, a recycled footer keeps the count it was built with.
        if (it == LibraryItem.ItemType.FOOTER - 1) {
            int count = this.collection.getUnsupportedCount();
            return new NotSupportedFooterViewHolder(this.fragment, this.inflater.inflate(R.layout.collection_not_supported_item_footer_view, parent, false), count);
        } else if (it == LibraryItem.ItemType.PADDED_HEADER - 1) {
            // Padded header rows only provide spacing, so their holder ignores binding.
            return new LibraryItemHolder(this.inflater.inflate(R.layout.collection_padded_header_view, parent, false)) {
                @Override
                public final void bind(Context context, LibraryItem item, BookActionListener l, String s) {
                }
            };
        } else {
            return new BookViewHolder(this.inflater.inflate(R.layout.collection_book_item_view, parent, false));
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int it) {
        String quickActionNotice;
        Resources resources = this.fragment.getActivity().getResources();
        // Every bound holder gets the search notice while search is active, and null otherwise.
        if (this.fragment.sortFilterController.searchActive) {
            quickActionNotice = resources.getString(R.string.library_kfa_notice_more);
        } else {
            quickActionNotice = null;
        }
        ((LibraryItemHolder) viewHolder).bind(this.fragment.getActivity(), this.collection.getItem(it), this.listener, quickActionNotice);
    }

    /**
     * Clears the query by passing null, then reloads the manager with true as the reload flag.
     */
    public final void resetSearch() {
        this.collection.setSearchQuery((String) null);
        this.collection.reload(true);
    }
}
