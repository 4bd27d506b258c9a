/*
 * Builds a DefaultClient for a named store, which is looked up through StoreRegistry with the held
 * context and wrapped in an AuthConfig.
 */
package unnamed;

import android.content.Context;

public final class ClientFactory {
    final Context context;

    public ClientFactory(Context context) {
        this.context = context;
    }

    public final ConnectionProvider createClient(String str, ClientContext clientContext) {
        return new DefaultClient(this.context, new AuthConfig(StoreRegistry.get(this.context, str)), clientContext);
    }
}
