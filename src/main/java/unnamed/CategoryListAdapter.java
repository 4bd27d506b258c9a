/*
 * Binds category names to tab views. The category equal to selectedCategory, ignoring case, is
 * shown in bold with its divider visible, and each holder gets the click listener so a tap reports
 * its adapter position.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.klite.R;

import java.util.List;

public final class CategoryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    List<String> categories;
    String selectedCategory;
    private CategoryViewHolder.OnCategoryClickListener listener;

    public CategoryListAdapter(Context context, List<String> categories,
                               CategoryViewHolder.OnCategoryClickListener categoryClickListener) {
        this.context = context;
        this.categories = categories;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The first category starts out selected, so the list must have at least one entry at
        // construction.
        selectedCategory = this.categories.get(0);
        listener = categoryClickListener;
    }

    @Override
    public int getItemCount() {
        // An empty list yields zero tabs.
        if (CollectionUtils.isEmpty(categories)) {
            return 0;
        }
        return categories.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CategoryViewHolder(inflater.inflate(R.layout.category_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CategoryViewHolder) {
            CategoryViewHolder viewHolder = (CategoryViewHolder) holder;
            String category = categories.get(position);
            // The listener is set on every bind because holders are recycled across positions.
            viewHolder.listener = listener;
            viewHolder.title.setText(StringUtils2.normalize(category));
            // The selected category is shown in bold with its divider visible.
            if (category.equalsIgnoreCase(selectedCategory)) {
                viewHolder.title.setTypeface(null, Typeface.BOLD);
                viewHolder.divider.setVisibility(View.VISIBLE);
                // Both branches set the typeface and the divider, so a recycled holder never keeps
                // a previous row's styling.
                return;
            }
            viewHolder.title.setTypeface(null, Typeface.NORMAL);
            viewHolder.divider.setVisibility(View.GONE);
        }
    }
}
