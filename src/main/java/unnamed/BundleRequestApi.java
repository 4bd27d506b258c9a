/*
 * Declares three request entry points that each take caller and origin strings, a parameter
 * Bundle, an AuthCallback and a ServiceRequest, and return a ResultFuture of Bundle.
 */
package unnamed;

import android.os.Bundle;

public interface BundleRequestApi
{
    public ResultFuture<Bundle> executeRequest(String caller, String origin, Bundle params, AuthCallback callback, ServiceRequest request);

    public ResultFuture<Bundle> executeTypedRequest(String caller, String origin, String realm, Bundle params, AuthCallback callback, ServiceRequest request);

    public ResultFuture<Bundle> executeAsyncRequest(String caller, String origin, Bundle params, AuthCallback callback, ServiceRequest request);
}
