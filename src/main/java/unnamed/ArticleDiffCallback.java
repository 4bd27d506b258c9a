/*
 * Gives DiffUtil two snapshots of article lists so it can work out the changes between them. Items
 * are matched by asin, and a matched pair counts as unchanged only when its opened, read and
 * bookmarked dates and view counts all agree.
 */
package unnamed;

import android.support.v7.util.DiffUtil;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;

public final class ArticleDiffCallback extends DiffUtil.Callback {
    private final List<BuzzArticle> oldItems;
    private final List<BuzzArticle> newItems;

    public ArticleDiffCallback(List<BuzzArticle> oldItems, List<BuzzArticle> newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override public final int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public final boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        BuzzArticle oldArticle = oldItems.get(oldItemPosition);
        BuzzArticle newArticle = newItems.get(newItemPosition);
        // Identity rests on asin alone, so an article whose dates change keeps its row and is only
        // rebound.
        return oldArticle.asin.equals(newArticle.asin);
    }

    @Override public final int getNewListSize() {
        return newItems.size();
    }

    @Override
    public final boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        BuzzArticle oldArticle = oldItems.get(oldItemPosition);
        BuzzArticle newArticle = newItems.get(newItemPosition);
        // Only these four fields are compared, so a change to any other field is not reported as
        // new content.
        return new EqualsBuilder()
                .append(oldArticle.lastOpenedDate, newArticle.lastOpenedDate)
                .append(oldArticle.lastReadDate, newArticle.lastReadDate)
                .append(oldArticle.bookmarkedDate, newArticle.bookmarkedDate)
                .append(oldArticle.uniqueViews, newArticle.uniqueViews)
                .isEquals();
    }
}
