/*
 * Provides connections that sign requests with an AuthConfig built from a credential store and
 * deliver results on the main thread via MainThreadClient. The store and signer are mutable
 * fields. Each createConnection checks the store and, if it is missing or invalid, reloads it and
 * rebuilds the signer before building the client.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;

public final class SessionConnector implements ConnectionProvider {
    private Context context = null;
    private AuthConfig signer = null;
    private CacheStore credentials = null;
    private final ClientContext config;

    public SessionConnector(Context context, String storeName, String storePassword, ClientContext config) {
        this(context, StoreRegistry.get(context, storeName, storePassword), config);
    }

    public SessionConnector(Context context, String password, ClientContext config) {
        this(context, StoreRegistry.get(context, password), config);
    }

    public SessionConnector(Context context, CacheStore credentials, ClientContext config) {
        this.context = context;
        this.credentials = credentials;
        this.signer = new AuthConfig(this.credentials);
        this.config = config;
    }

    @Override
    public final Object execute(ConnectionRequest request, RequestContext context) throws IOException, ConnectionException {
        // Only the asynchronous connect path is supported; any synchronous execute call fails with
        // a RuntimeException.
        throw new RuntimeException("This should not be called!");
    }

    @Override
    public final Connection connect(ConnectionRequest request, RequestOptions options, ConnectionCallback callback) {
        return createConnection(request, options, callback);
    }

    public final MainThreadClient createConnection(ConnectionRequest request, RequestOptions options, ConnectionCallback callback) {
        AuthRequest authRequest = new AuthRequest(options);
        // With a missing or invalid store, the credentials are reloaded and a fresh AuthConfig
        // built.
        if (this.credentials == null || !this.credentials.isValid()) {
            this.credentials = StoreRegistry.get(this.context);
            // The legacy-authentication flag is carried over from the old signer, because the new
            // AuthConfig is built from the store alone. The constructors always set a signer, so
            // this read never sees null.
            boolean lastLegacy = this.signer.useLegacyAuthentication;
            this.signer = new AuthConfig(this.credentials);
            AuthConfig signer = this.signer;
            signer.useLegacyAuthentication = lastLegacy;
            if (signer.useLegacyAuthentication) {
                Logger.debug(AuthConfig.TAG, "Try to set useLegacyAuthentication to be true when algorithm is: " + signer.algorithm);
                // The key is loaded before the algorithm check. Legacy mode accepts only
                // SHA256WithRSA, ignoring case, so any other algorithm throws
                // IllegalStateException and no client is returned.
                if (signer.store != null) {
                    signer.loadKey();
                    if (!signer.algorithm.equalsIgnoreCase("SHA256WithRSA")) {
                        throw new IllegalStateException("LegacyAuthentication is not compatible with algorithm:" + signer.algorithm);
                    }
                }
            }
        }
        return new MainThreadClient(this.context, request, new AuthRequestWrapper(authRequest, callback, request.listener), this.signer, this.config);
    }
}
