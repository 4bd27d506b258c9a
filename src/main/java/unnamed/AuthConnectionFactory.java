/*
 * Opens URL connections that carry authentication. The constructor fixes an auth id, an
 * authenticator kind and a context holder. Each open call builds a fresh authenticator from these
 * and passes the URL to ConnectionDecorator. WebRequestSender installs it as ConnectionBuilder's
 * custom opener for signed requests.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Creates authenticated connections.
 */
public final class AuthConnectionFactory implements ConnectionOpener
{

    private String authId;
    private AuthenticatorType authMethod;

    private ContextHolder credentialStore;

    /**
     * Constructor for the connection factory.
     * @param authInfo authentication information
     * @param ctx application context
     */
    public AuthConnectionFactory(final AuthInfo authInfo, final Context ctx)
    {
        authId = authInfo.authId;

        // Only ADPAuthenticator maps to itself. Any other AuthType, which here can only be OAuth,
        // uses the OAuth authenticator.
        if (authInfo.authType == AuthType.ADPAuthenticator)
        {
            authMethod = AuthenticatorType.ADPAuthenticator;
        }
        else
        {
            authMethod = AuthenticatorType.OAuth;
        }

        credentialStore = new ContextHolder(ctx);
    }

    @Override
    public final URLConnection open(URL url0) throws IOException
    {
        final ContextHolder holder = credentialStore;
        final String id = authId;
        return ConnectionDecorator.open(url0,
                new AuthenticatorBuilder(holder.context, id).forType(authMethod));
    }
}
