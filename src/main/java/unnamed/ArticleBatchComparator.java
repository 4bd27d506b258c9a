/*
 * Sorts BuzzArticle objects with the larger batchId first. Comparing an article of batch 5 with
 * one of batch 3 returns 3 - 5 = -2, so the batch 5 article goes first.
 */
package unnamed;

import java.util.Comparator;

/**
 * Orders articles by descending batch id.
 */
public final  class
        ArticleBatchComparator
        implements Comparator {
    public ArticleBatchComparator(ArticleManager paramArticleManager) {
        manager = paramArticleManager;
    }

    final ArticleManager manager;
    @Override
    public final int compare(Object paramObject1, Object paramObject2) {
        // A raw Comparator: any argument that isn't a BuzzArticle fails with ClassCastException.
        BuzzArticle lhs = (BuzzArticle)paramObject1;
        BuzzArticle rhs = (BuzzArticle)paramObject2;
        // Subtraction gives descending batch id order, larger ids first; it can overflow for ids
        // of opposite sign far apart.
        return rhs.batchId - lhs.batchId;
    }
}
