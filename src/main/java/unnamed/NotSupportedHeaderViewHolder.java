/*
 * Header row for the unsupported-books list. It describes the count and offers a button that opens
 * the Kindle app, labelled for opening or downloading depending on whether the app is installed.
 * The view is tagged FLEURON, so LibraryDividerDecoration draws the fleuron divider beneath it.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.amazon.klite.R;

public final class NotSupportedHeaderViewHolder extends LibraryItemHolder {
    public NotSupportedHeaderViewHolder(Context context, int itemCount, View view) {
        super(view);
        ((TextView) view.findViewById(R.id.collection_item_unsupported_header_description)).setText(context.getResources().getQuantityString(R.plurals.unsupported_books_header_item_description, itemCount));
        Button button = (Button) view.findViewById(R.id.collection_item_unsupported_header_button);
        // Installation is checked only when the holder is built, so the label does not follow
        // later installs.
        button.setText(context.getString(AppUtils.isKindleInstalled(context) ? R.string.unsupported_books_header_button_open_kindle : R.string.unsupported_books_header_button_download_kindle));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AppUtils.openKindle(context);
            }
        });
        view.setTag(LibraryRowType.FLEURON);
    }

    @Override
    public final void bind(Context context, LibraryItem item, BookActionListener listener, String quickActionNotice) {
    }
}
