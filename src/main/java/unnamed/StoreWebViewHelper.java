package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.amazon.klite.R;
import com.amazon.klite.store.ListenableWebView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Helper class with methods to help out with setting up the webview for the
 * store.
 */
public final class StoreWebViewHelper {

  /**
   * Marketplaces in which the promotion banner may be shown on store home; any other region
   * returns before the credit lookup.
   */
  private static final RegionConfig[] promoMarketplaces = {RegionConfig.IN, RegionConfig.BR, RegionConfig.KE};

  /**
   * Wall-clock time of the last x-fsn token request, shared by every web view this helper sets up;
   * null means no request yet, so the first link click always refreshes.
   */
  private static Long lastRequestTime = null;

  /**
   * Get the store URL.
   *
   * @param context context to help determine the device locale.
   * @return the storefront URL, select based on device locale.
   */
  public static String getStoreUrl(Context context) {
    return Marketplace.fromLocale(context).getStorefrontUrl();
  }

  /**
   * @param activity An Activity instance to fetch the x-fsn token.
   * @param displayMetrics display metrics for getting the device resolution.
   * @param webView the webview.
   * @param savedInstanceState if not null, instance state will be restored.
   * @param offlineFallback the offline fallback view.
   * @param progressBar the progress bar to be displayed when page is loading.
   * @param url the url to load
   * @param banner the promotion banner, may be null
   * @param callback called when the x-fsn token could not be retrieved
   */
  public static void setupWebView(final Activity activity, final DisplayMetrics displayMetrics,
      final ListenableWebView webView, final Bundle savedInstanceState, final View offlineFallback,
      final ProgressBar progressBar, final String url, final RelativeLayout banner,
      final LoadCallback callback) {

    // Set up generic web view settings
    WebSettings webSettings = webView.getSettings();
    // The suffix is appended to the platform default rather than replacing it, so the stock
    // browser tokens stay in the user agent.
    webSettings.setUserAgentString(webSettings.getUserAgentString() + getUserAgentSuffix(activity));

    // Add the Javascript interface
    webView.addJavascriptInterface(new BrowserHostBridge(activity), "_BrowserHost_");

    // Browser host script that is evaluated on every finished page
    final String cookieScript = loadBrowserHostScript(activity);

    // Install banner scroll behavior if it's attached
    if (banner != null) {
      // The banner is moved up by the scroll offset so it scrolls away with the page; at scroll
      // 120 it sits at translationY -120.
      webView.setOnScrollListener(new ListenableWebView.ScrollListener() {
        @Override
        public void onScrolled(int scrollPosition) {
          if (banner.getVisibility() == View.VISIBLE) {
            banner.setTranslationY(-scrollPosition);
          }
        }
      });
      // Each layout pass recomputes the page top padding from the banner height, and uses 0 while
      // the banner is hidden or gone, so page content is not covered.
      banner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          int topPadding = (banner.getVisibility() == View.VISIBLE) ? banner.getHeight() : 0;
          StoreWebViewHelper.applyTopPadding(activity, webView, topPadding, null /* scrollEndListener */);
        }
      });
    }

    // The web view client and the first load wait for the associate tag, so nothing loads until
    // the tag lookup calls back.
    AssociateTagLoader.fetchAssociateTag(activity, new AssociateTagLoader.OnTagLoadedListener() {
      @Override
      public void onTagResult(final String tag) {
        // Set up a web view client once the associate tag is known
        webView.setWebViewClient(new OfflineAwareWebClient(activity, offlineFallback, progressBar) {

          @Override
          public void onPageStarted(WebView view, String url, Bitmap params) {
            // The outer web view is passed to the superclass, not the view argument, though both
            // should be the same instance.
            super.onPageStarted(webView, url, params);
            if (banner != null) {
              // The banner is hidden at the start of every page and shown again only by the
              // promotion flow after the page finishes.
              banner.setVisibility(View.GONE);
            }
          }

          @Override
          public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // The offline-aware superclass gets first say; if it handles the URL, no tag or token
            // work is done.
            if (super.shouldOverrideUrlLoading(view, url)) {
              return true;
            }

            long currentTime = System.currentTimeMillis();
            // Refresh the authentication state when the last request is older than five minutes
            final boolean shouldRefreshAuthState = (lastRequestTime == null)
                || (currentTime - lastRequestTime > 300000L);
            if (shouldRefreshAuthState) {
              lastRequestTime = currentTime;
              // Success and failure both load the same tagged URL; a failed refresh still
              // navigates, just without refreshed auth.
              MapAccountHelper.RefreshListener listener = new MapAccountHelper.RefreshListener() {
                @Override
                public void onSuccess() {
                  String finalUrl = url;
                  if (!StringUtils2.isEmpty(tag)) {
                    Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
                    appendTagParameter(uriBuilder, tag);
                    finalUrl = uriBuilder.toString();
                  }
                  webView.loadUrl(finalUrl);
                }

                @Override
                public void onFailure() {
                  String finalUrl = url;
                  if (!StringUtils2.isEmpty(tag)) {
                    Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
                    appendTagParameter(uriBuilder, tag);
                    finalUrl = uriBuilder.toString();
                  }
                  webView.loadUrl(finalUrl);
                }
              };

              String account = MapAccountHelper.newAuthClient(activity.getApplicationContext()).getAccount();
              MapAccountHelper.newAuthClient(activity.getApplicationContext());
              MapAccountHelper.fetchFsnToken(activity, account, new RefreshTokenCallback(activity, listener));
            } else if (!StringUtils2.isEmpty(tag)) {
              Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
              appendTagParameter(uriBuilder, tag);
              webView.loadUrl(uriBuilder.toString());
            } else {
              // Returning false lets the web view load the untouched URL itself; every other
              // branch loads the URL manually and returns true.
              return false;
            }

            return true;
          }

          @Override
          public void onPageFinished(WebView view, String pageUrl) {
            super.onPageFinished(view, pageUrl);
            // The browser host script runs on every finished page, before the banner checks, so it
            // runs even where no banner is attached.
            webView.evaluateJavascript(cookieScript, null /* resultCallback */);

            if (banner == null) { return; }
            if (!isStoreHomeUrl(webView, activity)) {
              // Ensure promotion banner is hidden on non-home pages
              banner.setVisibility(View.GONE);
              return;
            }
            // The region is read from the device, unlike the storefront URL, which comes from the
            // locale.
            if (!ArrayUtils.contains(promoMarketplaces, RegionConfig.fromDevice(activity))) {
              Log.d("StoreHelper", "Current marketplace is not whitelisted for promotion banner display: "
                  + RegionConfig.fromDevice(activity));
              return;
            }

            if (banner == null) {
              Log.d("StoreHelper", "No promotion credit banner attached to store session.");
              return;
            }

            final String asin = HomeDatabaseHelper.getInstance(activity).getFirstBookAsin();
            if (asin == null) {
              Log.d("StoreHelper", "No ASIN available in home database, skipping promotion credit sync");
              return;
            }

            final StorePromotionCallback callback =
                new StorePromotionCallback(activity, webView, banner, asin);
            PromotionCreditHelper.fetchPromotionCredit(activity, asin, callback);
          }
        });

        // On a fresh start, cookies are set and the first page is loaded after the token arrives;
        // on recreation the saved web view state is restored and no token is fetched.
        if (savedInstanceState == null) {
          String mapAccount = MapAccountHelper.newAuthClient(activity).getAccount();
          MapAccountHelper.fetchFsnToken(activity, mapAccount, new MapAccountHelper.TokenCallback() {
            @Override
            public void onSuccess(String token) {
              // Update last request time
              StoreWebViewHelper.lastRequestTime = System.currentTimeMillis();

              int screenWidth = displayMetrics.widthPixels;
              int screenHeight = displayMetrics.heightPixels;
              // The average of the horizontal and vertical dpi, truncated; 320.5 and 319.5 give
              // 320.
              int deviceDpi = (int) ((displayMetrics.xdpi + displayMetrics.ydpi) / 2);
              String serialNumber = DeviceInfo2.getDeviceSerialNumber(activity);
              String encodedSerialNumber = AppUtils.encodeParam(serialNumber);

              // Only the query part of this URI is used, as the x-amzn-kstore cookie value and
              // header; the host just gives the builder a base.
              Uri.Builder uriBuilder = Uri.parse(Marketplace.fromLocale(activity).getWwwHost()).buildUpon()
                  .appendQueryParameter("w", Integer.toString(screenWidth))
                  .appendQueryParameter("h", Integer.toString(screenHeight))
                  .appendQueryParameter("dpi", Integer.toString(deviceDpi))
                  .appendQueryParameter("deviceType", DeviceInfo2.getDeviceTypeId(activity))
                  .appendQueryParameter("osv", String.valueOf(Build.VERSION.SDK_INT))
                  .appendQueryParameter("eid", encodedSerialNumber)
                  .appendQueryParameter("appv", String.valueOf(AppUtils.getVersionCode(activity)))
                  .appendQueryParameter("theme", ThemePreferences.isDarkTheme(activity) ? "dark" : "light");
              appendTagParameter(uriBuilder, tag);
              String queryString = uriBuilder.build().getQuery();

              String cookieDomain = Marketplace.fromLocale(activity).getCookieDomain();

              String finalUrl = url;
              if (!StringUtils2.isEmpty(tag)) {
                Uri.Builder finalUriBuilder = Uri.parse(url).buildUpon();
                appendTagParameter(finalUriBuilder, tag);
                finalUrl = finalUriBuilder.toString();
              }

              CookieManager cookieManager = CookieManager.getInstance();
              // All cookies use the marketplace cookie domain with path /, so every page on that
              // domain receives them, not only finalUrl.
              String cookie = String.format("%s=%s; domain=%s; path=/", "x-amzn-kstore",
                  queryString, cookieDomain);
              cookieManager.setCookie(finalUrl, cookie);

              if (RegionConfig.fromDevice(activity).equals(RegionConfig.IN)) {
                String appIdCookie = String.format("%s=%s; domain=%s; path=/", "amzn-app-id",
                    getUserAgentSuffix(activity), cookieDomain);
                cookieManager.setCookie(finalUrl, appIdCookie);
              }

              // Anonymous users never get an x-fsn cookie, even though a token was fetched.
              if (!MapAccountHelper.isAnonymousUser(activity)) {
                String tokenCookie = String.format("%s=%s; domain=%s; path=/",
                    "x-fsn", token, cookieDomain);
                cookieManager.setCookie(finalUrl, tokenCookie);
              }

              Map<String, String> headers = new HashMap<String, String>();
              headers.put("x-amzn-kstore", queryString);
              // The query string is sent both as a cookie and as a header on this first load;
              // later navigations rely on the cookie only.
              webView.loadUrl(finalUrl, headers);
            }

            @Override
            public void onFailure(Bundle data) {
              if (data != null) {
                int errorCode = data.getInt("com.amazon.dcp.sso.ErrorCode");
                Log.e("StoreHelper", "Failed to retrieve x-fsn token, error code: " + errorCode);
              } else {
                Log.e("StoreHelper", "Failed to retrieve x-fsn token");
              }
              // Only the token failure path calls the load callback; the success path never calls
              // it.
              callback.onDone();
            }
          });
        } else {
          webView.restoreState(savedInstanceState);
        }
      }
    });
  }

  /**
   * Adds nothing for a null or empty tag, so callers can pass the tag as is.
   */
  private static void appendTagParameter(Uri.Builder uriBuilder, String tag) {
    if (StringUtils2.isEmpty(tag)) {
      return;
    }
    uriBuilder.appendQueryParameter("tag", tag);
  }

  /**
   * Attach a progress bar to the webview.
   *
   * @param webView the webview to attach the progress bar to
   * @param progressBar the progress bar to be attached
   */
  public static void attachProgressBar(final WebView webView, final ProgressBar progressBar) {
    progressBar.setVisibility(View.VISIBLE);
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        // Progress runs from 0 to 100; the bar is hidden only at 100.
        progressBar.setProgress(newProgress);
        // Hide the progress bar only when loading is complete.
        progressBar.setVisibility((newProgress == 100) ? View.GONE : View.VISIBLE);
      }

      /**
       * Do not allow the webview to display JS prompt dialogs - the prompt is cancelled.
       */
      @Override
      public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
          JsPromptResult result) {
        Log.i("StoreHelper", "Javascript attempt to display dialog. Closing dialog.");
        result.cancel();
        return true;
      }
    });
  }

  /**
   * Check if the webview is showing store home.
   *
   * @param webView the webview showing the store.
   * @param context a context.
   * @return true if the webview is showing store home.
   */
  public static boolean isStoreHomeUrl(final WebView webView, final Context context) {
    // The original URL must equal the storefront URL, either bare or with only the tag parameter
    // added; any other query does not count as home.
    String storeUrl = Marketplace.fromLocale(context).getStorefrontUrl();
    String originalUrl = webView.getOriginalUrl();
    if (storeUrl.equals(originalUrl)) {
      return true;
    }
    if (originalUrl == null) {
      return false;
    }
    Uri original = Uri.parse(originalUrl);
    if (!original.isHierarchical()) {
      return false;
    }
    Uri.Builder uriBuilder = Uri.parse(storeUrl).buildUpon();
    appendTagParameter(uriBuilder, original.getQueryParameter("tag"));
    return uriBuilder.toString().equals(originalUrl);
  }

  /**
   * Applies the specific amount of top padding to the webview.
   *
   * @param context a context.
   * @param webView a Webview instance.
   * @param newPadding the new top padding in pixels
   * @param callback called once the padding script has been evaluated, may be null
   */
  static void applyTopPadding(final Context context, final WebView webView, final int newPadding,
      final ListenableWebView.ScrollEndListener callback) {
    // The pixel value is converted with pxToDp before use as CSS px, since the page lays out in
    // density-independent units.
    String js = String.format(Locale.getDefault(), "document.body.style.paddingTop = '%dpx'",
        AppUtils.pxToDp(context, newPadding));
    // The callback runs after the script has been evaluated, so the banner changes only once the
    // padding is in place.
    webView.evaluateJavascript(js, new ValueCallback() {
      @Override
      public void onReceiveValue(Object arg0) {
        if (callback != null) {
          callback.onScrollEnd();
        }
      }
    });
  }

  private static String loadBrowserHostScript(Context context) {
    try {
      InputStream stream = context.getResources().openRawResource(R.raw.browser_host);
      return StreamUtils.readString(stream, StandardCharsets.UTF_8);
    } catch (IOException e) {
      // A missing or unreadable script is treated as fatal, rather than as a page with no host
      // script.
      throw new RuntimeException("Error when loading browser host JavaScript", e);
    }
  }

  private static String getUserAgentSuffix(final Context context) {
    return "/Kindle 1.0.0.0 AMZN(SmartPhone/" + DeviceInfo2.getDeviceTypeId(context) + ",Android/"
        + Build.VERSION.RELEASE + ",eBookstore/Kindle Lite/1.0.0.0)";
  }

  public interface LoadCallback {
    public void onDone();
  }
}
