/*
 * Holds the ordered parser chain and runs both notification actions and incoming Uris through it,
 * returning the first non-null Action. A Uri is first reduced to a host-like key. That key is the
 * authority for the custom scheme, or the first path segment of an http(s) link to the configured
 * hostname. Any exception from a parser stops the search and propagates to the caller.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import com.amazon.klite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses both NotificationActionS and app-internal Links into Actions.
 */
public final class DeepLinkRouter {
    /**
     * Order sets precedence. Three parsers share the "store" host, and they get first refusal in
     * this order: KindleUnlimited, then StoreDetail, then StoreUrl.
     */
    public static final List<DeepLinkParser> parsers = new ArrayList<DeepLinkParser>() {{
        add(new ApplicationDeepLinkParser());
        add(new BookDeepLinkParser());
        add(new BrowseNodeDeepLinkParser());
        add(new KindleUnlimitedDeepLinkParser());
        add(new LibraryDeepLinkParser());
        add(new StoreDetailDeepLinkParser());
        add(new StoreUrlDeepLinkParser());
        add(new BuzzDeepLinkParser());
    }};

    /**
     * Prepares deep link Uri into their corresponding Actions.
     *
     * Takes the form:
     * kindlelite://[host]?[arg1]={string value}&[arg2]={string value}&[arg3]=[boolean flag]
     *
     * @throws DeepLinkException if an intent pertaining to a supported event is invalid
     *
     * @return a valid, supported Action, or null
     * if the Intent is not intended to be a supported deep link event
     */
    public static Action fromUri(Context context, Uri uri) throws DeepLinkException {
        final String authority;
        if (StringUtils2.equals(uri.getScheme(), "kindlelite")) {
            authority = uri.getAuthority();
        } else {
            final String scheme = uri.getScheme();
            final List<String> path = uri.getPathSegments();
            final String hostname = context.getString(R.string.deep_link_hostname);
            final boolean isHttpLink = StringUtils2.equals(scheme, "http") || StringUtils2.equals(scheme, "https");
            final boolean isHostnameCorrect = StringUtils2.equals(uri.getHost(), hostname);

            if (isHttpLink && isHostnameCorrect && !CollectionUtils.isEmpty(path)) {
                // e.g. an https link to the deep_link_hostname with path /library/x yields
                // "library"; other schemes, other hosts or an empty path give null.
                authority = path.get(0);
            } else {
                authority = null;
            }
        }

        // The first parser returning non-null wins; with a null authority every parser is still
        // asked.
        for (DeepLinkParser parser : parsers) {
            Action action = parser.parseUri(authority, uri);
            if (action != null) {
                return action;
            }
        }
        return null;
    }

    public static Action fromAction(NotificationAction action) throws InvalidActionException {
        for (DeepLinkParser parser : parsers) {
            Action result = parser.parseAction(action);
            if (result != null) {
                return result;
            }
        }
        return null;
    }
}
