/*
 * Action that opens the marketplace's /kindle-dbs/hz/signup page, in the store tab or elsewhere
 * depending on storeTab, then logs a store deep-link metric.
 */
package unnamed;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;

import java.util.HashMap;

public final class OpenKindleUnlimitedAction extends Action {
    private boolean storeTab;

    public OpenKindleUnlimitedAction() {
        super("OPEN_KINDLE_UNLIMITED", "store", R.string.push_notification_open_kindle_unlimited);
    }

    public OpenKindleUnlimitedAction(boolean storeTab) {
        super("OPEN_KINDLE_UNLIMITED", "store", R.string.push_notification_open_kindle_unlimited);
        this.storeTab = storeTab;

        HashMap<String, String> queryParams = new HashMap();
        // The constant "true" flag is what lets KindleUnlimitedDeepLinkParser claim a "store" link
        // ahead of the other store parsers.
        queryParams.put("kindleUnlimitedAction", "true");
        queryParams.put("storeTab", String.valueOf(this.storeTab));
        this.queryParams = queryParams;
    }

    @Override
    public boolean perform(MainActivity activity) {
        // The path is resolved against the locale's marketplace, so the same action reaches each
        // locale's own site.
        String url = Marketplace.fromLocale(activity).buildUri("/kindle-dbs/hz/signup").build().toString();
        activity.openUrl(url, storeTab, Metrics.Screen.DEEP_LINK);

        Metrics.logAccumulatedEvent(Metrics.Screen.DEEP_LINK, Metrics.EventName.DEEP_LINK_STORE_URI, 1.0,
                activity);
        return true;
    }
}
