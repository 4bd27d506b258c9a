// Stand-in for the sign-in SDK's authentication settings of a connection: which account signs it
// and how (ADP signing or OAuth token).
package unnamed;

import android.content.Context;

public class ConnectionConfig {
    final Context context;
    final String accountId;
    final AuthenticatorType type;

    ConnectionConfig(Context context, String accountId, AuthenticatorType type) {
        this.context = context;
        this.accountId = accountId;
        this.type = type;
    }
}
