/*
 * Handles the result of a promotion credit lookup for the store webview. On error it clears the
 * page's top padding. With no credits it hides the banner. When a key comes back, it pads the page
 * by the banner height and reveals the banner only after the padding script has run. It then logs
 * the sync latency under a Wi-Fi or mobile metric.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.amazon.klite.store.ListenableWebView;

final class StorePromotionCallback implements PromotionCreditHelper.PromotionCreditCallback {
  final Context context;
  final WebView webView;
  final RelativeLayout promoBanner;
  final String asin;

  StorePromotionCallback(Context context, WebView webView, RelativeLayout promoBanner, String asin) {
    this.context = context;
    this.webView = webView;
    this.promoBanner = promoBanner;
    this.asin = asin;
  }

  @Override
  public void onError(Exception e) {
    // Padding 0 removes any space reserved for the banner.
    StoreWebViewHelper.applyTopPadding(context, webView, 0 /* newPadding */, null /* callback */);
    if (e != null) {
      Log.e("StoreHelper", "Error syncing promo credit balance", e);
    }
  }

  @Override
  public void onNoCredits() {
    Log.d("StoreHelper", "Current account has no promotion credit to apply to ASIN: " + AsinMapper.getAsin(asin));
    promoBanner.setVisibility(View.GONE);
  }

  @Override
  public void onCreditsFound(PromotionKey found, long latencyMs) {
    int topPadding = 0;
    ListenableWebView.ScrollEndListener callback = null;

    // Show the banner if and only if there are credits to be consumed.
    if (PromotionCreditHelper.hasCredits(found)) {
      topPadding = promoBanner.getHeight();
      callback = new ListenableWebView.ScrollEndListener() {
        @Override
        public void onScrollEnd() {
          if (promoBanner != null && promoBanner.getVisibility() != View.VISIBLE) {
            // Offsetting by the current scroll aligns the banner with the page top, matching the
            // scroll listener that translates it by -scrollPosition.
            promoBanner.setTranslationY(-webView.getScrollY());
            promoBanner.setVisibility(View.VISIBLE);
            Metrics.logAccumulatedEvent(Metrics.Screen.STORE, Metrics.EventName.PROMO_BANNER_SHOWN, 1.0, context);
          }
        }
      };
    } else {
      // A key without usable credits keeps padding 0 and hides the banner once the script
      // completes.
      callback = new ListenableWebView.ScrollEndListener() {
        @Override
        public void onScrollEnd() {
          if (promoBanner != null) {
            promoBanner.setVisibility(View.GONE);
          }
        }
      };
    }

    StoreWebViewHelper.applyTopPadding(context, webView, topPadding, callback);
    // An unmetered network selects the Wi-Fi latency metric; any other network selects the mobile
    // one.
    Metrics.EventName eventName = NetworkUtils.getNetworkType(context).isUnmetered()
        ? Metrics.EventName.WIFI_SYNC_PROMO_LATENCY : Metrics.EventName.MOBILE_SYNC_PROMO_LATENCY;
    Metrics.logEventValue(Metrics.Screen.STORE, eventName, latencyMs, context);
  }
};
