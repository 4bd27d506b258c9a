/*
 * Checks whether the signed-in account has a promotion credit for an ASIN. fetchPromotionCredit
 * builds an asinActions JSON URL on the marketplace's www host and requests auth cookies for the
 * marketplace's cookie domain. It then sends a GET that carries those cookies. The parsed
 * response's promotion key decides between onCreditsFound and onNoCredits, and an HTTP failure
 * goes to onError. Callback calls arrive on the main thread.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class PromotionCreditHelper {
   private static URL buildAsinActionsUrl(String asin, Context context) {
      android.net.Uri.Builder builder = new android.net.Uri.Builder();
      builder.scheme("https");
      Marketplace marketplace = Marketplace.fromLocale(context);
      builder.authority(marketplace.getWwwHost());
      builder.path("/kindle-dbs/asinActions");
      builder.appendQueryParameter("deviceType",
                                   DeviceInfo2.getDeviceTypeId(context));
      builder.appendQueryParameter("asin", asin);
      builder.appendQueryParameter("format", "json");
      builder.appendQueryParameter("flavor", "Detail");
      builder.appendQueryParameter("bifrostClientId", "BIFROST_CLIENT_ID");

      try {
         URL dbsUrl = new URL(builder.toString());
         return dbsUrl;
      } catch (MalformedURLException e) {
         // A malformed URL is thrown to the caller of fetchPromotionCredit as an unchecked
         // exception, before any network work starts.
         throw new RuntimeException("Failed to create asinActions URL", e);
      }
   }

   public static void fetchPromotionCredit(final Context context, String asin,
                                           final PromotionCreditHelper.PromotionCreditCallback callback) {
      long monotonicTimestamp = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
      final URL url = buildAsinActionsUrl(asin, context);
      Marketplace marketplace = Marketplace.fromLocale(context);
      String domain = marketplace.getCookieDomain();
      // With no cookie domain, the method only logs and returns, and the callback gets no call.
      if (StringUtils2.isEmpty(domain)) {
         Log.e("PromotionCreditHelper", "Can\'t determine cookie domain.");
      } else {
         // The auth client's current account id selects whose cookies are requested.
         String dmid = MapAccountHelper.newAuthClient(context).getAccount();
         TokenRequester tokenRequester = new TokenRequester(context);
         AuthCallback authCallback = new AuthCallback() {
            @Override
            public void onSuccess(Bundle tokenResult) {
               // The token result lists all cookie keys under this key. They are parsed into a
               // name-to-value map and joined into a single Cookie header value.
               String[] cookieKeys = tokenResult
                     .getStringArray("com.amazon.identity.auth.device" +
                                           ".api.cookiekeys.all");
               Map<String, String> cookies =
                     MapAccountHelper.parseCookies(cookieKeys);
               String cookieString = MapAccountHelper.toCookieString(cookies);
               HeaderBuilder headers =
                     (new HeaderBuilder()).addHeader("Cookie", cookieString);
               HttpRequest request =
                     new GetRequest("Promotion Credit Sync",
                                    url.toString(), headers);
               // The response listener runs on the main thread, so the callback methods can touch
               // UI.
               request.deliverOnMainThread = true;
               HttpRequest pendingRequest = request.execute(new HttpRequest.ResponseListener() {
                  @Override
                  public void onRequestComplete(RequestResult result) {
                     if (result.success) {
                        DbsResponse response = DbsResponseParser
                              .parse(result.response.body, context);
                        final PromotionKey promotionKey;
                        // A null parse result is logged and handled like a response with no
                        // promotion, so it ends in onNoCredits.
                        if (response == null) {
                           Log.e("PromotionCreditHelper", "Failed to parse " +
                                 "asin actions response.");
                           promotionKey = null;
                        } else {
                           promotionKey = response.promotion;
                        }

                        // A credit counts only when the key has both an ASIN and an amount.
                        // Example: an ASIN with a null amount leads to onNoCredits.
                        if (hasCredits(promotionKey)) {
                           Locale locale = LocaleSettings.getInstance(context).locale;
                           // The second argument is the request's elapsed time in milliseconds,
                           // taken from the response.
                           callback.onCreditsFound(promotionKey,
                                                   result.response.elapsedMillis);
                        } else {
                           Log.d("PromotionCreditHelper", "Successful " +
                                 "promotion data sync, no credits found.");
                           callback.onNoCredits();
                        }
                     } else {
                        Log.e("PromotionCreditHelper", "Error retrieving " +
                                    "promotion information",
                              result.exception);
                        // On an HTTP failure, the request's exception is passed to onError
                        // unchanged.
                        callback.onError(result.exception);
                     }

                  }
               });
               // The request returned by execute is handed to the shared network manager to run.
               NetworkManager
                     .getInstance().execute(pendingRequest);
            }

            @Override
            public void onError(Bundle errorResult) {
               // A token failure is only logged, and the caller's callback gets no call.
               Log.e("PromotionCreditHelper", "Failed to get MAP cookies for" +
                     " promotion credit");
            }
         };
         tokenRequester
               .requestToken(dmid, domain, null, authCallback);
      }
   }

   public static boolean hasCredits(PromotionKey key) {
      return key != null && key.asin != null && key.amount != null;
   }

   public interface PromotionCreditCallback {
      void onNoCredits();

      /**
       * lastSucessivefulLogTime receives the elapsed request time in milliseconds, not a clock
       * timestamp.
       */
      void onCreditsFound(PromotionKey promotionKey, long lastSucessivefulLogTime);

      void onError(Exception exception);
   }
}
