/*
 * Models a deep-link action that a notification can carry: each subclass supplies a type, a URI
 * authority and a title string resource, and implements perform against the main activity.
 * buildUri turns the action into a kindlelite URI whose query string carries queryParams. The
 * static helpers read string or boolean extras from a NotificationAction's data map.
 */
package unnamed;

import android.net.Uri;

import com.amazon.klite.MainActivity;

import java.util.HashMap;
import java.util.Map;

public abstract class Action {

    HashMap<String, String> queryParams;

    public String type;
    public final String authority;
    public int titleResId;

    Action(String type, String authority, int titleResId) {
        this.type = type;
        this.authority = authority;
        this.titleResId = titleResId;
    }

    public abstract boolean perform(MainActivity activity);

    public static String getExtra(NotificationAction action, String name) {
        if (action.data != null && action.data.containsKey(name)) {
            return (String) action.data.get(name);
        } else {
            return null;
        }
    }

    /**
     * Only a case-insensitive "true" yields true; a missing key, null data or any other text
     * yields false.
     */
    public static boolean getBooleanExtra(NotificationAction action, String name) {
        if (action.data != null && action.data.containsKey(name)) {
            return Boolean.parseBoolean((String) action.data.get(name));
        } else {
            return false;
        }
    }

    public final Uri.Builder appendQueryParams(Uri.Builder builder) {
        if (this.queryParams != null) {
            for (Map.Entry<String, String> arg : queryParams.entrySet()) {
                builder.appendQueryParameter(arg.getKey(), arg.getValue());
            }
        }
        return builder;
    }

    public final Uri buildUri() {
        return appendQueryParams(
                new Uri.Builder().scheme("kindlelite")
                        .authority(authority)).build();
    }

}
