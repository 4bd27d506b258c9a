/*
 * Turns token-service JSON into Token objects and ErrorResult values, and builds the token
 * endpoint URL and JSON request bodies. The static parse methods need no instance. The instance
 * methods rely on the AppContext, the device info service looked up by name, and the
 * MapVersionSource, all fixed in the constructor. buildExchangeRequest fills a fresh object
 * through addAppInfo before it adds the token and device fields. Parse failures reach callers as
 * JSONException or ParseException.
 */
package unnamed;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AuthErrors.ErrorResult;
import unnamed.AuthErrors.ErrorType;
import unnamed.AuthTokens.Token;

/**
 * Utility for requesting and parsing json messages to exchange cookies and tokens.
 */
public class TokenExchangeHelper {
    public static final String TAG = "wh";

    public final AppContext context;
    public final Environment authConfig;
    /**
     * Looked up by service name from the context; buildExchangeRequest reads the device identifier
     * from it.
     */
    private final DeviceInfo4 deviceInfo;
    private final MapVersionSource versionProvider;

    public TokenExchangeHelper(final AppContext context, final Environment authConfig) {
        this.context = context;
        this.authConfig = authConfig;
        this.deviceInfo = ((DeviceInfo4) this.context.getSystemService("dcp_device_info"));
        this.versionProvider = new MapVersionSource(context);
    }


    /**
     * expires_in, token_type and access_token are read with getInt and getString, which throw
     * JSONException when a key is absent. Only a token_type of exactly "bearer" is accepted, and
     * the match is case-sensitive, so "Bearer" raises a ParseException. A null response is
     * reported as a ParseException at offset 0.
     */
    public static Token parseToken(final JSONObject response) throws JSONException, ParseException {
        if (response == null) {
            throw new ParseException("Null response", 0);
        } else {
            final int expiresIn = response.getInt("expires_in");
            final String tokenType = response.getString("token_type");
            final String accessToken = response.getString("access_token");
            // refresh_token is not always returned
            final String refreshToken = response.optString("refresh_token", null);

            if (!"bearer".equals(tokenType)) {
                throw new ParseException("Unexpected token type.", 0);
            } else if (accessToken == null) {
                throw new ParseException("Incomplete response.", 0);
            } else {
                return new Token(accessToken, expiresIn, refreshToken);
            }
        }
    }

    /**
     * Builds one Token per array element, in array order, and tags each with its device_type. An
     * empty array gives an empty result. A missing device_type or actor_access_token in any
     * element aborts the whole parse with JSONException.
     */
    public static Token[] parseTokens(final JSONArray response) throws JSONException, ParseException {
        final int arrayLength = response.length();
        final Token[] tokens = new Token[arrayLength];
        for (int index = 0; index < arrayLength; index++) {
            final JSONObject tokenObj = response.getJSONObject(index);
            final String deviceType = tokenObj.getString("device_type");
            final String accessToken = tokenObj.getJSONObject("actor_access_token").getString("token");

            String refreshToken = null;
            // Catching here means an element without an account refresh token still yields a
            // Token, with a null refresh token, instead of failing the whole array.
            try {
                // The account refresh token is optional
                refreshToken = tokenObj.getJSONObject("account_refresh_token").getString("token");
            } catch (final JSONException e) {
                Logger.warn(TAG, "Cannot get account refresh token from response. Continuing...");
            }

            // The lifetime comes from the nested actor_access_token object, not from the element
            // itself.
            final int tokenDuration = tokenObj.getJSONObject("actor_access_token").getInt("expires_in");
            tokens[index] = new Token(accessToken, tokenDuration, refreshToken, deviceType);
        }
        return tokens;
    }

    /**
     * error is mapped through ErrorType.fromCode, error_description becomes the message, and
     * error_index is carried when present. A null response returns null. A missing error or
     * error_description gives a ParseError result instead of throwing.
     */
    public static ErrorResult parseErrorResponse(final JSONObject response) {
        if (response == null) {
            Logger.validateTag(TAG);
            return null;
        } else {
            try {
                final String errorMessage = response.getString("error_description");
                final String errorCode = response.getString("error");
                final String errorIndex = JsonUtils.optString(response, "error_index", null);
                return new ErrorResult(ErrorType.fromCode(errorCode), errorMessage, null, errorIndex, null);
            } catch (final JSONException e) {
                Logger.validateTag(TAG);
                return new ErrorResult(ErrorType.ParseError, "Unable to parse response JSON.", null, null, null);
            }
        }
    }

    /**
     * Resolves this context's endpoint prefix from the given path prefix, then appends /auth/token
     * through the ServiceLocator. A MalformedURLException is rethrown unchecked.
     */
    public final URL buildTokenUrl(final String requestPathPrefix) {
        final String prefix = AuthEndpoints.getPrefix(this.context, requestPathPrefix);
        try {
            return ServiceLocator.getInstance().buildUrl(prefix, "/auth/token");
        } catch (final MalformedURLException e) {
            throw new RuntimeException("Should never occur, hardcoded constant.", e);
        }
    }

    /**
     * With an empty or null deviceType, the device type of this context is used. Otherwise
     * deviceType is treated as a package name and resolved to that package's device type. The body
     * always holds device_type and account_refresh_token. actor_access_token is added only for a
     * non-empty actorToken, so actorToken "" yields just the two keys.
     */
    public final JSONObject buildAccountTokenBody(final String refreshToken, final String actorToken, final String deviceType) throws JSONException {
        final JSONObject jsonObject = new JSONObject();

        String deviceTypeId = deviceType;
        if (TextUtils.isEmpty(deviceType)) {
            Logger.validateTag(TAG);
            deviceTypeId = DeviceTypes.getDeviceType(this.context);
        } else {
            Logger.validateTag(TAG);
            deviceTypeId = DeviceTypes.getDeviceTypeForPackage(this.context, deviceType);
        }

        jsonObject.put("device_type", deviceTypeId);
        final JSONObject accountRefreshToken = new JSONObject();
        accountRefreshToken.put("token", refreshToken);
        jsonObject.put("account_refresh_token", accountRefreshToken);

        if (!TextUtils.isEmpty(actorToken)) {
            final JSONObject actorAccessToken = new JSONObject();
            actorAccessToken.put("token", actorToken);
            jsonObject.put("actor_access_token", actorAccessToken);
        }

        new StringBuilder("JSON: ").append(jsonObject.toString());
        Logger.validateTag(TAG);
        return jsonObject;
    }

    /**
     * desiredDeviceType is written as requested_token_type. The device metadata uses this app's
     * own package device type, the device identifier and the ServiceRequest, so it describes the
     * calling device rather than the requested type.
     */
    public final JSONObject buildExchangeRequest(final String sourceTokenType, final String sourceToken, final String desiredDeviceType, final ServiceRequest serviceRequest) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        addAppInfo(jsonObject);

        jsonObject.put("source_token_type", sourceTokenType);
        jsonObject.put("source_token", sourceToken);
        jsonObject.put("requested_token_type", desiredDeviceType);
        jsonObject.put("device_metadata", DeviceMetadataBuilder.build(this.context, DeviceTypes.getDeviceTypeForPackage(this.context, this.context.getPackageName()), this.deviceInfo.getDeviceIdentifier(), serviceRequest));
        // putOpt leaves map_version out when the version source returns null.
        jsonObject.putOpt("map_version", this.versionProvider.getMapVersion());
        return jsonObject;
    }

    /**
     * Writes the package name and app version under fixed keys; put overwrites any values already
     * stored under them.
     */
    public final void addAppInfo(final JSONObject json) throws JSONException {
        json.put("app_name", this.context.getPackageName());
        json.put("app_version", AppVersions.getAppVersion());
    }
}
