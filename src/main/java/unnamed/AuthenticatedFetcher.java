/*
 * Downloads a URL as bytes through HttpDownloader, choosing between a primary and a fallback URL
 * by a time window, and adds request headers when the download is authenticated. The constructor
 * keeps the application context and the DownloadRequest, which is passed to the downloader and
 * also supplies the transport type for the headers.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class AuthenticatedFetcher
{
    private final Context appContext;
    private final DownloadRequest connectivity;

    public AuthenticatedFetcher(Context context, DownloadRequest connectivity)
    {
        appContext = context.getApplicationContext();
        this.connectivity = connectivity;
    }

    public final byte[] fetchBytes(String caller, String url, String fallback, boolean requestEvenUnauthenticated, Integer expiration, Long creation)
        throws IOException
    {
        long currentTime = System.currentTimeMillis();
        // Falls back while now is before creation plus expiration seconds; for example, creation
        // 1000 ms and expiration 5 keep the fallback until 6000 ms. If either value is null, the
        // primary URL is used.
        boolean fallingBack = expiration != null && creation != null && currentTime < creation + expiration * 1000;
        url = fallingBack ? fallback : url;
        // Anonymous users never authenticate; on the fallback URL the others authenticate only
        // when requestEvenUnauthenticated is set.
        boolean authenticate = !MapAccountHelper.isAnonymousUser(appContext) && (!fallingBack || requestEvenUnauthenticated);
        Map<String, String> headers = null;
        if (authenticate)
        {
            Date currentDate = new Date();
            headers = new HashMap<>();
            headers.put("Accept-Language", "en-US");
            headers.put("X-ADP-AttemptCount", "1");
            // The timestamp in the correlation id uses the yyyyMMdd_HHmmss pattern in GMT with the
            // root locale, so it does not vary with the device's zone or locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            headers.put("X-ADP-CorrelationId", String.format(Locale.ROOT, "klite_%s_%s", caller, dateFormat.format(currentDate)));
            headers.put("X-ADP-Reason", "ServerInstruction");
            headers.put("X-ADP-SW", String.valueOf(AppUtils.getVersionCode(appContext)));
            // Transport 2 sends WiFi and 1 sends PaidWAN; any other value adds no transport
            // header.
            int transportType = connectivity.getTransportType();
            if (transportType == 2)
            {
                headers.put("X-ADP-Transport", "WiFi");
            }
            else if (transportType == 1)
            {
                headers.put("X-ADP-Transport", "PaidWAN");
            }
        }
        try
        {
            return HttpDownloader.download(appContext, url, authenticate, connectivity, headers, fallingBack, false);
        }
        catch (ManifestException e)
        {
            throw new RuntimeException("Caught an MDS exception. We should not get here.", e);
        }
    }
}
