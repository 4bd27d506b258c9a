/*
 * Holds the activity given at construction so subclasses can act on the screen showing the page;
 * it adds no page handling of its own.
 */
package unnamed;

import android.app.Activity;
import android.webkit.WebViewClient;

/**
 * Web view client of the app's web screens (store, feedback form); it keeps the activity that
 * shows the page, for the dialogs and sign-in its subclasses start.
 */
public class BaseWebViewClient extends WebViewClient {
    protected final Activity hostActivity;

    public BaseWebViewClient(Activity activity) {
        this.hostActivity = activity;
    }
}
