// Stand-in for the sign-in SDK's token manager: hands out the local account's OAuth access token,
// its x-fsn cookie value and its cookies for a cookie domain (".domain"). Keys scoped to a package
// ("package/key") are read without the package.
package unnamed;

import android.content.Context;
import android.os.Bundle;

public class TokenRequester {

    private final Context context;

    public TokenRequester(Context context) {
        this.context = context;
    }

    public ResultFuture<Bundle> requestToken(String accountId, String key, Bundle options, AuthCallback callback) {
        ResultFuture<Bundle> future = new ResultFuture<Bundle>();
        if (!MapAuthClient.isCurrent(context, accountId)) {
            future.fail(MapAuthClient.errorBundle(MapAuthClient.ErrorCodes.NO_ACCOUNT,
                    "No such account on this device"), callback);
            return future;
        }
        String name = key == null ? "" : key.substring(key.lastIndexOf('/') + 1);
        Bundle result = new Bundle();
        if (name.equals("com.amazon.dcp.sso.token.oauth.amazon.access_token")) {
            result.putString("value_key", MapAuthClient.token(context, "access_token"));
        } else if (name.equals("com.amazon.identity.cookies.xfsn")) {
            result.putString("value_key", MapAuthClient.token(context, "x-fsn"));
        } else if (name.startsWith(".") && name.length() > 1) {
            String suffix = "; Domain=" + name + "; Path=/; Secure";
            result.putStringArray("com.amazon.identity.auth.device.api.cookiekeys.all", new String[]{
                    "session-id=" + MapAuthClient.token(context, "session-id") + suffix,
                    "session-token=" + MapAuthClient.token(context, "access_token") + suffix,
                    "x-fsn=" + MapAuthClient.token(context, "x-fsn") + suffix
            });
        } else {
            future.fail(MapAuthClient.errorBundle(MapAuthClient.ErrorCodes.UNKNOWN_KEY,
                    "Unknown token key: " + key), callback);
            return future;
        }
        future.succeed(result, callback);
        return future;
    }
}
