/*
 * Supplies a RecyclerView with articles and shows each one in the web view of a
 * BuzzArticleViewHolder. When a holder is bound, it loads either the article's cached file or its
 * remote HTML URL. Attaching and detaching a holder pair up: attach registers a connectivity
 * receiver stored on the holder, and detach unregisters it. While registered, the receiver either
 * re-shows the related-articles strip or collapses it, using the holder's shoveler and last scroll
 * percentage. Every holder shares the same scroll, refresh and related-article listeners.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.klite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that shows buzz articles, each one in its own web view.
 */
public final class BuzzArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * A private copy of the caller's list, so later changes to the caller's list are not reflected
     * here.
     */
    List<BuzzArticle> articles;
    /**
     * Passed to each holder, which calls onRefresh when a loaded page carries a 'deprecated_sfc'
     * meta tag.
     */
    private final ArticleFragment.RefreshCallback deprecatedListener;
    private final ArticleFragment.RelatedArticleListener articleClickListener;
    private Activity activity;
    private LayoutInflater inflater;
    private ScrollPercentListener scrollListener;

    public BuzzArticleAdapter(Activity activity, ArticleFragment articleFragment, List<BuzzArticle> articles,
            ScrollPercentListener listener, ArticleFragment.RefreshCallback deprecatedListener,
            ArticleFragment.RelatedArticleListener articleListener) {
        this.activity = activity;
        // Uses the fragment's activity for inflation, while holders receive the activity passed to
        // the constructor.
        inflater = LayoutInflater.from(articleFragment.getActivity());
        scrollListener = listener;
        this.deprecatedListener = deprecatedListener;
        articleClickListener = articleListener;

        this.articles = new ArrayList<>();
        this.articles.addAll(articles);
    }

    @Override
    public int getItemCount() {
        if (CollectionUtils.isEmpty(articles)) {
            return 0;
        }

        return articles.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view itself; viewType is
        // ignored, so every item uses this one layout.
        View child = inflater.inflate(R.layout.buzz_read_article_view, parent, false);

        return new BuzzArticleViewHolder(activity, child, scrollListener, deprecatedListener, articleClickListener);
    }

    @Override
    public void onViewAttachedToWindow(final RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        if (holder instanceof BuzzArticleViewHolder) {
            final BuzzArticleViewHolder itemHolder = (BuzzArticleViewHolder) holder;
            // Each attach creates a new receiver and keeps it on the holder, so detach can
            // unregister that exact instance.
            itemHolder.connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!itemHolder.relatedShoveler.hasRelatedArticles()) {
                        // Don't even bother if we don't have any related articles to display anyway.
                        return;
                    }

                    // When online, the holder re-evaluates using the last percentage reported from
                    // the page, so the strip only reappears at 99.5 or more. When offline, it
                    // collapses.
                    if (NetworkUtils.isOnline(itemHolder.activity)) {
                        itemHolder.updateRelatedArticles(itemHolder.scrollBridge.scrollPercentage);
                    } else {
                        itemHolder.collapseRelated();
                    }
                }
            };

            itemHolder.activity.registerReceiver(itemHolder.connectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BuzzArticleViewHolder) {
            // A position past the end yields null, and binding is skipped, so the holder keeps
            // whatever it showed before.
            final BuzzArticle currentArticle = (position < articles.size()) ? articles.get(position) : null;
            if (currentArticle != null) {
                final BuzzArticleViewHolder viewHolder = (BuzzArticleViewHolder) holder;
                // Set before loadUrl because the page-finished callback reads this article for its
                // view count and its related articles.
                viewHolder.article = currentArticle;

                // A non-bookmarked article offline still goes to its remote URL; the holder's
                // error handler then shows the offline message.
                if (currentArticle.isBookmarked && !NetworkUtils.isOnline(viewHolder.activity)) {
                    // Bookmarked articles are cached -- load it from the cache while offline.
                    String uri = currentArticle.getCacheFile(viewHolder.activity).toURI().toString();
                    viewHolder.webView.loadUrl(uri);
                } else {
                    // Only the remote path gets the dark background here; the cached path relies
                    // on the styles injected after loading.
                    if (ThemePreferences.isDarkTheme(viewHolder.activity)) {
                        viewHolder.webView.setBackgroundColor(viewHolder.activity.getResources().getColor(
                                R.color.secondaryDark));
                    }

                    viewHolder.webView.loadUrl(currentArticle.getHtmlUrl());
                }
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(final RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

        if (holder instanceof BuzzArticleViewHolder) {
            final BuzzArticleViewHolder itemHolder = (BuzzArticleViewHolder) holder;
            try {
                // The null check and the reset to null keep a second detach from unregistering
                // again.
                if (itemHolder.connectivityReceiver != null) {
                    itemHolder.activity.unregisterReceiver(itemHolder.connectivityReceiver);
                    itemHolder.connectivityReceiver = null;
                }
            } catch (IllegalArgumentException e) {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; it is logged so that detaching can continue.
                Log.w("BuzzArticleViewItemHolder",
                        "Failed to unregister connectivity broadcast receiver.", e);
            }
        }
    }

    /**
     * ScrollBridge calls this with the page percentage rounded and capped at 100.
     */
    public interface ScrollPercentListener {
        void onPercentageChanged(int percentage);
    }
}
