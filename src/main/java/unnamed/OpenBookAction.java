/*
 * Action that opens a book by ASIN, as the full book or a sample, on MainActivity and records a
 * deep-link metric.
 */
package unnamed;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;

import java.util.HashMap;

public final class OpenBookAction extends Action {
    private String asin;
    private boolean sample;

    /**
     * Leaves asin null and the query parameters unset; only the BookTarget constructor fills them.
     */
    public OpenBookAction() {
        super("OPEN_BOOK", "book", R.string.push_notification_open_book);
    }

    public OpenBookAction(BookTarget open) {
        super("OPEN_BOOK", "book", R.string.push_notification_open_book);
        asin = open.asin;
        sample = open.sample;

        // The keys "asin" and "sample" are the ones BookDeepLinkParser reads from a "book" link.
        HashMap<String, String> queryParams = new HashMap();
        queryParams.put("asin", asin);
        queryParams.put("sample", String.valueOf(sample));
        this.queryParams = queryParams;
    }

    @Override
    public boolean perform(MainActivity activity) {
        activity.openBook(asin, sample);
        Metrics.logAccumulatedEvent(Metrics.Screen.DEEP_LINK, Metrics.EventName.DEEP_LINK_BOOK_OPENED, 1.0,
                activity);
        return true;
    }
}
