/*
 * Builds the POST request to /auth/signin from a Bundle of sign-in arguments. buildSignInBody
 * reads the account id, user id, password, access token and calling package from that Bundle. It
 * adds the stored session cookie and device details, then serializes the collected
 * SignInRequestData to JSON. The directed id and query parameters come from the ServiceLocator
 * singleton. An Accept-Language header is added only when a preference allows it.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInRequest extends BaseRequest {
    private final Bundle args;
    private final DataStore dataStore;
    private final DeviceInfo4 deviceInfo;
    private static final String TAG = "un";

    /**
     * The data store and device-info service are fetched once here and reused by every
     * buildSignInBody call.
     */
    public SignInRequest(Bundle params, Context c) {
        super(AppContext.from(c));
        this.args = params;
        this.dataStore = this.appContext.getDataStore();
        this.deviceInfo = (DeviceInfo4) this.appContext.getSystemService("dcp_device_info");
    }

    @Override
    protected final String getDirectedId() {
        return ServiceLocator.getInstance().resolve(AuthEndpoints.fromArgs(this.args));
    }

    @Override
    protected final String parseErrorIndex(JSONObject response) {
        // Reads the string at response.error.index, passing null to JsonUtils.getString as its
        // fallback.
        return JsonUtils.getString(JsonUtils.getObject(JsonUtils.getObject(response, "response"), "error"), "index", null);
    }

    @Override
    protected final JSONObject buildSignInBody(ServiceRequest request) throws JSONException {
        SignInRequestData requestData = new SignInRequestData();

        // Every argument is optional: a missing key gives a null string or a false flag, and each
        // value is checked before it is copied into requestData.
        String directedId = this.args.getString("com.amazon.dcp.sso.property.account.acctId");
        String userId = this.args.getString("authAccount");
        String password = this.args.getString("password");
        String accessToken = this.args.getString("com.amazon.dcp.sso.token.oauth.amazon.access_token");
        boolean disableGlobalSignIn = this.args.getBoolean("disable_global_signin");

        // The session cookie, and either the directed id or the access token, are sent only when
        // an account id is supplied; when an access token is present, the directed id is left
        // unset.
        if (!TextUtils.isEmpty(directedId)) {
            if (TextUtils.isEmpty(accessToken)) {
                boolean validDirectedId;
                if (IdentifierValidator.isNullOrEmpty(directedId)) {
                    Logger.debug(SignInRequestData.TAG,
                            " isValidDirectedId: returning false because a null or empty directedId was given.");
                    validDirectedId = false;
                } else {
                    validDirectedId = true;
                }
                if (validDirectedId) {
                    requestData.directedId = directedId;
                } else {
                    Logger.error(SignInRequestData.TAG, " setDirectedId: directedId was invalid. Cannot be set.");
                }
            } else {
                if (!TextUtils.isEmpty(accessToken)) {
                    requestData.accessToken = accessToken;
                } else {
                    Logger.error(SignInRequestData.TAG, "setAccessToken: access_token"
                            + " is not empty. Cannot be set.");
                }
            }
            String sessionId = this.dataStore.getUserData(directedId, "com.amazon.dcp.sso.token.cookie.sid");
            if (!TextUtils.isEmpty(sessionId)) {
                // Strips one leading and one trailing double quote, so a cookie stored as "abc" is
                // sent as abc.
                requestData.sessionId = sessionId.replaceAll("^\"|\"$", "");
            }
        }

        // Unlike the password, the user id is checked only when non-empty, so a missing user id
        // logs nothing.
        if (!TextUtils.isEmpty(userId)) {
            boolean validUserId;
            if (IdentifierValidator.isNullOrEmpty(userId)) {
                Logger.debug(SignInRequestData.TAG,
                        " isValidUserID: returning false because a null or empty user ID was given.");
                validUserId = false;
            } else {
                validUserId = true;
            }
            if (validUserId) {
                requestData.userId = userId;
            } else {
                Logger.error(SignInRequestData.TAG, " setUserID: userID was invalid. "
                        + "Cannot be set.");
            }
        }

        // The password is always checked, so a missing one logs an error, yet the body is still
        // built without it.
        boolean validPassword;
        if (IdentifierValidator.isNullOrEmpty(password)) {
            Logger.debug(SignInRequestData.TAG,
                    " isValidPassword: returning false because a null or empty password was given.");
            validPassword = false;
        } else {
            validPassword = true;
        }
        if (validPassword) {
            requestData.password = password;
        } else {
            Logger.error(SignInRequestData.TAG, " setPassword: password was invalid. "
                    + "Cannot be set.");
        }

        // Each device field is copied only if its validator accepts it; a rejected value is logged
        // and left unset rather than stopping the request.
        DeviceInfo4 deviceInfo = this.deviceInfo;

        String deviceSerialNumber = deviceInfo.getSerialNumber();
        if (IdentifierValidator.isValidSerialNumber(deviceSerialNumber)) {
            requestData.deviceSerialNumber = deviceSerialNumber;
        } else {
            Logger.error(SignInRequestData.TAG, " setDeviceSerialNumber: "
                    + "device serial number was invalid. Cannot be set.");
        }

        String deviceType = deviceInfo.getDeviceType();
        if (IdentifierValidator.isValidDeviceType((deviceType))) {
            requestData.deviceType = deviceType;
        } else {
            Logger.error(SignInRequestData.TAG, " setDeviceType: deviceType was"
                    + " invalid. Cannot be set.");
        }

        // getSoftwareVersion must not return null, because isValid is called on the result
        // directly.
        SoftwareVersion softwareVersion = deviceInfo.getSoftwareVersion();
        if (softwareVersion.isValid()) {
            requestData.deviceSoftwareVersion = softwareVersion;
        } else {
            Logger.error(SignInRequestData.TAG, " setDeviceSoftwareVersion:"
                    + " device software version is invalid. Cannot be set.");
        }

        requestData.timestamp = Timestamps.now();

        String deviceMetadataSerialNumber = this.deviceInfo.getSerialNumber();
        // The metadata is assigned even when empty or null; the emptiness check only decides
        // whether the tag is validated.
        String deviceMetadata = DeviceMetadataBuilder.build(this.appContext, deviceMetadataSerialNumber);

        if (!TextUtils.isEmpty(deviceMetadata)) {
            Logger.validateTag(SignInRequestData.TAG);
        }
        requestData.deviceMetadata = deviceMetadata;

        String callingPackageName = this.args.getString("calling_package");
        if (callingPackageName != null) {
            requestData.callingPackage = callingPackageName;

            // The version code is looked up only for a named calling package and is set only when
            // the lookup is non-null, as decimal text (1234 becomes "1234").
            Long callingVersionCode = PackageInfoUtils.getVersionCode(this.appContext, callingPackageName);
            if (callingVersionCode != null) {
                requestData.callingPackageVersion = Long.toString(callingVersionCode);
            }
        }

        // Global sign-in stays on unless disable_global_signin is true, so an absent argument
        // enables it.
        if (disableGlobalSignIn) {
            requestData.globalSignInEnabled = false;
        } else {
            requestData.globalSignInEnabled = true;
        }

        return requestData.toJson();
    }

    @Override
    protected final String getQueryParams() {
        return ServiceLocator.getInstance().buildQueryParams(this.args);
    }

    @Override
    protected final ConnectionConfig getResponseHandler() {
        return null;
    }

    @Override
    protected final String getPath() {
        return "/auth/signin";
    }

    @Override
    protected final String getHttpMethod() {
        return "POST";
    }

    @Override
    protected final Map<String, String> getHeaders() {
        // Adds Accept-Language to the base headers only when UseDeviceLocaleAsLanguagePreference
        // is enabled, using the JVM default locale as converted by LocaleTags at call time.
        Map<String, String> headers = super.getHeaders();
        if (this.appContext.getPreferences().isEnabled(PreferenceKey.UseDeviceLocaleAsLanguagePreference)) {
            String deviceLocale = LocaleTags.toTag(Locale.getDefault());
            Logger.validateTag(TAG);
            headers.put("Accept-Language", deviceLocale);
        }
        return headers;
    }
}
