/*
 * Binds one row of book items into recycled views inflated from home_shoveler_item. Each holder
 * shows a title, a progress percentage, a sample badge and a cover that loads asynchronously.
 * State shared by every holder lives on the adapter: the context, the offline flag read once at
 * construction, whether the row was shown before, and a single click forwarder that looks up the
 * current listener on each click. DiffCallback compares a snapshot of the old items with new ones,
 * so DiffUtil can work out which rows moved or changed.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.klite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of one horizontal shoveler row: a cover, title and reading progress per book.
 */
public final class ShovelerAdapter extends RecyclerView.Adapter<ShovelerAdapter.ViewHolder> {

    /**
     * Receives the item whose row was tapped.
     */
    public interface OnShovelerItemClickListener {
        void onItemClick(ShovelerItem item);
    }

    /**
     * Used for inflating views, loading covers and loading the fade-in animation.
     */
    Context context;
    /** The adapter's own list; rebinds swap its contents in place. */
    List<ShovelerItem> items;
    /** While offline, items that can't be read offline are shown dimmed. */
    boolean offline;
    /**
     * Set when the row was already shown once, so the covers appear without the fade-in.
     */
    private final boolean shown;
    /**
     * Null until a caller sets it; the forwarder drops clicks that arrive while it is null.
     */
    public OnShovelerItemClickListener itemClickListener;
    /**
     * Given to every holder; reads itemClickListener at click time, so it can be set after the
     * adapter is built.
     */
    private final OnShovelerItemClickListener clickForwarder = new ShovelerClickForwarder(this);

    public ShovelerAdapter(Context context, boolean shown, List<ShovelerItem> items) {
        this.context = context;
        this.shown = shown;
        // A copy, so later changes to the caller's list do not reach the adapter.
        this.items = new ArrayList<>(items);
        // Read only here, so a network change during the adapter's life does not dim or brighten
        // rows.
        this.offline = !NetworkUtils.isOnline(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself; the parent is still
        // passed so the layout params from the XML apply.
        View view = LayoutInflater.from(context).inflate(R.layout.home_shoveler_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // Every holder gets the one shared forwarder rather than the listener itself.
        holder.clickListener = clickForwarder;
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    /**
     * Items are the same book when ASIN and sample flag match; their contents are the same when
     * the items are equal.
     */
    final class DiffCallback extends DiffUtil.Callback {
        private final List<ShovelerItem> oldItems;
        private final List<ShovelerItem> newItems;

        DiffCallback(List<ShovelerItem> oldItems, List<ShovelerItem> newItems) {
            // Copied because the adapter swaps its own list's contents in place, which would
            // otherwise change this snapshot while DiffUtil reads it.
            this.oldItems = new ArrayList<>(oldItems);
            this.newItems = newItems;
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        @Override
        public boolean areItemsTheSame(int oldPosition, int newPosition) {
            ShovelerItem oldItem = oldItems.get(oldPosition);
            ShovelerItem newItem = newItems.get(newPosition);
            // A sample and the full book with the same ASIN count as separate rows.
            return StringUtils2.equals(oldItem.getAsin(), newItem.getAsin())
                    && oldItem.isSample() == newItem.isSample();
        }

        @Override
        public boolean areContentsTheSame(int oldPosition, int newPosition) {
            // Relies on ShovelerItem.equals; a content difference makes DiffUtil rebind the same
            // row.
            return oldItems.get(oldPosition).equals(newItems.get(newPosition));
        }
    }

    final class ViewHolder extends RecyclerView.ViewHolder {
        OnShovelerItemClickListener clickListener;
        final View coverPlaceholder;
        final ImageView cover;
        final TextView title;
        final TextView progress;
        final TextView sampleBadge;
        /** The item the holder shows now; a cover that loads after a rebind is dropped. */
        private ShovelerItem boundItem;

        ViewHolder(View view) {
            super(view);
            coverPlaceholder = view.findViewById(R.id.shoveler_item_cover_placeholder);
            cover = (ImageView) view.findViewById(R.id.shoveler_item_cover);
            title = (TextView) view.findViewById(R.id.shoveler_item_title);
            progress = (TextView) view.findViewById(R.id.shoveler_item_progress);
            sampleBadge = (TextView) view.findViewById(R.id.shoveler_item_sample_badge);
        }

        final void bind(final ShovelerItem item) {
            // Recorded first, so a cover callback left over from an earlier bind of this holder
            // sees the mismatch.
            boundItem = item;
            title.setText(item.getSubtitle());
            itemView.setContentDescription(item.getSubtitle() + ", " + item.getAuthorsLine());

            Integer rank = item.getRank();
            // Progress shows only when a rank exists; for example, rank 42 shows "42%".
            progress.setVisibility(rank != null ? View.VISIBLE : View.GONE);
            if (rank != null) {
                progress.setText(rank + "%");
            }
            sampleBadge.setVisibility(item.isSample() ? View.VISIBLE : View.GONE);
            // Rows are dimmed to half opacity only while offline and only when the item is not
            // available; when online, every row is fully opaque.
            itemView.setAlpha(offline && !item.isAvailable() ? 0.5f : 1.0f);

            // Reset before loading, so a recycled holder shows the placeholder instead of the
            // previous book's cover until the new one arrives.
            coverPlaceholder.setVisibility(View.VISIBLE);
            cover.setVisibility(View.INVISIBLE);
            item.loadImage(context, new ImageLoader.BitmapCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    // Identity check: the callback belongs to the item bound when loading began,
                    // and a holder rebound since then ignores it.
                    if (boundItem != item) {
                        return;
                    }
                    ImageLoader.setImageHidingPlaceholder(coverPlaceholder, cover, bitmap);
                    if (!shown) {
                        cover.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
                    }
                }
            });

            // A new listener on every bind captures this item; it calls through the holder's
            // clickListener, which is the shared forwarder.
            itemView.setOnClickListener(new ShovelerItemClickListener(this, item));
        }
    }
}
