/*
 * Supplies an OAuth access token for the account currently registered with MAP and waits on the
 * token request's future for the result. With no registered account it returns null instead of
 * making a request. PmeOAuthHelper builds on that null result.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public abstract class OAuthHelper implements TokenSupplier {

    private Context context;

    public OAuthHelper(final Context context){
        this.context = context;
    }

    /**
     * Gets the access token of an account registered with MAP.
     *
     * @return access token of an account registered with MAP
     */
    @Override
    public String getAccessToken() throws Exception {
        final String customerId = MapAccountHelper.newAuthClient(context).getAccountId();
        if (TextUtils.isEmpty(customerId)) {
            return null;
        }

        Log.i("MAPOAuthHelper", "Received Access Token for authenticated metrics");

        final TokenRequester requester = new TokenRequester(context);
        final ResultFuture<Bundle> bundleFuture = requester.requestToken(
                customerId,
                "com.amazon.dcp.sso.token.oauth.amazon.access_token",
                null,
                null
        );
        // get() waits for the request to finish. Any exception it throws reaches the caller,
        // because the method declares throws Exception.
        final Bundle  bundle = bundleFuture.get();
        return bundle.getString("value_key");
    }
}
