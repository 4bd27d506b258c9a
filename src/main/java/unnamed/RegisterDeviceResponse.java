/*
 * Holds the fields of a device-registration reply: tokens, credentials, device identity, error
 * details, and lists and maps of extra data. Each constructor fills a different subset and routes
 * through the one private constructor. The exception is the email constructor, which sets only
 * registrationId.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class RegisterDeviceResponse {

    /**
     * Initialized at declaration, so it is an empty array even for the email-only constructor.
     */
    JSONArray extras = new JSONArray();

    AdpDelegate holder;
    String accessToken;
    String authCode;
    String clientId;
    String clientSecret;
    String customerId;
    String deviceId;
    String deviceName;
    String deviceSerial;
    String deviceToken;
    String errorCode;
    String errorMessage;
    List <DeviceItem> entries;
    Map <String, String> properties;
    Map <String, Map <String, String>> headers;
    String refreshToken;
    String redirectUrl;
    String registrationId;
    DeviceSignature signer;
    int statusCode;
    String tokenType;
    String userId;
    private static final String TAG = "aae";

    private RegisterDeviceResponse(final String clientId,
                                   final String clientSecret, final String authCode,
                                   final int statusCode,
                                   final String errorCode, final String errorMessage,
                                   final String redirectUrl, final String tokenType,
                                   final String deviceToken, final String deviceId,
                                   final DeviceSignature signer,
                                   final AdpDelegate delegate) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.authCode = authCode;
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.redirectUrl = redirectUrl;
        this.tokenType = tokenType;
        // entries and headers start empty here, while properties stays null until something else
        // assigns it.
        this.entries = new ArrayList<>();
        this.headers = new HashMap<>();
        this.deviceToken = deviceToken;
        this.deviceId = deviceId;
        this.properties = null;
        this.signer = signer;
        this.holder = delegate;
    }
    /**
     * Empty response bound only to a delegate. The status code is 0 and every string is null.
     */
    public RegisterDeviceResponse(final AdpDelegate delegate) {
        this(null, null, null, 0, null, null, null, null, null, null, null, delegate);
    }

    /**
     * Error-style response without a delegate or signer; statusCode stays 0.
     */
    public RegisterDeviceResponse(final String clientId, final String errorCode, final String errorMessage, final String redirectUrl, final String tokenType, final String deviceToken) {
        this(clientId, null, null, 0, errorCode, errorMessage, redirectUrl, tokenType, deviceToken, null, null, null);
    }

    /**
     * Skips the private constructor, so entries, headers, properties and holder stay null.
     */
    public RegisterDeviceResponse(final String email) {
        this.registrationId = email;
    }

    /**
     * Credential-style response. errorCode, redirectUrl, tokenType and deviceToken are left null.
     */
    public RegisterDeviceResponse(final String clientId, final String clientSecret,
                                  final String authCode, final int statusCode, final String errorMessage,
                                  final String deviceId,  final AdpDelegate holder) {
        this(clientId, clientSecret, authCode, statusCode, null, errorMessage, null, null, null, deviceId, null, holder);
    }

    /**
     * Carries just a signature and a delegate, with every other field at its empty value.
     */
    public RegisterDeviceResponse(final DeviceSignature signer, final AdpDelegate holder) {
        this(null, null, null, 0, null, null, null, null, null, null, signer, holder);
    }
}
