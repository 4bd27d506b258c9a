/*
 * Turns an "OPEN_BROWSE_NODE" notification or a "browse" link host into an OpenBrowseNodeAction
 * holding a browse node id and a storeTab flag. Inputs that don't match return null for the
 * router, and a match with no node id throws.
 */
package unnamed;

import android.net.Uri;

public final class BrowseNodeDeepLinkParser implements DeepLinkParser {

    @Override
    public Action parseAction(NotificationAction action) throws InvalidActionException {
        final String name = action.name;

        if (!StringUtils2.equals("OPEN_BROWSE_NODE", name)) {
            return null;
        }

        final String browseNode = Action.getExtra(action, "browseNode");
        final boolean storeTab = Action.getBooleanExtra(action, "storeTab");

        if (StringUtils2.isEmpty(browseNode)) {
            throw new InvalidActionException("Browse Node Id cannot be empty.");
        }

        return new OpenBrowseNodeAction(browseNode, storeTab);
    }

    @Override
    public Action parseUri(String normalizedHost, Uri uri) throws DeepLinkException {
        if (!StringUtils2.equals("browse", normalizedHost)) {
            return null;
        }

        // The link names the id "node", while the notification extra is "browseNode";
        // OpenBrowseNodeAction writes it back under "node".
        final String browseNode = Uri.decode(uri.getQueryParameter("node"));
        final boolean storeTab = uri.getBooleanQueryParameter("storeTab", false);

        if (StringUtils2.isEmpty(browseNode)) {
            throw new DeepLinkException("Browse Node Id cannot be empty.");
        }

        return new OpenBrowseNodeAction(browseNode, storeTab);
    }
}
