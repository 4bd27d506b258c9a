/*
 * Sends the ASINs of opened but not yet synced articles to a sync endpoint every hour and writes
 * the returned unique view counts back into the article database. A process-wide singleton holds
 * the ArticleManager whose store is the ArticleDatabase; scheduleSync runs the task on the
 * executor held in its public field. On a successful 200 reply, counts are stored for the returned
 * ASINs, the sent ASINs are flagged as synced, and then every registered callback runs.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import unnamed.BuzzArticleFields.BuzzArticleField;
import unnamed.HttpRequest.ResponseListener;

public class UniqueViewsSyncService {
  public static UniqueViewsSyncService instance;
  /**
   * Run in list order after each successful sync, once the database writes are done.
   */
  public final List<Runnable> callbacks = new ArrayList<>();
  final ArticleManager dataStore;
  /**
   * Must be assigned before scheduleSync is called, since this class never creates one itself.
   */
  public ScheduledExecutorService executor;
  /**
   * Overwritten by each scheduleSync call, so calling it twice leaves two tasks running while only
   * the latest handle is kept.
   */
  public ScheduledFuture<?> scheduledTask;

  private UniqueViewsSyncService(final Context context) {
    dataStore = ArticleManager.getInstance(context);
  }

  public static UniqueViewsSyncService getInstance(Context context) {
    if (instance == null) {
      synchronized (UniqueViewsSyncService.class) {
        if (instance == null) {
          instance = new UniqueViewsSyncService(context);
        }
      }
    }
    return instance;
  }

  static String getSyncUrl() {
    return Uri.parse("https://api.example/prod").buildUpon().build().toString();
  }

  public final void scheduleSync(Context context) {
    // First run with no delay, then at a fixed one-hour rate.
    scheduledTask =
        executor.scheduleAtFixedRate(
            new Runnable() {
              @Override
              public final void run() {
                // An empty table skips the request, but a non-empty table with nothing left to
                // sync still sends an empty ASIN list.
                if (dataStore.store.getAllArticles().isEmpty()) {
                  return;
                }
                ArticleManager manager = dataStore;
                // Opened articles whose views have not been synced yet
                final List<String> asins = new ArrayList<>();
                for (BuzzArticle article : manager.store.getAllArticles()) {
                  if (article.lastOpenedDate != null && !article.isReadingSynced) {
                    asins.add(article.asin);
                  }
                }
                HeaderBuilder headers = new HeaderBuilder()
                        .addHeader("Content-Type", "application/json");
                // The list is serialized by AppUtils.toJson and placed under the "asins" key.
                String message = "{\"asins\" :" + AppUtils.toJson(asins) + "}";

                PostRequest uniqueViewsRequest = new PostRequest(
                        "Sync unique article views",
                        getSyncUrl(),
                        message,
                        headers
                );
                uniqueViewsRequest.execute(
                        new ResponseListener() {
                          @Override
                          public final void onRequestComplete(RequestResult result) {
                            // A transport failure or any status other than 200 only logs the
                            // exception and leaves every synced flag unchanged, so those articles
                            // are sent again on the next run.
                            if (result.success && result.response.statusCode == 200) {
                              UniqueViewsResponse response = new UniqueViewsResponse(result);
                              for (Map.Entry<String, Integer> entry :
                                      response.uniqueViews.entrySet()) {
                                ArticleDatabase database = dataStore.store;
                                ContentValues values = new ContentValues();
                                values.put(BuzzArticleField.UNIQUE_VIEWS.toString(), entry.getValue().intValue());
                                // insertIfNotFound is false, so counts for ASINs absent from the
                                // database are dropped rather than creating rows.
                                database.upsert(entry.getKey(), values, false);
                              }

                              // The ASINs captured when the request was built are marked synced,
                              // including any the reply gave no count for.
                              for (String asin : asins) {
                                ArticleDatabase database = dataStore.store;
                                ContentValues values = new ContentValues();
                                values.put(BuzzArticleField.IS_READING_SYNCED.toString(), 1);
                                database.upsert(asin, values, false);
                              }
                              for (Runnable callback : callbacks) {
                                callback.run();
                              }
                            } else {
                              Log.e("UniqueViewsSyncService", "Request failed", result.exception);
                            }
                          }
                        });
                uniqueViewsRequest.run();
              }
            },
            0L,
            1L,
            TimeUnit.HOURS
        );
  }
}
