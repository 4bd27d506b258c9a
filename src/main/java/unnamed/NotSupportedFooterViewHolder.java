/*
 * Footer row that says how many library items are unsupported, with a clickable line that opens
 * UnsupportedBooksFragment in the library's child container. The count, the texts and the
 * accessibility description are all set once in the constructor, which is why bind does nothing.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.amazon.klite.R;

import java.util.ArrayList;
import java.util.List;

public final class NotSupportedFooterViewHolder extends LibraryItemHolder {
    public NotSupportedFooterViewHolder(LibraryFragment fragment, View itemView, int itemCount) {
        super(itemView);
        ((TextView) itemView.findViewById(R.id.collectionItemNotSupportedTitle)).setText(fragment.getResources().getQuantityString(R.plurals.library_item_not_supported_title_text, itemCount, new Object[]{Integer.valueOf(itemCount)}));
        TextView clickableText = (TextView) itemView.findViewById(R.id.collectionItemNotSupportedClickableText);
        // The plural form of the clickable text is chosen by the count but takes no format
        // argument.
        clickableText.setText(fragment.getResources().getQuantityString(R.plurals.library_item_not_supported_clickable_text, itemCount));
        clickableText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                LibraryFragment libraryFragment = fragment;
                UnsupportedBooksFragment unsupportedBooksFragment = new UnsupportedBooksFragment();
                // addToBackStack lets Back return to the library. commitAllowingStateLoss lets the
                // swap go through even after the activity has saved its state, though the change
                // can then be lost on restore.
                libraryFragment.getChildFragmentManager().beginTransaction().replace(R.id.library_child_fragment_container, unsupportedBooksFragment, null).addToBackStack(null).commitAllowingStateLoss();
                // getView is null before the view exists or after it is destroyed, so focus is
                // cleared only when there is a view.
                if (libraryFragment.getView() != null) {
                    ViewUtils.clearFocus(libraryFragment.getView());
                }
            }
        });
        // The title and the action are joined with ". " into one content description, so a screen
        // reader announces the row as a single item.
        List<String> contentDescription = new ArrayList<>();
        contentDescription.add(fragment.getResources().getQuantityString(R.plurals.library_item_not_supported_title_description, itemCount, new Object[]{Integer.valueOf(itemCount)}));
        contentDescription.add(fragment.getResources().getQuantityString(R.plurals.library_item_not_supported_clickable_text_description, itemCount));
        itemView.setContentDescription(StringUtils2.join(contentDescription, ". "));
    }

    @Override
    public final void bind(Context context, LibraryItem item, BookActionListener listener, String quickActionNotice) {
    }
}
