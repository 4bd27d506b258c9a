package unnamed;

import android.webkit.JavascriptInterface;

/***
 * Pass-through JS bridge which forwards all calls to a delegate that
 * is not attached via addJavascriptInterface and can be replaced.
 * Calls are dropped while no delegate is set.
 */
public final class BridgeForwarder {
    /**
     * Can be replaced or cleared at any time; while it is null, requests are ignored and the page
     * gets no reply.
     */
    BookDataSource delegate;

    @JavascriptInterface
    public void getBookMap(final int callback, final int version) {
        if (this.delegate != null) {
            this.delegate.getBookMap(callback, version);
        }
    }

    @JavascriptInterface
    public void getBookPiece(final int callback, final String pieceName) {
        if (this.delegate != null) {
            this.delegate.getBookPiece(callback, pieceName);
        }
    }

    @JavascriptInterface
    public void getResourceData(final int callback, final String resourceName, final String resourceType) {
        if (this.delegate != null) {
            this.delegate.getResourceData(callback, resourceName, resourceType);
        }
    }
}
