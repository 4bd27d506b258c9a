/*
 * Maps the notification name "OPEN_APPLICATION" or the link host "application" to an
 * OpenApplicationAction; anything else returns null so DeepLinkRouter tries the next parser.
 */
package unnamed;

import android.net.Uri;

public final class ApplicationDeepLinkParser implements DeepLinkParser {
    @Override
    public Action parseAction(NotificationAction action) {
        final String name = action.name;
        if (!StringUtils2.equals("OPEN_APPLICATION", name)) {
            return null;
        }
        return new OpenApplicationAction();
    }

    @Override
    public Action parseUri(String normalizedHost, Uri uri) {
        if (!StringUtils2.equals("application", normalizedHost)) {
            return null;
        }

        return new OpenApplicationAction();
    }
}
