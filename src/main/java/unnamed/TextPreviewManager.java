/*
 * Process-wide FileDownloader for text book previews. getInstance creates the single instance
 * under double-checked locking and later returns it unchanged, ignoring the metrics and context
 * passed on later calls. It reports TEXT_BOOK_PREVIEW as its request key and supplies the stored
 * context.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;

public class TextPreviewManager extends FileDownloader {
    public static TextPreviewManager instance;
    Context context;
    DisplayMetrics metrics;

    private TextPreviewManager(DisplayMetrics metrics, Context context) {
        this.metrics = metrics;
        this.context = context;
    }

    public static TextPreviewManager getInstance(DisplayMetrics metrics, Context context) {
        if (instance == null) {
            synchronized (TextPreviewManager.class) {
                if (instance == null) {
                    instance = new TextPreviewManager(metrics, context);
                }
            }
        }
        return instance;
    }

    @Override
    public final DataUsageDatabase.DataType getRequestKey() {
        return DataUsageDatabase.DataType.TEXT_BOOK_PREVIEW;
    }

    @Override
    public final Context getContext() {
        return this.context;
    }
}
