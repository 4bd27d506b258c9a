// Stand-in for the sign-in SDK's builder of request authenticators for an account.
package unnamed;

import android.content.Context;

public class AuthenticatorBuilder {

    private final Context context;
    private final String accountId;

    public AuthenticatorBuilder(Context context, String accountId) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.accountId = accountId;
    }

    public ConnectionConfig forType(AuthenticatorType type) {
        return new ConnectionConfig(context, accountId, type);
    }

    public RequestSender getAuthenticator(AuthenticatorType type) {
        return new RequestSender(forType(type));
    }
}
