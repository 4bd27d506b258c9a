/*
 * Single static check that parses a web view address and recognizes the sign-in page by its path
 * prefix and query parameters.
 */
package unnamed;

import android.net.Uri;

/**
 * Checks on the addresses that the app's web views load.
 */
public final class WebViewUtils {

    /**
     * True for the store's web sign-in page ("/ap/signin") when it is an OpenID request, that is
     * when it says where to return after sign-in ("openid.return_to") or carries an OpenID mode.
     */
    public static boolean isOpenIdSignInUrl(String url) {
        if (StringUtils2.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        // Opaque addresses (mailto: and the like) have no path.
        if (path == null || !path.startsWith("/ap/signin")) {
            return false;
        }
        return uri.getQueryParameter("openid.return_to") != null
                || uri.getQueryParameter("openid.mode") != null;
    }
}
