/*
 * Action that opens a store URL through MainActivity.openUrl, in the store tab when storeTab is
 * set, and logs a store deep-link metric.
 */
package unnamed;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;

import java.util.HashMap;

public final class OpenStoreUrlAction extends Action {
    private String storeUrl;
    private boolean storeTab;

    public OpenStoreUrlAction() {
        super("OPEN_STORE_URL", "store", R.string.push_notification_open_store);
    }

    public OpenStoreUrlAction(String url, boolean storeTab) {
        super("OPEN_STORE_URL", "store", R.string.push_notification_open_store);
        this.storeUrl = url;
        this.storeTab = storeTab;

        // Uses the key "url", as StoreUrlDeepLinkParser reads from links, although notifications
        // carry the URL under "storeUrl".
        HashMap<String, String> queryParams = new HashMap();
        queryParams.put("url", this.storeUrl);
        queryParams.put("storeTab", String.valueOf(this.storeTab));
        this.queryParams = queryParams;

    }

    @Override
    public boolean perform(MainActivity activity) {
        // storeTab decides where openUrl shows the page; the metric is the same one
        // OpenKindleUnlimitedAction logs.
        activity.openUrl(storeUrl, storeTab, Metrics.Screen.DEEP_LINK);

        Metrics.logAccumulatedEvent(Metrics.Screen.DEEP_LINK, Metrics.EventName.DEEP_LINK_STORE_URI, 1.0,
                activity);
        return true;
    }
}
