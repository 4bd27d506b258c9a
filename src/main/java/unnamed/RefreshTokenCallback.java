/*
 * Both outcomes end in exactly one call to the RefreshListener, so the link is loaded whether or
 * not the token changed. Cookies are touched only on success with a real token for a signed-in
 * user; the failure path only logs.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;

/**
 * Answer to the x-fsn token refresh that the store's web view makes before following a link: a
 * fresh token replaces the store's x-fsn cookie, then the listener loads the link. A failed
 * refresh keeps the old cookie and the link is loaded all the same by the listener.
 */
final class RefreshTokenCallback implements MapAccountHelper.TokenCallback {
    final Activity activity;
    final MapAccountHelper.RefreshListener listener;

    RefreshTokenCallback(Activity activity, MapAccountHelper.RefreshListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onSuccess(String token) {
        // Anonymous users get a null token and, as on the first store load, no x-fsn cookie.
        if (token != null && !MapAccountHelper.isAnonymousUser(activity)) {
            // The cookie's domain and the URL it is stored under both come from the marketplace
            // for the activity's locale, giving for example "x-fsn=TOKEN; domain=D; path=/" stored
            // for that storefront URL.
            Marketplace marketplace = Marketplace.fromLocale(activity);
            String cookie = String.format("%s=%s; domain=%s; path=/", "x-fsn", token,
                    marketplace.getCookieDomain());
            CookieManager.getInstance().setCookie(marketplace.getStorefrontUrl(), cookie);
        }
        // Called in every case, including a null token or an anonymous user, so the pending link
        // is always loaded.
        listener.onSuccess();
    }

    @Override
    public void onFailure(Bundle error) {
        if (error != null) {
            // Bundle.getInt gives 0 when the error code key is missing.
            Log.e("StoreHelper", "Failed to refresh x-fsn token, error code: "
                    + error.getInt("com.amazon.dcp.sso.ErrorCode"));
        } else {
            Log.e("StoreHelper", "Failed to refresh x-fsn token");
        }
        listener.onFailure();
    }
}
