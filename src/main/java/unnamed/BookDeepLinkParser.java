/*
 * Builds an OpenBookAction from either an "OPEN_BOOK" notification or a "book" link host, carrying
 * an ASIN and a sample flag in a BookTarget. Other names or hosts return null so the router moves
 * on, while a match without an ASIN throws instead.
 */
package unnamed;

import android.net.Uri;

public final class BookDeepLinkParser implements DeepLinkParser {

    @Override
    public Action parseAction(NotificationAction action) throws InvalidActionException {
        final String name = action.name;
        if (!StringUtils2.equals("OPEN_BOOK", name)) {
            return null;
        }

        final String asin = Action.getExtra(action, "asin");
        final boolean sample = Action.getBooleanExtra(action, "sample");

        if (StringUtils2.isEmpty(asin)) {
            throw new InvalidActionException("ASIN cannot be empty.");
        }

        return new OpenBookAction(new BookTarget(asin, sample));
    }

    @Override
    public Action parseUri(String normalizedHost, Uri uri) throws DeepLinkException {
        if (!StringUtils2.equals("book", normalizedHost)) {
            return null;
        }

        final String asin = Uri.decode(uri.getQueryParameter("asin"));
        // getBooleanQueryParameter gives false when "sample" is absent or is "false" or "0", and
        // true for any other value, e.g. sample=1.
        final boolean sample = uri.getBooleanQueryParameter("sample", false);

        if (StringUtils2.isEmpty(asin)) {
            throw new DeepLinkException("ASIN cannot be null");
        }

        return new OpenBookAction(new BookTarget(asin, sample));
    }
}
