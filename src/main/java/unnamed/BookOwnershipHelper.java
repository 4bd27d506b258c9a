package unnamed;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides utilities to grant or revoke book ownership.
 */
public final class BookOwnershipHelper {

    /**
     * Updates the ownership of the book represented by a given <code>BookState</code> book
     * for the given action by invoking the server endpoint meant for it.
     * Granting ownership is only supported for sample books; for a full book
     * it returns <code>false</code> without any request.
     *
     * @param context The Android context.
     * @param book A <code>BookState</code> book whose ownership needs to be
     *             updated
     * @param action A <code>BookOwnershipHelper.OwnershipAction</code> ownership action enum
     * @return A <code>boolean</code> value indicating whether ownership update was successful or not.
     */
    public static boolean updateOwnership(Context context, BookState book, OwnershipAction action) {
        String url;
        // Revoking works for both samples and full books, each on its own endpoint; granting works
        // only for samples.
        if (action == OwnershipAction.REVOKE) {
            RegionConfig config = RegionConfig.fromDevice(context);
            url = book.bookId.sample ?
                    config.serviceUriBuilder("/kindlelite/revokeSampleBookOwnership").build().toString() :
                    config.serviceUriBuilder("/kindlelite/revokeFullBookOwnership").build().toString();
        }
        else if (!book.bookId.sample) {
            // Returns before any request, so callers see the same false as a failed request.
            Log.d("BookOwnershipHelper", "Granting ownership of a full book is not supported.");
            return false;
        }
        else {
            RegionConfig config = RegionConfig.fromDevice(context);
            url = config.serviceUriBuilder("/kindlelite/grantSampleBookOwnership").build().toString();
        }

        JSONObject body = new JSONObject();
        try {
            body.put("asin", book.bookId.asin);
            // The body carries the ASIN and the marketplace taken from the device locale.
            body.put("preferredMarketplace", Marketplace.fromLocale(context).marketplaceId);
        } catch (JSONException e) {
            // A JSONException here is rethrown unchecked rather than reported as a failed update.
            throw new RuntimeException(e);
        }

        AuthenticatedPostRequest postRequest = new AuthenticatedPostRequest(action.name() + " Book Ownership",
                url, body.toString(), context);
        // runSync blocks until the request finishes, so this method must not be called on the UI
        // thread.
        RequestResult result = NetworkManager.runSync(postRequest);

        if (result.success) {
            Log.d("BookOwnershipHelper", "License " + action.name() + " for asin " + AsinMapper.getAsin((book.bookId.asin)) + " succeeded.");
        }
        else {
            Log.e("BookOwnershipHelper", "License " + action.name() + " for asin " + AsinMapper.getAsin(book.bookId.asin) + " failed", result.exception);
        }

        // Only the success flag reaches the caller; the failure exception is only logged.
        return result.success;
    }

    public enum OwnershipAction {
        REVOKE, GRANT
    }
}
