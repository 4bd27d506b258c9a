/*
 * Produces an OpenStoreDetailPageAction from an "OPEN_STORE_DETAIL_PAGE" notification with an asin
 * extra, or from a "store" link carrying an asin query parameter.
 */
package unnamed;

import android.net.Uri;

public final class StoreDetailDeepLinkParser implements DeepLinkParser {

    @Override
    public Action parseAction(NotificationAction action) throws InvalidActionException {
        final String name = action.name;
        if (!StringUtils2.equals("OPEN_STORE_DETAIL_PAGE", name)) {
            return null;
        }

        final String asin = Action.getExtra(action, "asin");
        final boolean storeTab = Action.getBooleanExtra(action, "storeTab");

        if (StringUtils2.isEmpty(asin)) {
            throw new InvalidActionException("ASIN cannot be empty.");
        }

        return new OpenStoreDetailPageAction(asin, storeTab);
    }

    @Override
    public Action parseUri(String normalizedHost, Uri uri) throws DeepLinkException {
        if (!StringUtils2.equals("store", normalizedHost)) {
            return null;
        }

        // Unlike the notification path, a missing asin returns null instead of throwing, so
        // StoreUrlDeepLinkParser can still claim a "store" link that carries a url.
        if (StringUtils2.isEmpty(Uri.decode(uri.getQueryParameter("asin")))) {
            return null;
        }

        // When both asin and url are present, this parser wins because it comes before
        // StoreUrlDeepLinkParser in the router's list.
        final String asin = Uri.decode(uri.getQueryParameter("asin"));
        final boolean storeTab = uri.getBooleanQueryParameter("storeTab", false);

        return new OpenStoreDetailPageAction(asin, storeTab);
    }
}
