/*
 * Loads the local reminder schedule for the device's region from a bundled JSON asset. The file
 * holds five parallel arrays. loadConfigurations checks that they share one length and zips entry
 * i of each into one LocalNotification, so index i across the arrays describes one reminder.
 * Reminder indexes used elsewhere refer to positions in this returned array.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.concurrent.TimeUnit;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;

public final class LocalNotification {

    long delayMillis;
    String title;
    String content;
    String url;
    String metricSuffix;

    private LocalNotification(long delayMillis, String title, String content, String url, String metricSuffix) {
        this.delayMillis = delayMillis;
        this.title = title;
        this.content = content;
        this.url = url;
        this.metricSuffix = metricSuffix;
    }

    public static LocalNotification[] loadConfigurations(Context context) {
        RegionConfig region = RegionConfig.fromDevice(context);
        // A country code of XX reads local_notifications/configuration_XX.json from the app
        // assets.
        String fileName = "local_notifications/configuration_" + region.countryCode + ".json";
        try (InputStream in = context.getAssets().open(fileName);
             Reader reader = new InputStreamReader(in)) {
            ConfigFile config = AppUtils.fromJson(reader, ConfigFile.class);
            // Chains pairwise length comparisons, so any single array of a different length fails
            // the whole check.
            boolean validLengths = new EqualsBuilder()
                    .append(config.delays.length, config.titles.length)
                    .append(config.titles.length, config.contents.length)
                    .append(config.contents.length, config.urls.length)
                    .append(config.urls.length, config.metricSuffixes.length).isEquals();
            if (!validLengths) {
                throw new IOException("Invalid configuration, field lengths do not match.");
            }
            int length = config.delays.length;
            LocalNotification[] notifications = new LocalNotification[length];
            for (int i = 0; i < length ; i++) {
                notifications[i] = new LocalNotification(
                        TimeUnit.SECONDS.toMillis(config.delays[i]),
                        config.titles[i], config.contents[i], config.urls[i],
                        config.metricSuffixes[i]);
            }
            return notifications;
        }
        catch (IOException e) {
            // A missing or unreadable asset and mismatched lengths both surface as an
            // IllegalStateException carrying the country code.
            throw new IllegalStateException(
                    "Could not load " + region.countryCode + " local notification file.", e);
        }
    }

    /**
     * Gson target for the asset; the metric_suffixes key maps to metricSuffixes.
     */
    static class ConfigFile {

        @SerializedName("delays")
        int[] delays;
        @SerializedName("titles")
        String[] titles;
        @SerializedName("contents")
        String[] contents;
        @SerializedName("urls")
        String[] urls;
        @SerializedName("metric_suffixes")
        String[] metricSuffixes;

        private ConfigFile() {}
    }
}
