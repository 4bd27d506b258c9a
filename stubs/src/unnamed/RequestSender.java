// Stand-in for the sign-in SDK's ADP signer: signs a message with the local account's device key
// (HMAC-SHA256) and answers with the account's ADP token and the signature.
package unnamed;

import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestSender {

    private final ConnectionConfig config;

    RequestSender(ConnectionConfig config) {
        this.config = config;
    }

    public ResultFuture<Bundle> sendRequest(byte[] message, Bundle options) {
        ResultFuture<Bundle> future = new ResultFuture<Bundle>();
        String signature = sign(config, message);
        if (signature == null) {
            future.fail(MapAuthClient.errorBundle(MapAuthClient.ErrorCodes.NO_ACCOUNT,
                    "No such account on this device"), null);
            return future;
        }
        Bundle result = new Bundle();
        result.putString("adp_token", MapAuthClient.token(config.context, "adp_token"));
        result.putString("adp_signature", signature);
        future.succeed(result, null);
        return future;
    }

    /**
     * The Base64 HMAC-SHA256 of the message under the account's device key, or null when the
     * account is not on this device.
     */
    static String sign(ConnectionConfig config, byte[] message) {
        if (!MapAuthClient.isCurrent(config.context, config.accountId)) {
            return null;
        }
        String key = MapAuthClient.token(config.context, "adp_key");
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(message), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 is not available", e);
        }
    }
}
