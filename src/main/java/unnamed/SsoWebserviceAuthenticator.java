/*
 * Sends a connection request through a WebserviceCall made from a caller factory, which is looked
 * up as a context service. Each outcome is passed on to the given WebserviceCallback.
 */
package unnamed;

import android.content.Context;

public class SsoWebserviceAuthenticator implements WebserviceCaller
{
    private static final String TAG = "oh";
    private final Context context;
    private final ClientFactory ssoCaller;
    
    public SsoWebserviceAuthenticator(final Context context) {
        this.context = AppContext.from(context);
        // The factory is looked up once per instance, by a custom service name, on the context
        // that AppContext.from returns.
        this.ssoCaller = (ClientFactory)this.context.getSystemService("sso_webservice_caller_creator");
    }
    
    @Override
    public final void callWebservice(final String s, final ConnectionRequest connectionRequest, final WebserviceCallback callback, final ClientContext clientContext) {
        // The call is built with the factory's context and not with this.context. start() runs
        // only after the listener is attached.
        new WebserviceCall(this.ssoCaller.context, s, clientContext).createConnection(connectionRequest, new ResponseBuilder(), new ServiceCallback() {
            @Override
            public final void onNetworkError() {
                callback.onNetworkError();
            }
            
            @Override
            public final void onResponse(final Object o) {
                // Responses are cast to RegisterDeviceResponse, the same type the
                // credentials-based caller builds.
                final RegisterDeviceResponse response = (RegisterDeviceResponse)o;
                callback.onResponse(response);
            }
            
            @Override
            public final void onAuthenticationFailed() {
                callback.onAuthenticationFailed();
            }
            
            @Override
            public final void onBadRequest() {
                callback.onBadRequest();
            }
        }).start();
    }
}
