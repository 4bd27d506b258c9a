/*
 * Builds and performs the HTTP request for a book's delivery manifest and returns the manifest
 * parsed. fetch assembles a URL from the configured manifest service address, the book key, the
 * rendering settings and optional flags. It then builds a header map covering locale, transport,
 * app version, correlation, region and, for anonymous users, device identity. The downloaded bytes
 * are gunzipped and read as UTF-8 JSON into an MdsManifest; for anonymous users, voucher resources
 * are stripped before the manifest is returned.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import com.amazon.klite.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

public final class ManifestFetcher {

    private final DownloadRequest transport;
    private final Context appContext;

    public ManifestFetcher(final Context context, final DownloadRequest transport) {
        // The application context is kept instead of the caller's, so a short-lived context such
        // as an activity is not retained by this fetcher.
        appContext = context.getApplicationContext();
        this.transport = transport;
    }

    /**
     * Fetches the manifest
     *
     * @param asin        Book ASIN.
     * @param sample      Whether this is a sample or not.
     * @param settings    Rendering settings.
     * @param startAnchor Preferred start position, or null.
     * @param withVoucher Whether the voucher is embedded in the manifest.
     * @param withKeys    Whether the most recent read position is included.
     * @return the parsed manifest.
     */
    public MdsManifest fetch(
            final String asin,
            final boolean sample,
            final LayoutParams settings,
            final Integer startAnchor,
            final boolean withVoucher,
            final boolean withKeys)
            throws IOException, UnknownDrmException, ManifestException {

        // Anonymity is read once at the start, and it decides the downloader flag, the extra
        // device headers and whether vouchers are removed.
        final boolean anonymous = MapAccountHelper.isAnonymousUser(appContext);
        final Uri.Builder builder = Uri.parse(appContext.getString(R.string.mds_url))
            .buildUpon()
            .appendPath("kindle.karamel")
            .appendPath(asin);

        if (sample) {
            builder.appendQueryParameter("sampling", "Sample");
        }

        // Format version 3 and 20 pages per file are fixed. The margins are cast to int, so a
        // fractional margin such as 12.7 is sent as 12.
        builder
            .appendQueryParameter("formatVersion", String.valueOf(3))
            .appendQueryParameter("pageWidth", String.valueOf(settings.pageWidth))
            .appendQueryParameter("pageHeight", String.valueOf(settings.pageHeight))
            .appendQueryParameter("dpi", String.valueOf(settings.dpi))
            .appendQueryParameter("fontSize", String.valueOf(settings.fontSize))
            .appendQueryParameter("lineHeight", String.valueOf(settings.lineHeight))
            .appendQueryParameter("marginTop", String.valueOf((int) settings.marginTop))
            .appendQueryParameter("marginBottom", String.valueOf((int) settings.marginBottom))
            .appendQueryParameter("marginLeft", String.valueOf((int) settings.marginLeft))
            .appendQueryParameter("marginRight", String.valueOf((int) settings.marginRight))
            .appendQueryParameter("pagesPerFile", "20");

        // Each optional parameter is added only when requested; a null anchor or a false flag
        // leaves the parameter out entirely rather than sending false.
        if (startAnchor != null) {
            builder.appendQueryParameter("preferredStartPosition", String.valueOf(startAnchor));
        }
        if (withVoucher) {
            builder.appendQueryParameter("embedVoucher", String.valueOf(true));
        }
        if (withKeys) {
            builder.appendQueryParameter("includeMRPR", String.valueOf(true));
        }

        final Uri uri = builder.build();
        final String url = uri.toString();

        // A single timestamp feeds the Date header, the correlation id and the request id, so all
        // three describe the same instant.
        final Date now = new Date();
        final Map<String, String> headers = new HashMap<>();

        headers.put("Accept", "application/json");
        headers.put("Accept-Encoding", "gzip");
        headers.put("Accept-Language", "en-US");

        // The root locale and GMT zone make the Date header use English day and month names
        // whatever the device locale is.
        final SimpleDateFormat dateTimeFormat =
            new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ROOT);
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        headers.put("Date", dateTimeFormat.format(now));

        // Only transport types 2 and 1 produce a header; any other value sends no transport
        // header.
        switch (transport.getTransportType()) {
            case 2:
                headers.put("X-ADP-Transport", "WiFi");
                break;
            case 1:
                headers.put("X-ADP-Transport", "PaidWAN");
                break;
        }

        headers.put("X-ADP-SW", String.valueOf(AppUtils.getVersionCode(appContext)));
        headers.put("X-ADP-AttemptCount", "1");

        final DateFormat correlationDate = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT);
        correlationDate.setTimeZone(TimeZone.getTimeZone("GMT"));

        // The correlation id joins book key, page size, dpi and GMT time. For example, asin B0X on
        // a 600 by 800 page at 160 dpi gives klite_B0X_600x800_160_ followed by the
        // yyyyMMdd_HHmmss time.
        headers.put("X-ADP-CorrelationId", String.format(
            Locale.ROOT,
            "klite_%s_%sx%s_%s_%s",
            asin,
            settings.pageWidth,
            settings.pageHeight,
            settings.dpi,
            correlationDate.format(now)
        ));

        headers.put("X-ADP-Reason", "ArchivedItems");
        headers.put("x-amzn-accept-type", "application/x.amzn.digital.deliverymanifest@1.0");
        // The request id is the device serial followed directly by the epoch milliseconds, with no
        // separator.
        headers.put("x-amzn-RequestId", DeviceInfo2.getDeviceSerialNumber(appContext) + now.getTime());

        // The country code is sent under two header names with the same value, while the PFM
        // header comes from Marketplace.fromLocale.
        final RegionConfig regionConfig = RegionConfig.fromDevice(appContext);
        final String cor = regionConfig.countryCode;
        final String pfm = Marketplace.fromLocale(appContext).marketplaceId;

        headers.put("X-ADP-Country", cor);
        headers.put("X-ADP-COR", cor);
        headers.put("X-ADP-PFM", pfm);

        if (anonymous) {
            headers.put("x-ADP-Allowed-Anonymous-Customer", "true");
            headers.put("x-ADP-Device-Type", DeviceInfo2.getDeviceTypeId(appContext));
            headers.put("x-ADP-Device-Serial-Number", DeviceInfo2.getDeviceSerialNumber(appContext));
        }

        // The whole response is buffered as a byte array and treated as gzip below. A body that is
        // not gzip makes GZIPInputStream throw an IOException, which propagates to the caller.
        final byte[] read =
            HttpDownloader.download(appContext, url, !anonymous, transport, headers, null, true);

        // try-with-resources closes the reader and the streams it wraps even when JSON parsing
        // throws.
        try (final Reader r = new InputStreamReader(
                new GZIPInputStream(new ByteArrayInputStream(read)), StandardCharsets.UTF_8)) {

            final MdsManifest parsedResponse = AppUtils.fromJson(r, MdsManifest.class);

            // For anonymous users, every KARAMEL_VOUCHER resource is removed through the iterator,
            // so the list can shrink during the walk without a concurrent-modification error.
            if (anonymous) {
                final Iterator<ManifestResource> iterator = parsedResponse.resources.listIterator();
                while (iterator.hasNext()) {
                    final ManifestResource res = iterator.next();
                    if (StringUtils2.isEqual(res.type, "KARAMEL_VOUCHER")) {
                        iterator.remove();
                    }
                }
            }

            return parsedResponse;
        }
    }
}
