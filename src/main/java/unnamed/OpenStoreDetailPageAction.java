/*
 * Action that shows a store detail page for an ASIN, either as the locale's device URL in the
 * store tab or as an in-app page, and logs the browse-page metric.
 */
package unnamed;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;

import java.util.HashMap;

public final class OpenStoreDetailPageAction extends Action {
    private String asin;
    private boolean storeTab;

    public OpenStoreDetailPageAction() {
        super("OPEN_STORE_DETAIL_PAGE", "store", R.string.push_notification_open_store_detail_page);
    }

    public OpenStoreDetailPageAction(final String asin, final boolean storeTab) {
        super("OPEN_STORE_DETAIL_PAGE", "store", R.string.push_notification_open_store_detail_page);
        this.asin = asin;
        this.storeTab = storeTab;

        // The keys "asin" and "storeTab" with host "store" match StoreDetailDeepLinkParser, which
        // only claims a store link once asin is present.
        HashMap<String, String> queryParams = new HashMap();
        queryParams.put("asin", this.asin);
        queryParams.put("storeTab", String.valueOf(this.storeTab));
        this.queryParams = queryParams;
    }

    @Override
    public boolean perform(MainActivity activity) {
        if (storeTab) {
            activity.openInStoreTab(Marketplace.fromLocale(activity).getDeviceUrl(asin));
        } else {
            activity.openPage(asin, null, null, Metrics.Screen.DEEP_LINK);
        }

        // Shares DEEP_LINK_BROWSE_PAGE with OpenBrowseNodeAction, so the two are counted together.
        Metrics.logAccumulatedEvent(Metrics.Screen.DEEP_LINK, Metrics.EventName.DEEP_LINK_BROWSE_PAGE, 1.0,
                activity);
        return true;
    }
}
