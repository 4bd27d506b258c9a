// Stand-in for the sign-in SDK's authenticated HTTP connections: opens the URL and adds the local
// account's credentials, an ADP token with a signature of the path and time (ADP) or a bearer
// access token (OAuth).
package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ConnectionDecorator {

    public static HttpURLConnection open(URL url, ConnectionConfig config) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (!MapAuthClient.isCurrent(config.context, config.accountId)) {
            throw new IOException("No account on this device to authenticate with");
        }
        if (config.type == AuthenticatorType.ADPAuthenticator) {
            String time = String.valueOf(System.currentTimeMillis() / 1000L);
            String path = url.getFile();
            String signature = RequestSender.sign(config,
                    (path + "\n" + time).getBytes(StandardCharsets.UTF_8));
            connection.setRequestProperty("x-adp-token", MapAuthClient.token(config.context, "adp_token"));
            connection.setRequestProperty("x-adp-alg", "HmacSHA256");
            connection.setRequestProperty("x-adp-signature", signature + ":" + time);
        } else {
            connection.setRequestProperty("Authorization",
                    "Bearer " + MapAuthClient.token(config.context, "access_token"));
        }
        return connection;
    }
}
