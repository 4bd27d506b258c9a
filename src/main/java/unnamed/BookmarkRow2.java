/*
 * Base for the rows of the bookmark list. It holds the construction state shared by every row plus
 * a mutable selection flag. Each subclass reports its view type and binds, or reuses, its own
 * view.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BookmarkRow2 {
    protected boolean selected;
    protected final Context context;
    protected final LayoutInflater inflater;
    protected final String bookId;
    protected final int horizontalPadding;
    protected final int verticalPadding;

    BookmarkRow2(final Context context, final LayoutInflater inflater, final boolean selected, final String bookId,
                final int horizontal_padding, final int vertical_padding) {
        this.inflater = inflater;
        this.selected = selected;
        this.context = context;
        this.bookId = bookId;
        this.verticalPadding = vertical_padding;
        this.horizontalPadding = horizontal_padding;
    }

    /**
     * Must return one of the 1-based ViewType constants, because the adapter subtracts one to get
     * the list's view type.
     */
    abstract int getViewType();

    abstract View bindView(final View convert_view, final ViewGroup parent);

    final void setSelected(final boolean selected) {
        this.selected = selected;
    }
}
