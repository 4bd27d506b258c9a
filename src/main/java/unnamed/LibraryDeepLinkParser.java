/*
 * Maps an "OPEN_LIBRARY" notification or a "library" link host to an OpenLibraryAction, which
 * needs no parameters, and returns null otherwise so the router continues.
 */
package unnamed;

import android.net.Uri;

public final class LibraryDeepLinkParser implements DeepLinkParser {

    @Override
    public Action parseAction(NotificationAction action) throws InvalidActionException {
        final String name = action.name;
        if (!StringUtils2.equals("OPEN_LIBRARY", name)) {
            return null;
        }

        return new OpenLibraryAction();
    }

    @Override
    public Action parseUri(String normalizedHost, Uri uri) throws DeepLinkException {

        if (!StringUtils2.equals("library", normalizedHost)) {
            return null;
        }

        return new OpenLibraryAction();
    }
}
