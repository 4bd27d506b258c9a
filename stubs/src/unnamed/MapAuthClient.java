// Stand-in for the sign-in SDK's account manager client. It keeps one account in its own
// SharedPreferences file (apart from the app's preferences, like the SDK's own store), registers it
// with the stand-in sign-in service (stubs/server, host signin.example) from what the app passes to
// startRegistration, and answers the app's callbacks.
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

public class MapAuthClient {

    private static final String TAG = "MapAuthClient";
    private static final String STORE = "local_account";
    private static final String KEY_ACCOUNT = "account";
    static final String ATTRIBUTE_PREFIX = "attr:";
    static final String TOKEN_PREFIX = "token:";
    private static final SecureRandom random = new SecureRandom();
    private static final String SERVICE = "https://signin.example";

    /**
     * The marketplaces the sign-in service knows: sign-in domain, marketplace id, country.
     */
    private static final String[][] MARKETPLACES = {
            {"shop.example", "ATVPDKIKX0DER", "US"},
            {"shop-ca.example", "A2EUQ1WTGCTBG2", "CA"},
            {"shop-uk.example", "A1F83G8C2ARO7P", "GB"},
            {"shop-de.example", "A1PA6795UKMFR9", "DE"},
            {"shop-fr.example", "A13V1IB3VIYZZH", "FR"},
            {"shop-it.example", "APJ6JRA9NG5V4", "IT"},
            {"shop-es.example", "A1RKKUPIHCS9HS", "ES"},
            {"shop-jp.example", "A1VC38T7YXB528", "JP"},
            {"shop-cn.example", "AAHKV2X7AFYLW", "CN"},
            {"shop-in.example", "A21TJRUUN4KGV", "IN"},
            {"shop-br.example", "A2Q3Y263D00KWC", "BR"},
            {"shop-mx.example", "A1AM78C64UM0Y8", "MX"},
            {"shop-au.example", "A39IBJ37TRP1C6", "AU"},
            {"shop-nl.example", "A1805IZSGTT6HS", "NL"}
    };

    private final Context context;

    public MapAuthClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The directed id of the account on this device, or null on a device with no account.
     */
    public String getAccount() {
        return store(context).getString(KEY_ACCOUNT, null);
    }

    public String getAccountId() {
        return getAccount();
    }

    public String getCustomerId() {
        return getAccount();
    }

    /**
     * Signs in (WebviewSignin) or creates an account (WebviewCreateAccount) with the sign-in
     * service: the marketplace domain in the options decides the marketplace and country asked
     * for; the service answers the account with its tokens and attributes, kept here. The callback
     * is answered on the main thread, as after the SDK's sign-in screen closes.
     */
    public void startRegistration(Activity activity, final AuthRequest2 request, Bundle options,
            final AuthCallback callback) {
        final String existing = getAccount();
        final String domain = options != null ? options.getString("com.amazon.identity.ap.domain") : null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle result;
                boolean success = false;
                if (request == null) {
                    result = errorBundle(ErrorCodes.BAD_REQUEST, "No sign-in request given");
                } else if (!isConnected(context)) {
                    result = errorBundle(ErrorCodes.NETWORK_FAILURE, "The device is offline");
                } else if (existing != null) {
                    // One account per device: the existing one is reported with the error, as the
                    // SDK does for an account that is already registered.
                    result = errorBundle(ErrorCodes.ACCOUNT_ALREADY_EXISTS, "An account is already registered");
                    result.putString("com.amazon.dcp.sso.property.account.acctId", existing);
                } else {
                    try {
                        String accountId = register(domain, request == AuthRequest2.WebviewCreateAccount);
                        result = new Bundle();
                        result.putString("com.amazon.dcp.sso.property.account.acctId", accountId);
                        result.putBoolean("com.amazon.identity.auth.device.accountManager.newaccount",
                                request == AuthRequest2.WebviewCreateAccount);
                        success = true;
                        Log.i(TAG, "Account " + accountId + " registered through " + request);
                    } catch (IOException | JSONException e) {
                        Log.e(TAG, "The sign-in service failed", e);
                        result = errorBundle(ErrorCodes.NETWORK_FAILURE, "The sign-in service failed: " + e.getMessage());
                    }
                }
                final Bundle answer = result;
                final boolean succeeded = success;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (succeeded) {
                            context.sendBroadcast(new Intent("com.amazon.dcp.sso.action.account.added")
                                    .setPackage(context.getPackageName()));
                            callback.onSuccess(answer);
                        } else {
                            callback.onError(answer);
                        }
                    }
                });
            }
        }, "sign-in").start();
    }

    /**
     * Removes the account and everything stored with it, then tells the app through the
     * account-removed broadcast and the callback (on the main thread).
     */
    public void deregisterAccount(String accountId, final AuthCallback callback) {
        final String current = getAccount();
        final boolean removed = current != null && current.equals(accountId);
        if (removed) {
            store(context).edit().clear().commit();
            Log.i(TAG, "Account " + accountId + " deregistered");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (removed) {
                    Bundle result = new Bundle();
                    result.putString("com.amazon.dcp.sso.property.account.acctId", current);
                    callback.onSuccess(result);
                    context.sendBroadcast(new Intent("com.amazon.dcp.sso.action.account.removed")
                            .setPackage(context.getPackageName()));
                } else {
                    callback.onError(errorBundle(ErrorCodes.NO_ACCOUNT,
                            "No such account on this device"));
                }
            }
        });
    }

    /**
     * Registers this device with the sign-in service, in the marketplace of the domain the app
     * passed (the first marketplace, US, for an unknown one), and keeps the answered account.
     */
    private String register(String domain, boolean create) throws IOException, JSONException {
        String[] marketplace = MARKETPLACES[0];
        for (String[] m : MARKETPLACES) {
            if (m[0].equals(domain)) {
                marketplace = m;
            }
        }
        JSONObject request = new JSONObject().put("create", create).put("pfm", marketplace[1]).put("cor", marketplace[2]);
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVICE + "/ap/register").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }
        JSONObject account = new JSONObject(read(connection));
        String accountId = account.getString("accountId");
        SharedPreferences.Editor editor = store(context).edit().clear();
        editor.putString(KEY_ACCOUNT, accountId);
        editor.putString(ATTRIBUTE_PREFIX + "PFM", account.getString("pfm"));
        editor.putString(ATTRIBUTE_PREFIX + "COR", account.getString("cor"));
        if (!account.isNull("firstName")) {
            editor.putString(ATTRIBUTE_PREFIX + "com.amazon.dcp.sso.property.firstname", account.getString("firstName"));
        }
        editor.putString(ATTRIBUTE_PREFIX + "com.amazon.dcp.sso.property.devicename", android.os.Build.MODEL);
        editor.putString(TOKEN_PREFIX + "access_token", account.getString("accessToken"));
        editor.putString(TOKEN_PREFIX + "adp_token", account.getString("adpToken"));
        editor.putString(TOKEN_PREFIX + "adp_key", account.getString("adpKey"));
        editor.putString(TOKEN_PREFIX + "x-fsn", randomHex(16));
        editor.putString(TOKEN_PREFIX + "session-id", String.format(Locale.US, "%03d-%07d-%07d",
                random.nextInt(1000), random.nextInt(10000000), random.nextInt(10000000)));
        editor.commit();
        return accountId;
    }

    /**
     * Asks the sign-in service for an attribute of the account on this device (null when it has
     * none) and keeps it.
     */
    static String refreshAttribute(Context context, String name) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVICE + "/ap/attributes?key="
                + URLEncoder.encode(name, "UTF-8")).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token(context, "access_token"));
        JSONObject answer = new JSONObject(read(connection));
        String value = answer.isNull("value") ? null : answer.getString("value");
        if (value == null) {
            store(context).edit().remove(ATTRIBUTE_PREFIX + name).commit();
        } else {
            store(context).edit().putString(ATTRIBUTE_PREFIX + name, value).commit();
        }
        return value;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        if (status / 100 != 2) {
            throw new IOException("HTTP " + status + " from " + connection.getURL().getHost());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    static SharedPreferences store(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return app.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /**
     * True when the given id is the account on this device.
     */
    static boolean isCurrent(Context context, String accountId) {
        String current = store(context).getString(KEY_ACCOUNT, null);
        return current != null && current.equals(accountId);
    }

    static String token(Context context, String name) {
        return store(context).getString(TOKEN_PREFIX + name, null);
    }

    /**
     * An error bundle under every key the app reads error codes and messages from.
     */
    static Bundle errorBundle(ErrorCodes error, String message) {
        Bundle bundle = new Bundle();
        bundle.putInt("errorCode", error.code);
        bundle.putInt("com.amazon.dcp.sso.ErrorCode", error.code);
        bundle.putInt("error_code_key", error.code);
        bundle.putString("com.amazon.dcp.sso.ErrorMessage", message);
        bundle.putString("error_message_key", message);
        return bundle;
    }

    static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder(bytes * 2);
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /**
     * Error codes of the stand-in. Sign-in answers BAD_REQUEST (3), NETWORK_FAILURE and
     * ACCOUNT_ALREADY_EXISTS (with the account id); device renaming answers BAD_REQUEST for a
     * blank name and NAME_ALREADY_USED for the current name.
     */
    public enum ErrorCodes {
        UNKNOWN_ERROR(1),
        BAD_REQUEST(3),
        NAME_ALREADY_USED(5),
        NETWORK_FAILURE(6),
        ACCOUNT_ALREADY_EXISTS(7),
        NO_ACCOUNT(8),
        UNKNOWN_KEY(9);

        public final int code;

        ErrorCodes(int code) {
            this.code = code;
        }

        public static ErrorCodes fromCode(int code) {
            for (ErrorCodes e : values()) {
                if (e.code == code) {
                    return e;
                }
            }
            return UNKNOWN_ERROR;
        }
    }

    /**
     * Options of the SDK's sign-in screen; passed through the options bundle.
     */
    public static final class AuthPortalOptions {
        public enum ProgressStyle {
            SPINNER_MEDIUM
        }

        public enum ProgressPosition {
            CENTER_CENTER
        }
    }
}
