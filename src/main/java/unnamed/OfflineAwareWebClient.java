/*
 * A WebView client that blocks navigation while offline, sends sign-in pages to native account
 * registration, and manages loading indicators. Each navigation first passes
 * shouldOverrideUrlLoading. There, an offline state shows the no-network dialog, and a sign-in URL
 * starts native sign-in. onPageStarted catches sign-in pages that begin loading anyway, goes back,
 * and starts sign-in as well. After a successful sign-in, the user is routed to a destination
 * derived from the intercepted URL. The loading view appears only for product page paths, and it
 * is hidden together with the progress bar when any page finishes.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.util.regex.Pattern;

public class OfflineAwareWebClient extends BaseWebViewClient {
   /**
    * Matches a 10-character product id after a product path prefix, with anything allowed after
    * it. Example: "/some-title/dp/B00ABCDEFG/ref=x" matches. "/dp/b00abcdefg" does not, because
    * letters must be upper case.
    */
   private static final Pattern PRODUCT_URL_PATTERN =
         Pattern.compile("(/gp/aw/d|/dp|/[^/]+/dp|/gp/product)" +
                               "/([0-9]{9}[0-9X]|[A-Z][A-Z0-9]{9}).*");

   private ProgressBar progressBar;
   private Activity activity;
   private View loadingView;

   public OfflineAwareWebClient(Activity activity, View loadingView,
                                ProgressBar progressBar) {
      super(activity);
      this.activity = activity;
      this.progressBar = progressBar;
      this.loadingView = loadingView;
   }

   /**
    * Registers an account through the account helper with the webview sign-in request. The
    * callbacks below decide what happens next, based on the intercepted URL.
    */
   private void startSignIn(final String url, final WebView webView) {
      MapAccountHelper.registerAccount(this.activity,
                                       AuthRequest2.WebviewSignin,
                                       new MapAccountHelper.LoginCallback() {
                                          @Override
                                          public void onSuccess(String accountId, boolean didRegister) {
                                             Action action;
                                             // For an OpenID sign-in page, the destination is its
                                             // openid.return_to query parameter. If that parameter
                                             // is absent, Uri returns null and null is passed on.
                                             if (WebViewUtils.isOpenIdSignInUrl(url)) {
                                                Uri uri = Uri.parse(url);
                                                String redirectUrl = uri.getQueryParameter("openid.return_to");
                                                action = new OpenStoreUrlAction(redirectUrl, true);
                                             } else if (OfflineAwareWebClient.this.isAccountUrl(url)) {
                                                // The sign-up and subscription-info paths lead to
                                                // OpenKindleUnlimitedAction after sign-in.
                                                action = new OpenKindleUnlimitedAction(true);
                                             } else {
                                                // Any other URL falls back to the storefront URL of
                                                // the locale's marketplace.
                                                Log.w("OfflineAwareWebClient", "Not able to identify redirect, defaulting to store front.");
                                                Marketplace marketplace = Marketplace.fromLocale(OfflineAwareWebClient.this.activity);
                                                action = new OpenStoreUrlAction(marketplace.getStorefrontUrl(), true);
                                             }

                                             // The chosen action becomes a URI, which is given to
                                             // the post-login router along with the account id and
                                             // whether a new registration took place.
                                             Uri uri = action.buildUri();
                                             MapAccountHelper.routeAfterLogin(OfflineAwareWebClient.this.activity, accountId, uri, didRegister, true, true,
                                                                              null);
                                          }

                                          @Override
                                          public void onError(final int errorCode, final String errorMessage) {
                                             // The error and cancel callbacks post their UI work
                                             // through AppUtils.post rather than touching views
                                             // directly.
                                             AppUtils.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                   // The dialog's boolean argument is true only when
                                                   // errorCode equals 200.
                                                   MapAccountHelper.showErrorDialog(OfflineAwareWebClient.this.activity, errorMessage, errorCode == 200, 0);
                                                }
                                             });
                                          }

                                          @Override
                                          public void onCancel() {
                                             AppUtils.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                   // On cancel, an account page is left by going back,
                                                   // and any other sign-in page is reloaded.
                                                   if (OfflineAwareWebClient.this.isAccountUrl(url)) {
                                                      webView.goBack();
                                                   } else {
                                                      webView.reload();
                                                   }

                                                }
                                             });
                                          }
                                       });
   }

   /**
    * True only for an anonymous user on an OpenID sign-in URL or an account URL. Signed-in users
    * browse these pages normally.
    */
   private boolean isSignInUrl(String url) {
      return (WebViewUtils.isOpenIdSignInUrl(url) || this.isAccountUrl(url)) &&
            MapAccountHelper.isAnonymousUser(this.activity);
   }

   /**
    * Compares the exact URL path, so the query string does not matter but a trailing slash or an
    * extra segment does. Example: "/kindle-dbs/hz/signup?ref=a" matches, and
    * "/kindle-dbs/hz/signup/" does not.
    */
   private boolean isAccountUrl(String url) {
      String path = Uri.parse(url).getPath();
      return MapAccountHelper.isAnonymousUser(this.activity) &&
            (StringUtils2.equals(path, "/kindle-dbs/hz/signup") ||
                  StringUtils2.equals(path, "/gp/aw/kindle/ku/about"));
   }

   @Override
   public void onPageFinished(WebView view, String url) {
      if (this.progressBar != null) {
         this.progressBar.setVisibility(View.GONE);
      }

      if (this.loadingView != null) {
         this.loadingView.setVisibility(View.GONE);
      }

   }

   @Override
   public void onPageStarted(WebView view, String url, Bitmap icon) {
      // A sign-in page that starts loading anyway is left with goBack before native sign-in
      // begins.
      if (this.isSignInUrl(url)) {
         view.goBack();
         this.startSignIn(url, view);
      } else {
         if (this.loadingView != null) {
            String path = Uri.parse(url).getPath();
            // Uri.getPath can return null, so the null is checked before matching. Only product
            // paths show the loading view.
            boolean isProductUrl = path != null &&
                  PRODUCT_URL_PATTERN.matcher(path).matches();
            if (isProductUrl) {
               this.loadingView.setVisibility(View.VISIBLE);
            }
         }

         // Only pages that are not sign-in pages reach the base class handling.
         super.onPageStarted(view, url, icon);
      }
   }

   @Override
   public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
      Context context = this.activity.getApplicationContext();
      // The offline check runs first, so without a network even sign-in URLs are blocked and only
      // the dialog appears.
      if (!NetworkUtils.isOnline(context)) {
         Metrics
               .logAccumulatedEvent(Metrics.Screen.LOGIN, Metrics.EventName.NO_NETWORK_ERROR_DIALOG, 1.0D, this.activity);
         MessageDialog.showErrorDialog(this.activity);
         // Returning true cancels the WebView's own navigation.
         return true;
      } else if (this.isSignInUrl(url)) {
         this.startSignIn(url, view);
         return true;
      } else {
         // Returning false lets the WebView load the URL itself.
         return false;
      }
   }
}
