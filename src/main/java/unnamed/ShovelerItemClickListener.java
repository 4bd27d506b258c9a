/*
 * Made anew on each bind with the holder and the item. The item is fixed at that point, but the
 * holder's clickListener is read only when the click happens.
 */
package unnamed;

import android.view.View;

/**
 * Click handler for a single item. It does nothing if the holder has no listener set.
 */
final class ShovelerItemClickListener implements View.OnClickListener {
    final ShovelerAdapter.ViewHolder holder;
    final ShovelerItem item;

    ShovelerItemClickListener(ShovelerAdapter.ViewHolder aholder, ShovelerItem aitem) {
        holder = aholder;
        item = aitem;
    }

    @Override
    public final void onClick(View view) {
        if (holder.clickListener != null) {
            holder.clickListener.onItemClick(item);
        }
    }
}
