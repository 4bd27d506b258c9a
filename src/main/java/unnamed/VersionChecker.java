/*
 * Fetches the latest version information from a fixed JSON URL and returns its versionCode and
 * downloadUrl, or null when the device is offline or the request or parsing fails.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class VersionChecker {

    public static final class VersionInfo {
        public int versionCode;
        private String downloadUrl;

        public VersionInfo(int i, String str) {
            this.versionCode = i;
            this.downloadUrl = str;
        }
    }

    public static VersionInfo fetchLatestVersion(Context context) {
        try {
            if (!NetworkUtils.isOnline(context)) {
                Log.w("VersionCheck", "Skipping version check because the device is offline.");
                return null;
            }
            // Expects an object with an integer versionCode and a string downloadUrl. A missing
            // key or a wrong type throws JSONException, which the catch below handles.
            JSONObject jSONObject = new JSONObject(StreamUtils.readAsString(new URL("https://downloads.example/beta-distribution/version-check.json"), StandardCharsets.UTF_8));
            return new VersionInfo(jSONObject.getInt("versionCode"), jSONObject.getString("downloadUrl"));
        } catch (IOException | JSONException | NumberFormatException e) {
            Log.e("VersionCheck", "Check version failed", e);
            return null;
        }
    }
}
