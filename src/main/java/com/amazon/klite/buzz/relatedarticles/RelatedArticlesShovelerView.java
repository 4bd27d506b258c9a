/*
 * Strip of related-article tiles built in code inside an inflated layout. setArticle clears the
 * container and asks the article manager for articles in the current article's category. It then
 * adds a tile with a thumbnail and a title for each article, skipping the current one by asin,
 * until four tiles are shown. Each tile gets a click listener that forwards to the caller's
 * listener, plus an image callback that fills its thumbnail when the download service returns.
 * hasRelatedArticles reports whether the last setArticle call added any tile.
 */
package com.amazon.klite.buzz.relatedarticles;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.klite.R;

import java.util.List;

import unnamed.ArticleFragment;
import unnamed.ArticleManager;
import unnamed.BuzzArticle;
import unnamed.BuzzImageDownloadService;

public class RelatedArticlesShovelerView extends LinearLayout {

  public final Context context;
  public BuzzImageDownloadService articleLoader;
  public ArticleManager relatedManager;



  /**
   * Both services come from their getInstance factories. The inflated layout must contain
   * related_articles_container, or setArticle and hasRelatedArticles fail on a null container.
   */
  public RelatedArticlesShovelerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    this.articleLoader = BuzzImageDownloadService.getInstance(context);
    this.relatedManager = ArticleManager.getInstance(context);
    inflate(context, R.layout.related_articles_shoveler, this);
  }


  /**
   * Shows up to four other articles of the same category, in the order the store lists them
   * (all articles when it has no category),
   * each as a thumbnail with its title; a tap goes to the listener.
   */
  public final void setArticle(final BuzzArticle article, final ArticleFragment.RelatedArticleListener listener) {
    LinearLayout container = (LinearLayout) this.findViewById(R.id.related_articles_container);
    // Clearing first lets setArticle be called again for another article without the old tiles
    // piling up.
    container.removeAllViews();
    final float density = context.getResources().getDisplayMetrics().density;
    // Sizes are dp converted to pixels and truncated. At density 2.0 a tile is 240 px wide, with a
    // 160 px tall image and 16 px margins on each side.
    final int width = (int) (120 * density);
    final int imageHeight = (int) (80 * density);
    final int margin = (int) (8 * density);

    List<BuzzArticle> candidates = relatedManager.loadArticles(
        article.category != null ? article.category : "all", false);
    int shown = 0;
    for (BuzzArticle related : candidates) {
      // The count is checked at the top of the loop, so no more than four tiles are added, and a
      // skipped current article does not count toward the four.
      if (shown == 4) {
        break;
      }
      // Each candidate's asin must be non-null here, or equals throws.
      if (related.asin.equals(article.asin)) {
        continue;
      }
      LinearLayout item = new LinearLayout(context);
      item.setOrientation(LinearLayout.VERTICAL);
      LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
      itemParams.setMargins(margin, 0, margin, 0);
      item.setLayoutParams(itemParams);

      ImageView image = new ImageView(context);
      image.setScaleType(ImageView.ScaleType.CENTER_CROP);
      image.setLayoutParams(new LinearLayout.LayoutParams(width, imageHeight));
      item.addView(image);

      TextView title = new TextView(context);
      title.setText(related.title);
      title.setMaxLines(2);
      title.setEllipsize(TextUtils.TruncateAt.END);
      item.addView(title);

      item.setContentDescription(related.title);
      item.setOnClickListener(new RelatedArticleClickListener(this, listener, related));
      articleLoader.loadImage(related.getThumbnailUrl(), new RelatedArticleImageCallback(this, image));
      container.addView(item);
      shown++;
    }
  }

  /**
   * @return true if the related articles container has any child views
   */
  public final boolean hasRelatedArticles() {
    LinearLayout container = (LinearLayout) this.findViewById(R.id.related_articles_container);
    return container.getChildCount() > 0;
  }

}
