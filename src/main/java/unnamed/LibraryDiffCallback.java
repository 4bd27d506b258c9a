/*
 * Tells DiffUtil how two snapshots of library rows relate. Two rows count as the same item only
 * when both are BOOK rows whose BookState is equal, which means the same bookId, so header and
 * footer rows never match and are treated as removed and reinserted. Contents are then compared
 * with LibraryItem.equals. Both lists are held by reference and must not change while a diff runs.
 */
package unnamed;

import android.support.v7.util.DiffUtil;

import java.util.List;

/**
 * Diff callback for library items
 */
final class LibraryDiffCallback extends DiffUtil.Callback {
    // Old items
    private final List<LibraryItem> oldItems;
    
    // New items
    private final List<LibraryItem> newItems;
    
    LibraryDiffCallback(List<LibraryItem> oldItems, List<LibraryItem> newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }
    
    @Override
    public final int getOldListSize() {
        return oldItems.size();
    }
    
    @Override
    public final int getNewListSize() {
        return newItems.size();
    }
    
    @Override
    public final boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        if (oldItems.get(oldItemPosition).getItemType() == LibraryItem.ItemType.BOOK &&
            newItems.get(newItemPosition).getItemType() == LibraryItem.ItemType.BOOK) {

            BookViewItem oldItem = (BookViewItem) oldItems.get(oldItemPosition);
            BookViewItem newItem = (BookViewItem) newItems.get(newItemPosition);
            // A book whose metadata changed still matches here; areContentsTheSame then decides
            // whether the row is rebound.
            return oldItem.book.equals(newItem.book);
        }
        return false;
    }
    
    @Override
    public final boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
    }
}
