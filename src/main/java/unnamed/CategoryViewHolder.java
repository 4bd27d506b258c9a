/*
 * Holds one category tab's title and divider and forwards taps on the whole row to the listener as
 * an adapter position; the adapter sets that listener when binding.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.amazon.klite.R;

/**
 * View holder for a single category tab.
 */
public final class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    TextView title;
    View divider;
    OnCategoryClickListener listener;

    public CategoryViewHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.category_tab_title);
        divider = itemView.findViewById(R.id.category_tab_lower_divider);
        itemView.setOnClickListener(this);
    }

    public interface OnCategoryClickListener {
        void onCategorySelected(int position);
    }

    @Override
    public void onClick(View v) {
        int position = getAdapterPosition();
        // getAdapterPosition returns a negative value while the holder is being removed or its
        // data is pending, so such taps are dropped.
        if (position < 0) {
            // Invalid position
            return;
        }
        listener.onCategorySelected(position);
    }
}
