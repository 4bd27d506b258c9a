/*
 * Stores a refreshed x-fsn token as a cookie on the locale's marketplace cookie domain, then
 * reports success to the listener. A failed refresh is logged and reported as a failure, and the
 * error bundle is dropped.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;

public final class FsnRefreshCallback implements MapAccountHelper.TokenCallback {

    final Activity activity;

    final MapAccountHelper.RefreshListener listener;

    public FsnRefreshCallback(final Activity activity, final MapAccountHelper.RefreshListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onFailure(final Bundle error) {
        Log.i("MAP", "Unable to refresh x-fsn token");
        this.listener.onFailure();
    }

    @Override
    public void onSuccess(final String token) {
        Marketplace marketplace = Marketplace.fromLocale(this.activity);
        String thd = marketplace.getCookieDomain();
        // For a token abc the cookie set is x-fsn=abc. The listener learns of success only after
        // this call returns.
        CookieManager.getInstance().setCookie(
                thd,
                "x-fsn=" + token
        );
        this.listener.onSuccess();
    }

}
