/*
 * Base spinner adapter over a list of SpinnerOption values, where subclasses fill in each
 * drop-down row. The closed spinner gets a fresh view inflated from a fixed layout resource.
 * getDropDownView inflates itemLayoutResId for each row, collapses separator entries with hideView
 * and passes every other option to bindDropDownView. Item ids are list positions. Observers are
 * not stored, so this class never notifies a spinner that the list changed.
 */
package unnamed;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import java.util.List;

public abstract class ItemSpinnerAdapter implements SpinnerAdapter {
    protected int itemLayoutResId;
    protected List<SpinnerOption> items;
    protected Context context;

    /**
     * Fills the freshly inflated row for a non-separator option and returns the view to display.
     */
    public abstract View bindDropDownView(SpinnerOption spinnerOption, View view);

    public ItemSpinnerAdapter(Context context2, int i, List<SpinnerOption> list) {
        this.context = context2;
        this.itemLayoutResId = i;
        this.items = list;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return (long) i;
    }

    @Override
    public int getItemViewType(int i) {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return this.items.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Ignores the position and the recycled view and inflates a new view from a fixed layout
        // resource id on every call.
        return LayoutInflater.from(this.context).inflate(17367043, viewGroup, false);
    }

    @Override
    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        SpinnerOption spinnerOption = this.items.get(i);
        // Inflates with no parent, so the layout root's own layout parameters are not applied, and
        // the recycled view is never reused.
        View inflate = LayoutInflater.from(this.context).inflate(this.itemLayoutResId, (ViewGroup) null);
        // Separators still return a view, because the spinner expects one for each position, but
        // that view is collapsed instead of bound.
        if (spinnerOption.kind == SpinnerOption.ItemKind.SEPARATOR) {
            return hideView(inflate);
        }
        return bindDropDownView(spinnerOption, inflate);
    }

    // Collapses the row so it takes up no visible space in the drop-down.
    protected static View hideView(View view) {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-2, -2);
        layoutParams.height = 1;
        view.setLayoutParams(layoutParams);
        view.setVisibility(8);
        return view;
    }
}
