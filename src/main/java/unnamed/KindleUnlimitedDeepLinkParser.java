/*
 * Matches "OPEN_KINDLE_UNLIMITED" notifications, and "store" links only when kindleUnlimitedAction
 * is true. Either way it produces an OpenKindleUnlimitedAction with an optional storeTab flag.
 */
package unnamed;

import android.net.Uri;

public final class KindleUnlimitedDeepLinkParser implements DeepLinkParser {

    @Override
    public Action parseAction(NotificationAction action) throws InvalidActionException {
        final String name = action.name;
        if (!StringUtils2.equals("OPEN_KINDLE_UNLIMITED", name)) {
            return null;
        }

        return new OpenKindleUnlimitedAction(Action.getBooleanExtra(action, "storeTab"));
    }

    @Override
    public Action parseUri(String normalizedHost, Uri uri) throws DeepLinkException {
        if (!StringUtils2.equals("store", normalizedHost)) {
            return null;
        }

        // Returning null rather than throwing lets the other "store" parsers, for an asin or a
        // url, handle the same host.
        if (!uri.getBooleanQueryParameter("kindleUnlimitedAction", false)) {
            return null;
        }

        return new OpenKindleUnlimitedAction(uri.getBooleanQueryParameter("storeTab", false));
    }
}
