package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * Turns a missing access token into an exception, so callers fall back to unauthenticated metrics.
 */
public final class PmeOAuthHelper extends OAuthHelper {

    public PmeOAuthHelper(final Context context) {
        super(context);
    }

    /**
     * Returns a non-null access token, or throws an exception if none is available.
     */
    @Override
    public String getAccessToken() throws Exception {
        final String token = super.getAccessToken();
        if (token != null) {
            return token;
        } else {
            Log.w("PMETOAuthHelper", "Cannot get Access Token, will use unauthenticated metrics");
            throw new Exception("Cannot get access token");
        }
    }

}
