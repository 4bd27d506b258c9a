// Stand-in for the ads/attribution SDK's event analytics: counts each event by name in the
// stand-in's own preferences and logs it.
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

public class Analytics {

    public static void logEvent(Context context, String name, Map<String, String> attributes) {
        SharedPreferences prefs = context.getSharedPreferences("ad_analytics", Context.MODE_PRIVATE);
        int count = prefs.getInt("event:" + name, 0) + 1;
        prefs.edit().putInt("event:" + name, count).apply();
        Log.i("Analytics", "Event " + name + " #" + count + (attributes != null ? " " + attributes : ""));
    }
}
