/*
 * Recognises "OPEN_BUZZ" notifications and "lite_read" share links, and produces an OpenBuzzAction
 * from an article ASIN plus an integer batch id. Both fields are required. Notification errors
 * surface as InvalidActionException and link errors as BuzzLinkException, which TapActionHandler
 * treats specially.
 */
package unnamed;

import android.net.Uri;

final class BuzzDeepLinkParser implements DeepLinkParser {

    @Override
    public Action parseAction(final NotificationAction action) throws InvalidActionException {
        final String name = action.name;
        if (!StringUtils2.equals("OPEN_BUZZ", name)) {
            return null;
        }

        final String asin = Action.getExtra(action, "asin");

        if (StringUtils2.isEmpty(asin)) {
            throw new InvalidActionException("ASIN cannot be empty.");
        }

        final String batchIdString = Action.getExtra(action, "batch");
        final int batchId;
        try {
            // parseInt also throws NumberFormatException for null, so a null extra is reported the
            // same way as a non-numeric one.
            batchId = Integer.parseInt(batchIdString);
        } catch (NumberFormatException e) {
            throw new InvalidActionException("Batch id must be a number.");
        }

        return new OpenBuzzAction(asin, batchId);
    }

    @Override
    public Action parseUri(String normalizedHost, Uri uri) throws BuzzLinkException {
        if (!StringUtils2.equals("lite_read", normalizedHost)) {
            return null;
        }

        final String asin = uri.getQueryParameter("asin");
        if (StringUtils2.isEmpty(asin)) {
            throw new BuzzLinkException("Empty ASIN in buzz share link");
        }

        final String batchIdString = uri.getQueryParameter("batch");
        if (StringUtils2.isEmpty(batchIdString)) {
            throw new BuzzLinkException("Empty batchId in buzz share link");
        }

        int batchId;
        try {
            // Values outside int range, e.g. "2147483648", also throw NumberFormatException, which
            // is wrapped here.
            batchId = Integer.parseInt(batchIdString);
        } catch (NumberFormatException e) {
            throw new BuzzLinkException(e);
        }

        return new OpenBuzzAction(asin, batchId);
    }
}
