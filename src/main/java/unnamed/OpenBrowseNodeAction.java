/*
 * Action that shows a browse node either as the marketplace's category URL in the store tab or as
 * an in-app page, then logs a deep-link metric.
 */
package unnamed;

import com.amazon.klite.MainActivity;
import com.amazon.klite.R;

import java.util.HashMap;

public final class OpenBrowseNodeAction extends Action {
    private String browseNode;
    private boolean storeTab;

    public OpenBrowseNodeAction() {
        super("OPEN_BROWSE_NODE", "browse", R.string.push_notification_open_browse_node);
    }

    public OpenBrowseNodeAction(final String browseNode, final boolean storeTab) {
        super("OPEN_BROWSE_NODE", "browse", R.string.push_notification_open_browse_node);
        this.browseNode = browseNode;
        this.storeTab = storeTab;

        // The keys "node" and "storeTab" match what BrowseNodeDeepLinkParser reads from a "browse"
        // link.
        HashMap<String, String> queryParams = new HashMap();
        queryParams.put("node", this.browseNode);
        queryParams.put("storeTab", String.valueOf(this.storeTab));
        this.queryParams = queryParams;
    }

    @Override
    public boolean perform(MainActivity activity) {
        if (storeTab) {
            // The marketplace is resolved from the activity's locale, so the same node id maps to
            // that locale's store URL.
            activity.openInStoreTab(Marketplace.fromLocale(activity).getClpUrl(browseNode));
        } else {
            activity.openPage(null, browseNode, null, Metrics.Screen.DEEP_LINK);
        }

        Metrics.logAccumulatedEvent(Metrics.Screen.DEEP_LINK, Metrics.EventName.DEEP_LINK_BROWSE_PAGE, 1.0,
                activity);
        return true;
    }
}
