/*
 * Builds error Bundles that hold a status code and message under one pair of keys, and an error
 * code, message and type taken from a ServiceError under another set. It can also send such a
 * Bundle to a callback.
 */
package unnamed;

import android.os.Bundle;

public final class ErrorBundles
{
    @Deprecated
    public static Bundle createErrorBundle(final ServiceError serviceError, final String errorMessage, final int statusCode, final String message) {
        final Bundle bundle = new Bundle();
        bundle.putInt("error_code_key", statusCode);
        bundle.putString("error_message_key", message);
        bundle.putInt("com.amazon.map.error.errorCode", serviceError.errorCode);
        bundle.putString("com.amazon.map.error.errorMessage", errorMessage);
        bundle.putString("com.amazon.map.error.errorType", serviceError.errorType);
        return bundle;
    }
    
    @Deprecated
    public static void sendError(final AuthCallback authCallback, final ServiceError serviceError, final String s, final int n, final String s2) {
        // With a null callback, sendError does nothing and builds no bundle.
        if (authCallback != null) {
            authCallback.onError(createErrorBundle(serviceError, s, n, s2));
        }
    }
}
