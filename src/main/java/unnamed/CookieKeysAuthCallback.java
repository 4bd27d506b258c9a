/*
 * Turns an AuthCallback result into a CookieKeysCallback call. A success bundle is unpacked into
 * its array of cookie strings and passed on, and any error bundle becomes a bare failure that
 * carries no details.
 */
package unnamed;

import android.os.Bundle;

public final class CookieKeysAuthCallback implements AuthCallback {

    final MapAccountHelper.CookieKeysCallback callback;

    public CookieKeysAuthCallback(final MapAccountHelper.CookieKeysCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(final Bundle result) {
        // The array is null when the bundle lacks this key; CookieSyncCallback treats null as a
        // failure.
        String[] cookieKeys = result.getStringArray("com.amazon.identity.auth.device.api.cookiekeys.all");
        callback.onKeysReceived(cookieKeys);
    }

    @Override
    public void onError(final Bundle error) {
        callback.onFailure();
    }

}
