package unnamed;

import java.util.List;

/**
 * Diff callback comparing two article lists. Identity is the asin; content equality is the four
 * tracked read and bookmark fields.
 */
public final class ArticleDiffCallback extends cv.a {
    private final List<BuzzArticle> oldItems;
    private final List<BuzzArticle> newItems;

    public ArticleDiffCallback(List<BuzzArticle> oldItems, List<BuzzArticle> newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override public final int a() {
        return oldItems.size();
    }

    @Override
    public final boolean a(int oldItemPosition, int newItemPosition) {
        BuzzArticle oldArticle = oldItems.get(oldItemPosition);
        BuzzArticle newArticle = newItems.get(newItemPosition);
        // Same article when asins match; the asin must be non-null in old items or this throws.
        return oldArticle.asin.equals(newArticle.asin);
    }

    @Override public final int b() {
        return newItems.size();
    }

    @Override
    public final boolean b(int oldItemPosition, int newItemPosition) {
        BuzzArticle oldArticle = oldItems.get(oldItemPosition);
        BuzzArticle newArticle = newItems.get(newItemPosition);
        // Contents equal only when all four fields match; any change in dates or view count marks
        // the row changed.
        return new btu()
                .a(oldArticle.lastOpenedDate, newArticle.lastOpenedDate)
                .a(oldArticle.lastReadDate, newArticle.lastReadDate)
                .a(oldArticle.bookmarkedDate, newArticle.bookmarkedDate)
                .a(oldArticle.uniqueViews, newArticle.uniqueViews)
                .a;
    }
}
