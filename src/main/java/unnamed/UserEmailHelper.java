/*
 * Looks up the signed-in user's email address in two asynchronous steps: a MAP access-token
 * request, then an HTTP GET to the configured email endpoint with that token as a query parameter.
 * The address last stored in preferences is the fallback when the request fails, the response
 * cannot be parsed, or the returned email is blank. A new non-blank address replaces the stored
 * one. The local TokenCallback links the two steps, and the response listener passes the chosen
 * address to the caller's EmailCallback.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.amazon.klite.R;

import java.io.IOException;
import com.google.gson.annotations.SerializedName;

public final class UserEmailHelper {

    public interface EmailCallback {
        void onEmail(String emailId);
    }

    /**
     * Fetches the user's email id and triggers the callback with the
     * email value.
     *
     * @param context an instance of a {@link Context} to use to fetch
     *                the email
     * @param callback the callback that receives the fetched or the cached
     *                 email address
     */
    public static void fetchUserEmail(
            final Context context,
            final EmailCallback callback
    ) {
        // onToken runs on both outcomes of the token request. After a token error it receives
        // null, and the email request is still built and sent.
        final TokenCallback tokenCallback = new TokenCallback() {

            @Override
            public void onToken(String token) {
                String endpointBase = context.getString(R.string.user_email_endpoint);
                String endpoint = Uri.parse(
                        endpointBase
                ).buildUpon().appendQueryParameter(
                        "access_token",
                        token
                ).build().toString();

                final Preferences preferences = Preferences.getInstance(context);
                // The cached address is read once, before the request is sent, and captured by the
                // listener, so every fallback returns this same value.
                final String cachedEmail = preferences.getString(
                        "email_address",
                        null
                );

                final HttpRequest request = new GetRequest("Get User Email", endpoint, null);
                request.execute(new HttpRequest.ResponseListener() {

                    @Override
                    public void onRequestComplete(final RequestResult result) {
                        String emailToUse;

                        // A failed request skips parsing and returns the cached address, which is
                        // null if none was ever stored.
                        if (!result.success) {
                            Log.e(
                                    "UserServiceHelper",
                                    "Unable to retrieve user email",
                                    result.exception
                            );
                            if(callback != null) {
                                callback.onEmail(cachedEmail);
                            }
                            return;
                        }

                        try {
                            UserEmailResponse parsedResponse = result.response.parseAs(
                                    UserEmailResponse.class
                            );
                            String email = parsedResponse.email;
                            // A blank email in the response counts as no answer: the cached value
                            // is used and the stored value is left as it is.
                            if (StringUtils2.isBlank(email)) {
                                emailToUse = cachedEmail;
                            } else {
                                emailToUse = email;
                                // If the value retrieved is different from the current set
                                // value, cycle it in.
                                if (!StringUtils2.areEqual(email, cachedEmail)) {
                                    preferences.setString("email_address", email);
                                }
                            }
                        } catch (IOException e) {
                            Log.e(
                                    "UserServiceHelper",
                                    "Unable to retrieve user email",
                                    e
                            );
                            // A response that fails to parse also falls back to the cached
                            // address.
                            emailToUse = cachedEmail;
                        }

                        if (callback != null) {
                            callback.onEmail(emailToUse);
                        }
                    }

                }).deliverOnMainThread = true;
                NetworkManager
                        .getInstance()
                        .submit(request);

            }
        };

        final MapAuthClient authClient = MapAccountHelper.newAuthClient(context);
        final String customerId = authClient.getAccountId();

        // Prefixes the token key with the package name.
        final String tokenKey = AttributeKeys.forPackage(
                context.getPackageName(),
                "com.amazon.dcp.sso.token.oauth.amazon.access_token"
        );
        // The token request starts last, once the callback chain exists. Its AuthCallback forwards
        // either the token or null into tokenCallback.
        new TokenRequester(context).requestToken(
                customerId,
                tokenKey,
                null,
                new AuthCallback() {
                    @Override
                    public void onSuccess(Bundle result) {
                        String accessToken = result.getString("value_key");
                        tokenCallback.onToken(accessToken);
                    }

                    @Override
                    public void onError(Bundle result) {
                        // The numeric error code is mapped to its named ErrorCodes value only so
                        // the log message is readable.
                        String errorMessage = MapAuthClient.ErrorCodes.fromCode(
                                result.getInt("com.amazon.dcp.sso.ErrorCode")
                        ).toString();
                        Log.e(
                                "UserServiceHelper",
                                "TokenManagement with tokenKey " +
                                        tokenKey + " failed with error : " + errorMessage
                        );
                        tokenCallback.onToken(null);
                    }
                }
        );

    }

    /**
     * Package-private link between the token step and the email request; callers only ever see
     * EmailCallback.
     */
    interface TokenCallback {
        void onToken(String token);
    }

    /**
     * Model of the endpoint's response body. Only the email field is read, and it is filled from
     * the JSON property email.
     */
    class UserEmailResponse {

        @SerializedName("email")
        String email;

    }

}
