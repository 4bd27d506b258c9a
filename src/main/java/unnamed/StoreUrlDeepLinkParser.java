/*
 * Produces an OpenStoreUrlAction from an "OPEN_STORE_URL" notification's storeUrl extra, or from a
 * "store" link's url parameter. It is the last parser the router consults for the "store" host.
 */
package unnamed;

import android.net.Uri;

public final class StoreUrlDeepLinkParser implements DeepLinkParser {

    @Override
    public Action parseAction(NotificationAction action) throws InvalidActionException {
        final String name = action.name;
        if (!StringUtils2.equals("OPEN_STORE_URL", name)) {
            return null;
        }

        final String url = Action.getExtra(action, "storeUrl");
        final boolean storeTab = Action.getBooleanExtra(action, "storeTab");

        if (StringUtils2.isEmpty(url)) {
            throw new InvalidActionException("URL cannot be empty.");
        }

        return new OpenStoreUrlAction(url, storeTab);
    }

    @Override
    public Action parseUri(String normalizedHost, Uri uri) throws DeepLinkException {
        if (!StringUtils2.equals("store", normalizedHost)) {
            return null;
        }

        // A store link without a url returns null, so a store link with no kindleUnlimitedAction
        // flag, no asin and no url matches no parser, and the router returns null.
        if (StringUtils2.isEmpty(Uri.decode(uri.getQueryParameter("url")))) {
            return null;
        }

        final String url = Uri.decode(uri.getQueryParameter("url"));
        final boolean storeTab = uri.getBooleanQueryParameter("storeTab", false);

        return new OpenStoreUrlAction(url, storeTab);
    }
}
