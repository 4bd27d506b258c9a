/*
 * Sends a connection request to a remote authenticator client and turns the client's replies back
 * into calls on a local WebserviceCallback. callWebservice takes the request's URL, method,
 * headers and body, then passes them to the client with a callback stub. The stub passes network,
 * authentication, bad-request and server failures straight on. A response is rebuilt into a
 * RegisterDeviceResponse: its headers, and its body when one is expected, are copied into a
 * ResponseBuilder before it is handed on.
 */
package unnamed;

import android.net.Uri;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CredentialsWebserviceAuthenticator implements WebserviceCaller
{
    private static final String TAG = "oi";
    private final AmazonAccountAuthenticator client;
    
    public CredentialsWebserviceAuthenticator(final AmazonAccountAuthenticator client) {
        this.client = client;
    }
    
    @Override
    public final void callWebservice(final String s, final ConnectionRequest connectionRequest, final WebserviceCallback callback, final ClientContext clientContext) {
        try {
            final AmazonAccountAuthenticator client = this.client;
            final Uri parse = Uri.parse(connectionRequest.getUrl());
            final String c = connectionRequest.getMethod();
            final int d = connectionRequest.getHeaderCount();
            // The map is sized to the header count. If a header name appears twice, only its last
            // value is kept, because later puts overwrite earlier ones.
            final HashMap hashMap = new HashMap(d);
            for (int i = 0; i < d; ++i) {
                hashMap.put(connectionRequest.getHeaderName(i), connectionRequest.getHeaderValue(i));
            }
            // The body field is passed as it is. The stub's methods run only when the client
            // reports back, so the callback is not called inside this method.
            client.startAuthentication(parse, c, hashMap, connectionRequest.body, new IWebserviceCallback.Stub() {
                @Override
                public final void onNetworkError() throws RemoteException {
                    callback.onNetworkError();
                }
                
                @Override
                public final void onResponse(final long n, final Map map, final byte[] array) throws RemoteException {
                    // Rebuild the remote response from its headers and body
                    final ResponseBuilder responseBuilder = new ResponseBuilder();
                    final WebResponseHeaders webResponseHeaders = new WebResponseHeaders();
                    webResponseHeaders.timeoutMillis = n;
                    for (final Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                        webResponseHeaders.addHeader((String)entry.getKey(), (String)entry.getValue());
                    }
                    // Headers go into the builder before the hasBody check, which runs on the
                    // builder after it holds them.
                    responseBuilder.setHeaders(webResponseHeaders);
                    if (responseBuilder.hasBody()) {
                        // The whole array is copied, with its full length as the body size.
                        responseBuilder.setBody(array, array.length);
                    }
                    // finish() completes the builder. Only after that is its response field read
                    // and passed to the callback.
                    responseBuilder.finish();
                    final RegisterDeviceResponse response = responseBuilder.response;
                    callback.onResponse(response);
                }
                
                @Override
                public final void onAuthenticationFailed() throws RemoteException {
                    callback.onAuthenticationFailed();
                }
                
                @Override
                public final void onBadRequest() throws RemoteException {
                    callback.onBadRequest();
                }
                
                @Override
                public final void onServerError() throws RemoteException {
                    callback.onServerError();
                }
            });
        }
        catch (RemoteException ex) {
            // A RemoteException is logged and reported to the callback as a network error.
            Logger.error(TAG, "RemoteException calling AmazonAccountAuthenticator.callGetCredentialsWebservice");
            callback.onNetworkError();
        }
    }
}
