/*
 * Click handler for an undo view that hands its article and the holder's position back to the
 * adapter's onDeselect. It holds the three references it was built with and nothing else.
 */
package unnamed;

import android.view.View;

final class UndoClickListener implements View.OnClickListener {
    final UndoViewHolder holder;
    final ArticleListAdapter adapter;
    final BuzzArticle article;

    UndoClickListener(UndoViewHolder holder, ArticleListAdapter adapter, BuzzArticle article) {
        this.holder = holder;
        this.adapter = adapter;
        this.article = article;
    }

    /**
     * Restores the article at the holder's current adapter position, read at click time rather
     * than at bind time.
     */
    @Override public final void onClick(View view) {
        {
            adapter.onDeselect(article, holder.getAdapterPosition());
        }
    }
}
