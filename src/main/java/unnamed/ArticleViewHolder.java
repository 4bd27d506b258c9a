/*
 * Holds the views of one article row and wires them to a given article on each bind. bind sets
 * text, bookmark state and dimming, starts an asynchronous thumbnail load and replaces every click
 * listener, so each callback reports the article bound last. Holders are recycled, so the
 * thumbnail callback checks boundArticle before drawing. The tap handlers read the current adapter
 * position at tap time instead of capturing it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.amazon.klite.R;

/**
 * One article row of the lite reads list: thumbnail, title, publisher, a bookmark toggle and a
 * share button.
 */
public final class ArticleViewHolder extends RecyclerView.ViewHolder {
    final ImageView thumbnail;
    final TextView title;
    final TextView publisher;
    final ToggleButton bookmark;
    final View share;
    /** The article shown now; a thumbnail that loads after a rebind is dropped. */
    private BuzzArticle boundArticle;

    ArticleViewHolder(View itemView) {
        super(itemView);
        // Views are looked up once here; bind only updates them.
        thumbnail = (ImageView) itemView.findViewById(R.id.buzz_article_item_thumbnail);
        title = (TextView) itemView.findViewById(R.id.buzz_article_item_title);
        publisher = (TextView) itemView.findViewById(R.id.buzz_article_item_publisher);
        bookmark = (ToggleButton) itemView.findViewById(R.id.buzz_article_item_bookmark);
        share = itemView.findViewById(R.id.buzz_article_item_share);
    }

    /**
     * Shows the article; while offline, articles that are not bookmarked (so not stored on the
     * device) are dimmed and can't be opened.
     */
    final void bind(final Context context, final BuzzArticle article, final boolean offline,
                    final ArticleListAdapter listener) {
        boundArticle = article;
        title.setText(article.title);
        publisher.setText(article.publisher);
        // setChecked does not trigger the click listener, so showing the stored state reports no
        // tap.
        setSaved(context, article.isBookmarked);

        // Example: offline with isBookmarked false gives available false, so the row gets the
        // unavailable alpha and a tap shows the offline dialog instead of opening the article.
        final boolean available = !offline || article.isBookmarked;
        itemView.setAlpha(AppUtils.getResourceFloat(context,
                available ? R.dimen.alpha_available_item : R.dimen.alpha_unavailable_item));

        // The placeholder goes in first so a recycled row does not keep the previous article's
        // image while the new one loads.
        thumbnail.setImageResource(R.drawable.cover_image_placeholder);
        BuzzImageDownloadService.getInstance(context).loadImage(article.getThumbnailUrl(),
                new ImageLoader.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        // A reference comparison: if the holder was rebound to another article
                        // before the bitmap arrived, the bitmap is dropped.
                        if (boundArticle == article) {
                            ImageLoader.setImageOrPlaceholder(thumbnail, bitmap);
                        }
                    }
                });

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is negative (NO_POSITION) while the row is being removed or
                // before the layout catches up; such taps are ignored.
                final int position = getAdapterPosition();
                if (position < 0) {
                    return;
                }
                if (!available) {
                    MessageDialog.showOfflineDialog(context);
                    return;
                }
                listener.onArticleOpen(article, position);
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onMenu(article);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = getAdapterPosition();
                if (position < 0) {
                    return;
                }
                // ToggleButton flips its state before calling the click listener, so isChecked
                // here is the state after the tap.
                listener.onBookmarkClick(ArticleViewHolder.this, article, bookmark.isChecked(), position);
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share needs only the article, so it skips the position check the other taps
                // make.
                listener.onShare(article);
            }
        });
    }

    public final void setSaved(Context context, boolean saved) {
        // The content description is swapped along with the checked state so screen readers
        // announce the current bookmark state.
        bookmark.setChecked(saved);
        bookmark.setContentDescription(context.getString(saved
                ? R.string.buzz_bookmark_checked_description : R.string.buzz_bookmark_unchecked_description));
    }
}
