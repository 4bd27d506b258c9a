/*
 * Replaces the WebView cookie store with a newly received set of cookies. First every existing
 * cookie is cleared, then each cookie string is set on the cookie domain of the marketplace chosen
 * from the device locale.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

public final class CookieSyncCallback implements MapAccountHelper.CookieKeysCallback {

    final Context context;

    public CookieSyncCallback(final Context context) {
        this.context = context;
    }

    /**
     * A failed cookie refresh is only logged.
     */
    @Override
    public void onFailure() {
        Log.e("MAP", "Unable to sync cookies");
    }

    @Override
    public void onKeysReceived(final String[] cookies) {
        if (cookies == null) {
            onFailure();
            return;
        }
        // Clearing first keeps cookies from an earlier account out of the new set. A null array
        // returns before this point, so the old cookies are left untouched.
        MapAccountHelper.clearCookies(this.context);
        CookieManager cm = CookieManager.getInstance();

        Marketplace marketplace = Marketplace.fromLocale(this.context);
        String thd = marketplace.getCookieDomain();

        // The array is known to be non-null here.
        for (String cookie : cookies) {
            cm.setCookie(thd, cookie);
        }
    }

}
