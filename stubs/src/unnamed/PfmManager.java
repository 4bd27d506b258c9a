// Stand-in for the sign-in SDK's customer attribute store: reads (a forced refresh from the
// stand-in sign-in service) and writes the attributes of the local account (country, preferred
// marketplace, first name, device name, app secrets) kept by MapAuthClient. Keys scoped to a package ("package/key") fall back to the account-wide key.
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;

import java.io.IOException;
import java.util.EnumSet;

public class PfmManager {

    private final Context context;

    private PfmManager(Context context) {
        this.context = context;
    }

    /**
     * Holds no state of its own (the account store does), so each call wraps the caller's
     * application context.
     */
    public static PfmManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new PfmManager(app != null ? app : context);
    }

    /**
     * Throws when the account id or the key is empty, as the SDK does before any request.
     */
    public static void validateArguments(String accountId, String key) {
        if (TextUtils.isEmpty(accountId)) {
            throw new IllegalArgumentException("accountId cannot be empty");
        }
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("key cannot be empty");
        }
    }

    public static String extractPfm(Bundle result) {
        return result == null ? null : result.getString("value_key");
    }

    public static String readValue(Bundle result) {
        return extractPfm(result);
    }

    /**
     * Answers at once from the local store; an unknown account gives an error bundle, a missing
     * attribute a result without a value.
     */
    public ResultFuture<Bundle> getAttribute(String accountId, String key, AuthCallback callback) {
        ResultFuture<Bundle> future = new ResultFuture<Bundle>();
        if (!MapAuthClient.isCurrent(context, accountId)) {
            future.fail(MapAuthClient.errorBundle(MapAuthClient.ErrorCodes.NO_ACCOUNT,
                    "No such account on this device"), callback);
            return future;
        }
        Bundle result = new Bundle();
        result.putString("value_key", lookUp(key));
        future.succeed(result, callback);
        return future;
    }

    /**
     * A forced refresh asks the sign-in service first (blocking the caller, which the app does
     * off the main thread); a failed refresh answers an error.
     */
    public ResultFuture<Bundle> fetchPfmAsync(String accountId, String key, EnumSet<PfmFetchOption> options) {
        if (options != null && options.contains(PfmFetchOption.ForceRefresh) && key != null
                && MapAuthClient.isCurrent(context, accountId)) {
            try {
                MapAuthClient.refreshAttribute(context, key.substring(key.lastIndexOf('/') + 1));
            } catch (IOException | JSONException e) {
                ResultFuture<Bundle> future = new ResultFuture<Bundle>();
                future.fail(MapAuthClient.errorBundle(MapAuthClient.ErrorCodes.NETWORK_FAILURE,
                        "Refreshing " + key + " failed: " + e.getMessage()), null);
                return future;
            }
        }
        return getAttribute(accountId, key, null);
    }

    /**
     * The cached value, without waiting: a missing account or attribute gives a bundle without
     * a value.
     */
    public Bundle fetchPfmBundle(String accountId, String key) {
        Bundle result = new Bundle();
        if (MapAuthClient.isCurrent(context, accountId)) {
            result.putString("value_key", lookUp(key));
        }
        return result;
    }

    public PfmManager attributeStore() {
        return this;
    }

    public ResultFuture<Bundle> setAttribute(String accountId, String key, String value, AuthCallback callback) {
        ResultFuture<Bundle> future = new ResultFuture<Bundle>();
        if (!MapAuthClient.isCurrent(context, accountId)) {
            future.fail(MapAuthClient.errorBundle(MapAuthClient.ErrorCodes.NO_ACCOUNT,
                    "No such account on this device"), callback);
            return future;
        }
        MapAuthClient.store(context).edit().putString(MapAuthClient.ATTRIBUTE_PREFIX + key, value).commit();
        Bundle result = new Bundle();
        result.putString("value_key", value);
        future.succeed(result, callback);
        return future;
    }

    /**
     * Renames this device on the account: a blank name is refused (code 3), as is the name it
     * already has (code 5).
     */
    public ResultFuture<Bundle> renameDevice(String accountId, String deviceName, Bundle options, AuthCallback callback) {
        String key = "com.amazon.dcp.sso.property.devicename";
        if (MapAuthClient.isCurrent(context, accountId)) {
            if (deviceName == null || deviceName.trim().isEmpty()) {
                ResultFuture<Bundle> future = new ResultFuture<Bundle>();
                future.fail(MapAuthClient.errorBundle(MapAuthClient.ErrorCodes.BAD_REQUEST,
                        "The device name is empty"), callback);
                return future;
            }
            if (deviceName.trim().equals(lookUp(key))) {
                ResultFuture<Bundle> future = new ResultFuture<Bundle>();
                future.fail(MapAuthClient.errorBundle(MapAuthClient.ErrorCodes.NAME_ALREADY_USED,
                        "The device already has this name"), callback);
                return future;
            }
        }
        return setAttribute(accountId, key, deviceName == null ? null : deviceName.trim(), callback);
    }

    private String lookUp(String key) {
        if (key == null) {
            return null;
        }
        String value = MapAuthClient.store(context).getString(MapAuthClient.ATTRIBUTE_PREFIX + key, null);
        int slash = key.lastIndexOf('/');
        if (value == null && slash >= 0) {
            value = MapAuthClient.store(context).getString(
                    MapAuthClient.ATTRIBUTE_PREFIX + key.substring(slash + 1), null);
        }
        return value;
    }

    public enum PfmFetchOption {
        ForceRefresh
    }
}
