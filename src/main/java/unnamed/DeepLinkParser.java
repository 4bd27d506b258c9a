package unnamed;

import android.net.Uri;

/**
 * A strategy for parsing application-specific objects into their corresponding actions.
 *
 * @see DeepLinkRouter
 */
public interface DeepLinkParser {
    /**
     * @return a corresponding Action, or null if it's irrelevant
     * @throws InvalidActionException if a relevant NotificationAction exists but is invalid
     */
    Action parseAction(NotificationAction action) throws InvalidActionException;

    /**
     * @return a corresponding Action, or null if it's irrelevant
     * @throws DeepLinkException if a relevant Uri intent exists but is invalid
     */
    Action parseUri(String normalHost, Uri uri) throws DeepLinkException;
}
