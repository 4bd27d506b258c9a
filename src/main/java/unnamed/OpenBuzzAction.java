/*
 * Action that opens a shared article in the buzz tab, identified by ASIN and batch index. What it
 * does depends on activity.buzzStatus. A locally disabled feature is re-enabled first, an enabled
 * one opens directly, and any other state falls back to the home tab.
 */
package unnamed;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;

import java.util.HashMap;

public final class OpenBuzzAction extends Action {
    private final String asin;
    private final int batchId;

    public OpenBuzzAction(final String asin, final int batchId) {
        super("OPEN_BUZZ", "lite_read", R.string.push_notification_open_book);
        this.asin = asin;
        this.batchId = batchId;

        // The keys "asin" and "batch" are the ones BuzzDeepLinkParser reads from a "lite_read"
        // link.
        final HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put("asin", asin);
        queryParams.put("batch", String.valueOf(batchId));
        this.queryParams = queryParams;
    }

    @Override
    public boolean perform(final MainActivity activity) {
        final String articleAsin = asin;
        final int batchIndex = batchId;

        switch (activity.buzzStatus) {
            case BuzzConfig.Status.DISABLED_LOCALLY:
                // Enables the feature locally and shows its tab again, then opens it like the next case
                Preferences.getInstance(activity.getApplicationContext())
                        .setBoolean("SettingsFragment.buzz_feature_local_enabled", true);
                activity.updateTabs();
            case BuzzConfig.Status.ENABLED:
                // The tab is selected before the fragment is looked up by buzzTabId; the article
                // and index are then handed to it through its fields.
                activity.selectTab(activity.buzzTabId);
                final BuzzFragment fragment = (BuzzFragment) activity.tabStack.findFragment(activity.buzzTabId);
                fragment.currentArticle = articleAsin;
                fragment.pendingIndex = batchIndex;
                break;
            default:
                activity.showHomeTab();
                break;
        }
        // Logged in every branch, including the home-tab fallback.
        Metrics.logAccumulatedEvent(Metrics.Screen.SHORT_FORM_CONTENT, Metrics.EventName.ARTICLE_SHARE_RECEIVED,
                1.0, activity.getApplicationContext());
        return true;
    }
}
