package unnamed;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class ArticleManager {
    ReadListener listener;
    public ArticleDatabase store;
    public Context context;
    public static String providerName = "BuzzArticleProvider";

    public static ArticleManager instance;


    /**
     * Keeps only the application context, so the singleton never holds an Activity.
     */
    private ArticleManager(Context context, ArticleDatabase articleDatabase) {
        this.context = context.getApplicationContext();
        store = articleDatabase;
    }

    /** Get the singleton instance */
    public static synchronized ArticleManager getInstance(Context context) {
        if (instance == null) {
            instance = new ArticleManager(context, ArticleDatabase.getInstance(context));
        }
        return instance;
    }

    /** Callback interface for notifying the list adapter an article was marked read. */
    public interface ReadListener {
        /** Notify the list using this index that an article was marked read. */
        void onMarkedRead(int index);
    }

    /** Callback passed along with a delete request. */
    public interface DeleteCallback {
        void onSuccess();
        void onFailure();
    }

    /** Sync the metadata of a single article, passing the upstream flag along. */
    public static void deleteArticle(Activity activity, int batchId, boolean upstream,
            DeleteCallback callback) {
        BuzzSyncHelper.syncMetadata(activity, Collections.singletonList(batchId), upstream,
                callback);
    }

    /**
     * Bulk form always passes upstream as true.
     */
    public static void deleteArticles(Activity activity, List<Integer> ids,
            DeleteCallback callback) {
        BuzzSyncHelper.syncMetadata(activity, ids, true, callback);
    }

    /** Load a list of BuzzArticle models for a particular category. */
    public final List<BuzzArticle> loadArticles(String category, boolean ascending) {
        // A single category goes through the multi-category query as a one-element list.
        return store.getArticlesForCategories(Collections.singletonList(category), ascending);
    }

    /** Load the sorted list of categories. */
    public final List<String> getArticleNames(boolean ascending) {
        // Sorted here again with natural string order, so the result is alphabetical whatever the
        // ascending flag asked the store for.
        List<String> categories = store.getCategories(ascending);
        // Articles without a category show only under "all", so the null category is left out.
        categories.remove(null);
        Collections.sort(categories);
        return categories;
    }

    /** Mark an article read and notify the listener. */
    public final void markRead(int position, BuzzArticle article) {
        store.markRead(article.asin);
        if (listener != null) {
            listener.onMarkedRead(position);
        }
    }

    /** Mark the article opened in the store. */
    public final void markOpened(BuzzArticle article) {
        store.markOpened(article.asin);
    }


    public final void saveArticle(BuzzArticle article, boolean saved) {
        store.setBookmarked(article.asin, saved);
    }

    /**
     * True when the store has no row for this asin.
     */
    public final boolean isMissing(BuzzArticle article) {
        return store.getArticle(article.asin) == null;
    }
}
