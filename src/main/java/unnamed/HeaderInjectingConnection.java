/*
 * Wraps the next factory in the chain so that each connection it creates or configures gets extra
 * request headers: an Accept-Language tag limited to a fixed set of locales, the local time zone
 * offset in minutes, the device software version when known, and a Wi-Fi or WAN transport flag.
 * createConnection and configure repeat the same header steps on the connection they are given,
 * and setHeader logs whenever a step replaces a value already present. The Context passed to the
 * constructor supplies the connectivity holder and the device info.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class HeaderInjectingConnection extends ChainedConnectionFactory {
    private static final String LOG_TAG = OdotLog.tagFor(HeaderInjectingConnection.class);
    /**
     * Locale tags accepted for Accept-Language; a default locale outside this set is sent as
     * en-US.
     */
    private static final Set<String> SUPPORTED_LOCALES;

    static {
        SUPPORTED_LOCALES = new HashSet<>(
                Arrays.asList("en-US", "en-GB", "de-DE", "fr-FR", "it-IT",
                        "es-ES", "zh-CN", "zh-TW", "ja-JP", "ko-KR"));
    }

    private Context context;
    private ConnectivityHolder networkInfo;
    private TelephonyManager telephonyManager;

    public HeaderInjectingConnection(Context context) {
        this.context = context;
        this.networkInfo = new ConnectivityHolder(this.context);
        this.telephonyManager = (TelephonyManager)
                this.context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * setRequestProperty replaces any earlier value, so an existing value is logged at info level
     * first, for example when both createConnection and configure run on the same connection.
     */
    private static void setHeader(URLConnection connection, String header, String value) {
        String currentValue = connection.getRequestProperty(header);
        if (currentValue != null) {
            String message = String.format("Replacing %s header value: %s -> %s", header, currentValue, value);
            Logger.info(LOG_TAG, message);
        }
        connection.setRequestProperty(header, value);
    }

    @Override
    protected final URLConnection openConnection(final ConnectionFactory2 delegate) {
        return super.openConnection(new ConnectionFactory2() {
            @Override
            public URLConnection createConnection() {
                URLConnection urlConnection = delegate.createConnection();
                Locale locale = Locale.getDefault();
                String language = locale.getLanguage();
                String country = locale.getCountry();
                // Language and country are joined with a hyphen. German in Germany gives "de-DE",
                // which is kept, while a locale with no country gives "de-", which is not in the
                // set and becomes "en-US".
                String acceptLanguage = String.format("%s-%s", language, country);
                if (!SUPPORTED_LOCALES.contains(acceptLanguage)) {
                    acceptLanguage = "en-US";
                }
                setHeader(urlConnection, "Accept-Language", acceptLanguage);
                TimeZone tz = TimeZone.getDefault();
                long utcNow = (new Date()).getTime();
                // getOffset includes daylight saving at this instant; UTC+5:30 gives 19,800,000
                // ms, sent as "330", and zones west of UTC give negative values.
                long offsetMs = (long) tz.getOffset(utcNow);
                String lto = String.valueOf(TimeUnit.MINUTES.convert(offsetMs, TimeUnit.MILLISECONDS));
                setHeader(urlConnection, "X-ADP-LTO", lto);
                String softwareVersion = DeviceInfoProvider.getDeviceInfo(context).getSoftwareVersion();
                if (softwareVersion != null) {
                    setHeader(urlConnection, "X-ADP-SW", softwareVersion);
                }
                // Whenever the Wi-Fi check is false, the transport is reported as WAN.
                String transport = (NetworkTypeChecker.isConnectedToType(
                        networkInfo, ConnectivityManager.TYPE_WIFI))
                        ? "WIFI" : "WAN";
                setHeader(urlConnection, "X-ADP-Transport", transport);
                return urlConnection;
            }

            @Override
            public void configure(URLConnection urlConnection) {
                // The delegate configures first, so these headers are applied over whatever it
                // set.
                delegate.configure(urlConnection);
                Locale locale = Locale.getDefault();
                String language = locale.getLanguage();
                String country = locale.getCountry();
                String acceptLanguage = String.format("%s-%s", language, country);
                if (!SUPPORTED_LOCALES.contains(acceptLanguage)) {
                    acceptLanguage = "en-US";
                }
                setHeader(urlConnection, "Accept-Language", acceptLanguage);
                TimeZone tz = TimeZone.getDefault();
                long utcNow = (new Date()).getTime();
                long offsetMs = (long) tz.getOffset(utcNow);
                String lto = String.valueOf(TimeUnit.MINUTES.convert(offsetMs, TimeUnit.MILLISECONDS));
                setHeader(urlConnection, "X-ADP-LTO", lto);
                String softwareVersion = DeviceInfoProvider.getDeviceInfo(context).getSoftwareVersion();
                if (softwareVersion != null) {
                    setHeader(urlConnection, "X-ADP-SW", softwareVersion);
                }
                String transport = (NetworkTypeChecker.isConnectedToType(
                        networkInfo, ConnectivityManager.TYPE_WIFI))
                        ? "WIFI" : "WAN";
                setHeader(urlConnection, "X-ADP-Transport", transport);
            }

            // The URL passes through unchanged; this wrapper only adds headers.
            @Override
            public URL getURL2() {
                return delegate.getURL2();
            }
        });
    }
}
