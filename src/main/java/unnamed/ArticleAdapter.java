/*
 * Binds the adapter's article list into two kinds of rows: a full article row, or an undo row with
 * the title and an undo button for an article in the fragment's selectedArticles. The view type is
 * decided per position from that shared selection set. Whenever the selection changes, the row
 * must be rebound through refreshItem so that RecyclerView swaps the kind of row. Taps on either
 * kind of row go to the ArticleListAdapter listener passed in.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.klite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The lite reads article list. An article that was unbookmarked in the bookmarks view (the
 * fragment's selection) is shown as an undo row until the selection is cleared.
 */
public final class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ARTICLE = 0;
    private static final int TYPE_UNDO = 1;

    /** The adapter's own list; the fragment swaps its contents after a diff. */
    final List<BuzzArticle> articles = new ArrayList<>();
    /**
     * Read at bind time; after it changes, the visible rows need a rebind to update their dimming
     * and tap handling.
     */
    boolean offline;
    private final BuzzFragment fragment;
    private final ArticleListAdapter listener;

    public ArticleAdapter(BuzzFragment fragment, boolean offline, ArticleListAdapter listener) {
        this.fragment = fragment;
        this.offline = offline;
        this.listener = listener;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    public final BuzzArticle getItem(int position) {
        return articles.get(position);
    }

    /** Binds the row again, for example after its bookmark or selection changed. */
    public final void refreshItem(int position) {
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: an article at position 2 that is in selectedArticles gives TYPE_UNDO, so
        // onCreateViewHolder inflates buzz_undo_item for that row.
        return fragment.selectedArticles.contains(articles.get(position)) ? TYPE_UNDO : TYPE_ARTICLE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_UNDO) {
            return new UndoViewHolder(inflater.inflate(R.layout.buzz_undo_item, parent, false));
        }
        return new ArticleViewHolder(inflater.inflate(R.layout.buzz_article_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final BuzzArticle article = articles.get(position);
        if (holder instanceof UndoViewHolder) {
            final UndoViewHolder undoHolder = (UndoViewHolder) holder;
            undoHolder.messageView.setText(article.title);
            // A new click listener on every bind captures this row's article, so a recycled holder
            // never undoes the article it showed before.
            undoHolder.buttonView.setOnClickListener(new UndoClickListener(undoHolder, listener, article));
            return;
        }
        ((ArticleViewHolder) holder).bind(holder.itemView.getContext(), article, offline, listener);
    }
}
