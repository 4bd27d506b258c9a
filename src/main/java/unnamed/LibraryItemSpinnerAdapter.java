package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.amazon.klite.R;

import java.util.List;

/**
 * Provides an adapter for converting instances of {@code SpinnerOption} for
 * library items into views for the item's overflow {@code Spinner}.
 */
public final class LibraryItemSpinnerAdapter extends ItemSpinnerAdapter {
    /**
     * Every option is inflated from the library item spinner layout.
     */
    public LibraryItemSpinnerAdapter(Context context, List<SpinnerOption> items) {
        super(context, R.layout.spinner_library_item_view, items);
    }

    @Override
    public final View bindDropDownView(SpinnerOption item, View view) {
        // The text view is forced visible each time because recycled drop-down views may come in
        // with it hidden.
        TextView textView = (TextView)view.findViewById(R.id.library_item_spinner_text_view);
        textView.setVisibility(View.VISIBLE);
        textView.setText(item.label);

        return view;
    }
}
