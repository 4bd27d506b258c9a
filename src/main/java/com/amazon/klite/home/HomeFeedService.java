/*
 * Downloads the home feed in the background and stores its book sets locally, then reports the
 * outcome as a STATUS extra on the local broadcast "HomeFeedService.Broadcast". startSync queues
 * work directly. scheduleSync sets an alarm whose receiver calls startSync about 15 seconds later.
 * onHandleWork checks connectivity and the cookie domain, then requests auth cookies through
 * TokenRequester. It runs the GET inside that callback and waits on a latch until the callback
 * finishes, then sends one broadcast at the end of the run.
 */
package com.amazon.klite.home;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.AppException;
import unnamed.AuthCallback;
import unnamed.BookSet;
import unnamed.CollectionUtils;
import unnamed.DbsResponse;
import unnamed.DbsResponseParser;
import unnamed.DeviceInfo2;
import unnamed.GetRequest;
import unnamed.HeaderBuilder;
import unnamed.HomeDatabaseHelper;
import unnamed.HttpResponse;
import unnamed.BookState;
import unnamed.LibraryDatabase;
import unnamed.LibraryFilter;
import unnamed.MapAccountHelper;
import unnamed.Marketplace;
import unnamed.Metrics;
import unnamed.NetworkManager;
import unnamed.NetworkUtils;
import unnamed.PagesCachedFilter;
import unnamed.Preferences;
import unnamed.RequestResult;
import unnamed.SortOrder;
import unnamed.StringUtils2;
import unnamed.ThemePreferences;
import unnamed.TokenRequester;

public class HomeFeedService extends JobIntentService {

    /**
     * Work is queued under job ID 1002. JobIntentService requires the same ID for every enqueue to
     * one service class.
     */
    public static void startSync(Context context) {
        Intent intent = new Intent(context, HomeFeedService.class);
        enqueueWork(context, HomeFeedService.class, 1002, intent);
    }

    /**
     * Cancelling first means repeated calls keep only one pending alarm. The PendingIntent built
     * from the same intent and request code 0 matches the earlier one, so each call pushes the
     * sync back to 15 seconds (15000 ms) from now. RTC_WAKEUP fires even while the device sleeps.
     */
    public static void scheduleSync(Context context) {
        Intent intent = new Intent(context, HomeFeedServiceBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        final long delay = 15000L;

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
    }

    /**
     * Builds the feed URL from the marketplace host plus device type, display size, density, theme
     * and, when one is known, a single source ASIN. A malformed result is rethrown as a
     * RuntimeException.
     */
    private URL buildHomeFeedUrl() {
        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        // The density sent is the mean of horizontal and vertical density, truncated: xdpi 401 and
        // ydpi 420 give 410.5, sent as 410.
        int dpi = (int) (((float) displayMetrics.xdpi + (float) displayMetrics.ydpi) / 2F);

        Uri.Builder builder = Uri
                .parse("https://" + Marketplace.fromLocale(this).getWwwHost() + "/kindle-dbs/homepage")
                .buildUpon()
                .appendQueryParameter(
                        "deviceType",
                        DeviceInfo2.getDeviceTypeId(getBaseContext()))
                .appendQueryParameter("dpi", Integer.toString(dpi))
                .appendQueryParameter("w", Integer.toString(screenWidth))
                .appendQueryParameter("h", Integer.toString(screenHeight))
                .appendQueryParameter("format", "json");

        builder.appendQueryParameter(
                "theme",
                ThemePreferences.isDarkTheme(getApplicationContext()) ? "dark" : "light");

        String lastUsefulAsin;

        Context applicationContext = getApplicationContext();
        LibraryDatabase libraryDb = LibraryDatabase.getInstance(applicationContext);

        // Determine the library source ASIN we want to send to the back end.
        // If there are any books in the library, use the most recent one, otherwise use the
        // last observed ASIN from the reader that we saved in the preferences
        List<BookState> mostRecentBooks = libraryDb.getBooksInRange(
                1, 0, SortOrder.RECENCY, false, LibraryDatabase.SampleFilter.ANY,
                null,
                EnumSet.of(LibraryFilter.SupportStatus.SUPPORTED),
                null,
                null,
                LibraryDatabase.RemovedFromDeviceFilter.NOT_REMOVED,
                PagesCachedFilter.ANY);

        // Only the first returned book is used; the "last_asin" preference is the fallback when
        // the query finds none.
        if (!CollectionUtils.isEmpty(mostRecentBooks)) {
            lastUsefulAsin = mostRecentBooks.get(0).bookId.asin;
        } else {
            lastUsefulAsin = Preferences.getInstance(applicationContext).getString("last_asin", null);
        }

        // When neither source yields an ASIN, the sourceAsins parameter is left out rather than
        // sent empty.
        if (lastUsefulAsin != null) {
            builder.appendQueryParameter("sourceAsins", lastUsefulAsin);
        }

        try {
            return new URL(builder.toString());
        } catch (MalformedURLException e) {
            throw new RuntimeException("Failed to create home feed URL", e);
        }
    }

    @Override
    protected final void onHandleWork(Intent intent) {
        // Each path below sets STATUS before the broadcast: 1 when offline, 2 for any failure, and
        // 0 when the request succeeded.
        Intent statusIntent = new Intent("HomeFeedService.Broadcast");
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());

        // Offline skips all network work, and control falls through to the broadcast at the end of
        // the method.
        if (!NetworkUtils.isOnline(this)) {
            Log.i("HomeFeedService", "Skipping home feed sync. The device is offline.");
            statusIntent.putExtra("STATUS", 1);
        } else {
            TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
            final URL url = buildHomeFeedUrl();
            String cookieDomainName = Marketplace.fromLocale(this).getCookieDomain();
            // Cookies are requested for this domain, so without it no authenticated call is
            // possible; status becomes 2 and control falls through.
            if (StringUtils2.isEmpty(cookieDomainName)) {
                Log.e("HomeFeedService", "Can't determine cookie domain.");
                statusIntent.putExtra("STATUS", 2);
            } else {
                // The token request answers through a callback, but this method must not return
                // before the result is known. The latch, counted down in each callback branch,
                // makes this thread wait. Because of the latch, the STATUS set inside the callback
                // is visible when the broadcast goes out.
                final CountDownLatch latch = new CountDownLatch(1);
                String accountId = MapAccountHelper.newAuthClient(getApplicationContext()).getAccountId();
                new TokenRequester(getApplicationContext()).requestToken(
                        accountId, cookieDomainName, null, new AuthCallback() {
                            @Override
                            public final void onError(Bundle result) {
                                Log.e("HomeFeedService", "Failed to get MAP cookies.");
                                statusIntent.putExtra("STATUS", 2);
                                latch.countDown();
                            }

                            @Override
                            public final void onSuccess(Bundle bundle) {
                                // The cookie strings from the token result are parsed into a map
                                // and rejoined as a single Cookie header value.
                                Map<String, String> cookies = MapAccountHelper.parseCookies(
                                        bundle.getStringArray("com.amazon.identity.auth.device.api.cookiekeys.all"));

                                HeaderBuilder headers = new HeaderBuilder()
                                        .addHeader("Cookie", MapAccountHelper.toCookieString(cookies))
                                        .addHeader("voltron-client-id", "KLite");

                                // The request runs synchronously inside the callback, so the latch
                                // stays closed until the response is fully handled.
                                RequestResult requestResult = NetworkManager.runSync(new GetRequest("Home Feed Sync", url.toString(), headers));
                                if (requestResult.success) {
                                    final HttpResponse response = requestResult.response;
                                    final long elapsedTime = response.elapsedMillis;
                                    // Latency is recorded under a Wi-Fi or mobile event depending
                                    // on whether the current network is unmetered.
                                    final Metrics.EventName event =
                                            NetworkUtils.getNetworkType(getApplicationContext()).isUnmetered() ?
                                                    Metrics.EventName.WIFI_VOLTRON_LATENCY : Metrics.EventName.MOBILE_VOLTRON_LATENCY;

                                    // Log home feed latency
                                    Metrics.logEventValue(Metrics.Screen.HOME, event, elapsedTime, getApplicationContext());

                                    // Parse response into list of BookSets
                                    final DbsResponse dbsResponse = DbsResponseParser.parse(response.body, getApplicationContext());

                                    // A null parse result or an empty item list is only logged,
                                    // and nothing is saved in this run. STATUS is still 0 because
                                    // the HTTP request itself succeeded.
                                    if (dbsResponse == null) {
                                        Log.e("HomeFeedService", "Failed to parse home feed response");
                                    } else {
                                        List<BookSet> bookSets = dbsResponse.items;

                                        if (CollectionUtils.isEmpty(bookSets)) {
                                            Log.e("HomeFeedService", "Home feed response contains no valid home book set");
                                        } else {
                                            // Get instance of the database helper and save the book sets to DB
                                            final HomeDatabaseHelper dbHelper = HomeDatabaseHelper.getInstance(getApplicationContext());
                                            dbHelper.saveBookSets(bookSets);
                                        }
                                    }
                                    statusIntent.putExtra("STATUS", 0);
                                } else {
                                    Exception exception = requestResult.exception;

                                    // An AppException from the request adds 1 to the
                                    // oversized-home-payload metric. The status is 2 either way.
                                    if (exception instanceof AppException) {
                                        Metrics.logAccumulatedEvent(Metrics.Screen.HOME, Metrics.EventName.OVERSIZED_HOME_PAYLOAD,
                                                1.0, getApplicationContext());
                                    }

                                    Log.e("HomeFeedService", "Error retrieving home feed", exception);
                                    statusIntent.putExtra("STATUS", 2);
                                }
                                // Runs after both the success and failure handling. onError counts
                                // down too, so the waiting thread is released whichever callback
                                // fires.
                                latch.countDown();
                            }
                        });

                try {
                    // An interrupt forces status 2, even if the callback had already set another
                    // value.
                    latch.await();
                } catch (InterruptedException e) {
                    Log.e("HomeFeedService", "Failed to finalize home feed call", e);
                    statusIntent.putExtra("STATUS", 2);
                }

                // Returning here stops the trailing broadcast below from sending the same intent a
                // second time.
                broadcaster.sendBroadcast(statusIntent);
                return;
            }
        }
        broadcaster.sendBroadcast(statusIntent);
    }

    /**
     * Alarm target for scheduleSync; it only forwards to startSync, so the work runs in the job
     * service rather than in the receiver.
     */
    public static class HomeFeedServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            HomeFeedService.startSync(context);
        }
    }
}
