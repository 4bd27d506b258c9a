package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.amazon.klite.R;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * Saves articles as web archives one at a time through a single offscreen web view, in insertion
 * order.
 */
public class ArticleArchiver {
    private Context context;
    private LinkedHashMap<BuzzArticle, Runnable> pending;

    private WebView webView;
    private static ArticleArchiver instance;

    /**
     * The web view comes from a layout inflated with no parent and is never attached to a window.
     */
    private ArticleArchiver(Activity activity) {
        pending = new LinkedHashMap<>();
        context = activity.getApplicationContext();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View readBuzzArticleRootView = inflater
                .inflate(R.layout.buzz_read_article_view, null, false);
        webView = readBuzzArticleRootView
                .findViewById(R.id.buzz_article_web_view);
    }

    public static ArticleArchiver getInstance(Activity activity) {
        if (instance == null) {
            synchronized (ArticleArchiver.class) {
                if (instance == null) {
                    instance = new ArticleArchiver(activity);
                }
            }
        }
        return instance;
    }

    /** Load the next Buzz article in the queue into the web view. */
    private void loadNext() {
        // Takes the oldest queued article; callers ensure the queue is not empty.
        final BuzzArticle article = pending.keySet().iterator().next();
        final ArticleManager manager = ArticleManager.getInstance(context);
        // A fresh client replaces the previous one, so only the current article's load is handled.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Skips saving if the article was discarded while loading, but the queue still
                // advances.
                if (isPending(article)) {
                    article.isBookmarked = true;
                    // save the article caches
                    File file = article.getCacheFile(context);
                    view.saveWebArchive(file.toString());
                    // run any callback
                    Runnable callback = pending.get(article);
                    if (callback != null) {
                        callback.run();
                    }
                    // Persists the bookmark only after the archive and callback, then dequeues so
                    // the next load starts afterwards.
                    manager.saveArticle(article, true);
                    pending.remove(article);
                }
                // continue with the rest of the queue
                if (!pending.isEmpty()) {
                    loadNext();
                }
            }
        });
        webView.loadUrl(article.getHtmlUrl());
    }

    /** Discard caches for a Buzz article. */
    public final void discard(BuzzArticle article) {
        pending.remove(article);
        article.isBookmarked = false;
        ArticleManager manager = ArticleManager.getInstance(context);
        article.getCacheFile(context).delete();
        manager.saveArticle(article, false);
    }

    /** Queue up a Buzz article to be saved, running the given callback once it is saved. */
    public final void enqueue(BuzzArticle article, Runnable runAfterSaving) {
        // Re-queuing an already pending article keeps its place but replaces its callback.
        pending.put(article, runAfterSaving);
        // A size of one means nothing was loading, so loading starts; otherwise the running chain
        // picks it up.
        if (pending.size() == 1) {
            // the queue was empty, so load this one now
            loadNext();
        }
    }

    /** Check if a particular Buzz article is currently in the loading queue. */
    public final boolean isPending(BuzzArticle article) {
        return pending.containsKey(article);
    }
}
