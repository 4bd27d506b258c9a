/*
 * Callback interface that ArticleViewHolder and the undo row call on user taps; the screen that
 * implements it decides what each tap does.
 */
package unnamed;

/**
 * What the article list reports back to its screen: bookmark, share, open and menu taps on a row,
 * and the undo tap on a row marked for removal.
 */
public interface ArticleListAdapter {

    /**
     * @param isChecked the bookmark state after the tap
     * @param index the row's position in the list
     */
    void onBookmarkClick(ArticleViewHolder holder, BuzzArticle article, boolean isChecked, int index);

    void onShare(BuzzArticle article);

    /**
     * pos is the adapter position at the time of the tap; it is never negative, since
     * ArticleViewHolder ignores taps when it has no position.
     */
    void onArticleOpen(BuzzArticle article, int pos);

    void onMenu(BuzzArticle article);

    /**
     * Takes back the removal mark of the article at index.
     */
    void onDeselect(BuzzArticle article, int index);
}
