/*
 * Adapter for the unsupported-books list over a fixed item list supplied by the caller. View types
 * are item types minus one. The fleuron header type gets a NotSupportedHeaderViewHolder and every
 * other type a book row. A notice string is passed to each holder only when the Kindle app is
 * installed.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.amazon.klite.R;

import java.util.List;

public final class UnsupportedBooksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<LibraryItem> items;
    private LayoutInflater layoutInflater;
    private BookActionListener listener;

    public UnsupportedBooksAdapter(Context context2, List<LibraryItem> items2, BookActionListener listener2) {
        this.context = context2;
        this.items = items2;
        this.layoutInflater = LayoutInflater.from(context2);
        this.listener = listener2;
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final int getItemViewType(int position) {
        return this.items.get(position).getItemType() - 1;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int it) {
        if (it == LibraryItem.ItemType.FLEURON_HEADER - 1) {
            // The header's count is the list size at the moment the holder is created.
            return new NotSupportedHeaderViewHolder(this.context, getItemCount(), this.layoutInflater.inflate(R.layout.collection_not_supported_item_header_view, parent, false));
        }
        return new BookViewHolder(this.layoutInflater.inflate(R.layout.collection_book_item_view, parent, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Installation is rechecked on every bind, so the notice follows the current state.
        String quickActionNotice = AppUtils.isKindleInstalled(this.context) ? this.context.getString(R.string.unsupported_books_item_clickable_text) : null;
        ((LibraryItemHolder) viewHolder).bind(this.context, this.items.get(position), this.listener, quickActionNotice);
    }
}
