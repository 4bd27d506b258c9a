/*
 * Click handler for one related-article tile; it hands the article it was built with to the
 * article-fragment listener when the tile is tapped.
 */
package com.amazon.klite.buzz.relatedarticles;

import android.view.View;

import unnamed.ArticleFragment;
import unnamed.BuzzArticle;

public final class RelatedArticleClickListener implements View.OnClickListener {

  final RelatedArticlesShovelerView shoveler;
  final ArticleFragment.RelatedArticleListener listener;
  final BuzzArticle article;


  public RelatedArticleClickListener(final RelatedArticlesShovelerView shoveler, final ArticleFragment.RelatedArticleListener listener,
                                     final BuzzArticle article) {
    this.shoveler = shoveler;
    this.listener = listener;
    this.article = article;
  }


  @Override
  public final void onClick(final View v) {
    // The tapped view is ignored, and the article captured at construction decides what opens, so
    // each tile needs its own instance.
    listener.onRelatedArticleClick(article);
  }
}
