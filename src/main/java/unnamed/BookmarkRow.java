/*
 * Builds one bookmark entry in a notebook list. It inflates or reuses the row view, fills in the
 * bookmark text, and sends taps on the selection area and the dismiss button to the adapter
 * listener. Selectability is checked again on each bind and each click through
 * listener.isItemSelectable, so both the text color and the value reported on selection follow the
 * listener's current state.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.klite.R;

final class BookmarkRow extends BookmarkRow2  {
    /** Position of this bookmark. */
    final int position;

    final BookmarkAdapter.AdapterListener listener;
    private final String text;

    BookmarkRow(Bookmark bookmark, BookmarkAdapter.AdapterListener listener, Context context, LayoutInflater inflater, boolean selected,
                String id, int dayTextColor, int nightTextColor) {
        super(context, inflater, selected, id, dayTextColor, nightTextColor);
        this.listener = listener;
        this.text = bookmark.text;
        position = bookmark.position;
    }

    /**
     * @return true if this row is selectable in the current selection mode.
     */
    private boolean isSelectable() {
        // When the selected flag is false, the row is always selectable; otherwise the listener
        // decides for this position.
        return !selected || listener.isItemSelectable(position);
    }

    @Override
    final int getViewType() {
        return isSelectable() ? BookmarkAdapter.ViewType.TYPE_CHAPTER : BookmarkAdapter.ViewType.TYPE_HEADER;
    }

    @Override
    final View bindView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.notebook_item_bookmark, parent, false);
        }

        TextView bookmarkView = convertView.findViewById(R.id.bookmark_text);
        LinearLayout bookmarkBoundary = convertView.findViewById(R.id.bookmark_selection_area);
        Button dismissButton = convertView.findViewById(R.id.bookmark_dismiss_button);

        // Empty text falls back to a localized placeholder in italics, so the row is never blank.
        if (StringUtils2.isEmpty(text)) {
            bookmarkView.setText(context.getString(R.string.notebook_snippet_fallback));
            bookmarkView.setTypeface(null, Typeface.ITALIC);
        } else {
            bookmarkView.setText(text);
        }
        FontUtils.applyFallbackFont(context, bookId, bookmarkView);
        // Selectable rows use the first color passed to the constructor, and other rows use the
        // second.
        bookmarkView.setTextColor(isSelectable() ? horizontalPadding : verticalPadding);

        bookmarkBoundary.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Selectability is read at click time, not captured when the row was bound.
                listener.onItemSelected(position, isSelectable());
            }
        });
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                listener.onItemDismissed(position);
            }
        });
        return convertView;
    }
}
