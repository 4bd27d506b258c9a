package com.amazon.klite.buzz.relatedarticles;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.amazon.klite.R;

import unnamed.ArticleManager;
import unnamed.BuzzImageDownloadService;

/**
 * Compound view whose children come from related_articles_shoveler, inflated into this layout; the
 * loaders are fetched from the context at construction time.
 */
public class RelatedArticlesShovelerView extends LinearLayout {

  public final Context context;
  public BuzzImageDownloadService articleLoader;
  public ArticleManager relatedManager;



  public RelatedArticlesShovelerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    this.articleLoader = BuzzImageDownloadService.getInstance(context);
    this.relatedManager = ArticleManager.getInstance(context);
    inflate(context, R.layout.related_articles_shoveler, this);
  }


  /**
   * @return true if the related articles container has any child views
   */
  public final boolean hasRelatedArticles() {
    LinearLayout container = (LinearLayout) this.findViewById(R.id.related_articles_container);
    // Throws if the inflated layout has no related_articles_container, since the cast result is
    // used without a null check.
    return container.getChildCount() > 0;
  }

}
