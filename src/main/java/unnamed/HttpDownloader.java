/*
 * Fetches a URL into a byte array, failing fast when offline and optionally using an authenticated
 * connection. Request headers and four-second timeouts are set before the response code is read.
 * When profiling is on, a timer labelled with the short name from AssetUrlNames.fromUrl records
 * time to first byte and then data time. A 403 may be inspected for a gzipped JSON error body
 * whose title maps to specific exceptions. Any other status than 200 ends in an IOException, and
 * network and some TLS failures are rethrown as WrappedIOException.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import com.google.gson.JsonParseException;

public final class HttpDownloader {

  public static byte[] download(Context context, String url, boolean authenticated,
      DownloadRequest request, Map<String, String> headers, Boolean optimal,
      boolean checkMdsError) throws IOException, ManifestException {
    HttpURLConnection connection;
    // Online state is checked with request.context, not the context argument, so request must not
    // be null.
    if (!NetworkUtils.isOnline(request.context)) {
      throw new DrmIOException();
    } else {

      if (authenticated) {
        connection = MapAccountHelper.openAuthenticatedConnection(context, url);
      } else {
        connection = (HttpURLConnection)(new URL(url)).openConnection();
      }

      if (headers != null) {
        Iterator iterator = headers.entrySet().iterator();

        while(iterator.hasNext()) {
          Map.Entry header = (Map.Entry)iterator.next();
          connection.setRequestProperty((String)header.getKey(), (String)header.getValue());
        }
      }

      // Both values are milliseconds: four seconds to connect and four seconds between reads.
      connection.setConnectTimeout(4000);
      connection.setReadTimeout(4000);
      String timerName;
      try {
        if (Profiler.isEnabled()) {
          StringBuilder nameBuilder = (new StringBuilder("Download: ")).append(AssetUrlNames.fromUrl(url));
          timerName = nameBuilder.toString();
          StringBuilder categoryBuilder = new StringBuilder("download");
          String suffix;
          // optimal is tri-state: null gives category "download", true gives "download-optimal"
          // and false gives "download-nonoptimal".
          if (optimal == null) {
            suffix = "";
          } else if (optimal) {
            suffix = "-optimal";
          } else {
            suffix = "-nonoptimal";
          }

          String category = categoryBuilder.append(suffix).toString();
          Profiler.startTimerWithMetadata(timerName, category, "TTFB", "ttfb", null);
        } else {
          timerName = null;
        }

        // Reading the response code ends the time-to-first-byte phase; the Data phase then runs
        // until endTimerWithMetadata.
        int responseCode = connection.getResponseCode();
        if (Profiler.isEnabled()) {
          Profiler.startPhase(timerName, "Data", "data");
        }

        // A 403 may carry a gzipped JSON error body that tells why access was refused
        mdsError:
        if (responseCode == 403 && checkMdsError) {
          InputStream errorStream = connection.getErrorStream();
          String warning = "MDS response is not gzipped. Ignoring.";

          parsed:
          {
            String response;
            try {
              // A ZipException means the body is not gzip, so the parsed block is left and the
              // not-gzipped warning is logged. Other read errors and non-JSON bodies log their own
              // message and skip that final warning.
              GZIPInputStream gzipStream = new GZIPInputStream(errorStream);
              Charset charset = StandardCharsets.UTF_8;
              response = StreamUtils.readString(gzipStream, charset);
            } catch (ZipException e) {
              break parsed;
            } catch (IOException e) {
              Log.w("HTTPDownloader", "Error reading MDS response", e);
              break mdsError;
            }

            ManifestException.ErrorDetails details;
            try {
              details = AppUtils.fromJson(response, ManifestException.ErrorDetails.class);
            } catch (JsonParseException | IllegalStateException e) {
              Log.w("HTTPDownloader", "MDS response is not JSON. Response: " + response);
              break mdsError;
            }

            // Only the two exact titles below throw. Any other non-blank title is logged at info
            // level, and the 403 then fails below like any non-200 status.
            if (details == null) {
              warning = "MDS response is a null JSON object. This should not happen. It's not a valid JSON.";
            } else {
              if (!StringUtils2.isBlank(details.title)) {
                if (StringUtils2.equals(details.title, "License Limit Reached")) {
                  throw new ManifestFormatException();
                }

                if (StringUtils2.equals(details.title, "Item not available for this device type.")) {
                  throw new ManifestParseException();
                }

                Log.i("HTTPDownloader", "Unsupported MDS error title: " + details.title);
                break mdsError;
              }

              warning = "MDS response error title is blank";
            }
          }

          Log.w("HTTPDownloader", warning);
        }

        // Every status other than 200, other 2xx codes included, throws here; the message carries
        // the code and the full URL.
        if (responseCode != 200) {
          throw new IOException("HTTP response code " + responseCode + " for URL: " + url);
        } else {
          byte[] body = StreamUtils.readBytes(connection);
          if (Profiler.isEnabled()) {
            List metadata = new ArrayList();
            // Formatted with grouping in English, e.g. 12345 bytes gives "12,345 byte(s)". The
            // optimal entry is added only when optimal is not null.
            Map.Entry sizeEntry = new AbstractMap.SimpleEntry("Size", String.format(Locale.ENGLISH, "%,d byte(s)", Integer.valueOf(body.length)));
            metadata.add(sizeEntry);
            Object optimalLabel;
            if (optimal != null) {
              if (optimal) {
                optimalLabel = "YES";
              } else {
                optimalLabel = "NO";
              }

              Map.Entry optimalEntry = new AbstractMap.SimpleEntry("Optimal end-point", optimalLabel);
              metadata.add(optimalEntry);
            }

            Profiler.endTimerWithMetadata(timerName, metadata);
          }

          return body;
        }
      } catch (SocketTimeoutException e) {
        throw new WrappedIOException("Socket timeout", e);
      } catch (UnknownHostException e) {
        throw new WrappedIOException("Unknown host", e);
      } catch (ConnectException e) {
        throw new WrappedIOException("Unreachable host", e);
      } catch (SSLHandshakeException | SSLKeyException | SSLPeerUnverifiedException | SSLProtocolException e) {
        throw e;
      } catch (SSLException e) {
        throw new WrappedIOException("SSL Error", e);
      }
    }
  }
}
