package unnamed;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Adds up per-article reading time, keyed by asin, for articles loaded from the database when this
 * timer was created.
 */
public final class ArticleReadTimer {
    private Date startTime;
    private Map<String, Long> readTimes;
    private Context context;
    private ArticleDatabase articleStore;
    private ReadingStreamsLogger metrics;
    public BuzzArticle article;

    public ArticleReadTimer(Context context) {
        this.context = context;
        articleStore = ArticleDatabase.getInstance(context);
        metrics = ReadingStreamsLogger.getInstance(context);
        readTimes = createReadTimeMap();
    }

    private Map<String, Long> createReadTimeMap() {
        Map<String, Long> map = new HashMap<>();
        for (BuzzArticle article : articleStore.getAllArticles()) {
            // Only articles present at construction time are tracked. Articles added later are
            // ignored by stopReading.
            map.put(article.asin, 0L);
        }
        return map;
    }

    /**
     * Stops reading the current article: adds the elapsed time to its total, logs metrics and marks it as read.
     * @param targetPercent -- what part of the article (0 - 100) got read?
     */
    public void stopReading(int targetPercent) {
        // Untracked articles are skipped entirely: no time is added, no metrics are logged and the
        // article is not marked read.
        if (!readTimes.containsKey(article.asin)) {
            return;
        }

        long accumulatedTimeReading = readTimes.get(article.asin);
        // Elapsed wall-clock milliseconds since startReading, for example start at 1,000 and stop
        // at 61,000 gives 60,000 ms.
        long additionalTimeReading = new Date().getTime() - startTime.getTime();
        readTimes.put(article.asin, accumulatedTimeReading + additionalTimeReading);

        // Log the read count
        Metrics.logAccumulatedEvent(Metrics.Screen.SHORT_FORM_CONTENT,
                Metrics.EventName.ARTICLE_READ_COUNT, 1.0, context);
        // Log counts per category
        Metrics.logSuffixedEventCount(Metrics.Screen.SHORT_FORM_CONTENT,
                Metrics.EventName.CATEGORY_READ_COUNT, "_"
                        + StringUtils2.normalize(article.category), context);
        // Log accumulated reading time
        Metrics.logAccumulatedEvent(Metrics.Screen.SHORT_FORM_CONTENT,
                Metrics.EventName.ARTICLE_READ_TIME,
                additionalTimeReading, context);

        metrics.recordTypedScreen(ReadingStreamsLogger.Screen.READING,
                ReadingStreamsLogger.ContentType.TYPE_TEXT,
                0,
                targetPercent);
        metrics.recordScreen(ReadingStreamsLogger.Screen.BOOK);
        articleStore.markRead(article.asin);
    }

    /**
     * Starts reading the given article -- marks it as opened and records the time.
     * @param article -- the article that was opened.
     */
    public void startReading(BuzzArticle article) {
        this.article = article;
        startTime = new Date();
        // contentLength is cast to int, so values above Integer.MAX_VALUE wrap. Articles are logged
        // under BLOG, the source type of short web-published pieces.
        metrics.recordEntry(EventSource.BLOG, article.asin, "99999999",
                (int) article.contentLength, (int) article.contentLength);
        articleStore.markOpened(article.asin);
    }
}
