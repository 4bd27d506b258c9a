/*
 * Local stand-in for the sign-in service and the app's account calls: registers devices to
 * customer accounts (the existing customers of customers.tsv, or new ones), answers the accounts'
 * attributes and profile, sets the country of residence through an ADP-signed request, and serves
 * the onboarding pages of the onboarding folder. Accounts live as long as the server.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class AccountHandlers {

    /** One device registered to a customer. */
    private static final class Account {
        String accountId;
        String email;
        String firstName;
        String cor;
        String pfm;
        String accessToken;
        String adpToken;
        String adpKey;
    }

    private static final SecureRandom random = new SecureRandom();
    private static final Gson gson = new Gson();

    private final File dataDir;
    private final Map<String, Account> byAccessToken = new ConcurrentHashMap<>();
    private final Map<String, Account> byAdpToken = new ConcurrentHashMap<>();
    private int created;

    AccountHandlers(File dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * POST {"create": bool, "cor": "CC", "pfm": "marketplace"}: signs in the first existing
     * customer of customers.tsv in that marketplace (else the first one), or creates a new
     * customer there; answers the device's account id, tokens and the customer's attributes.
     */
    void register(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "POST only");
            return;
        }
        JsonObject request = JsonParser.parseString(body(exchange)).getAsJsonObject();
        String cor = string(request, "cor");
        String pfm = string(request, "pfm");
        if (cor == null || pfm == null) {
            send(exchange, 400, "text/plain", "cor and pfm are required");
            return;
        }
        Account account = new Account();
        if (request.has("create") && request.get("create").getAsBoolean()) {
            synchronized (this) {
                created++;
                account.email = "new-reader-" + created + "@mail.example";
            }
            account.cor = cor;
            account.pfm = pfm;
        } else {
            String[] customer = null;
            for (String line : Files.readAllLines(new File(dataDir, "customers.tsv").toPath(), StandardCharsets.UTF_8)) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] row = line.split("\t");
                if (customer == null || (row[3].equals(pfm) && !customer[3].equals(pfm))) {
                    customer = row;
                }
            }
            if (customer == null) {
                send(exchange, 404, "text/plain", "No customers");
                return;
            }
            account.email = customer[0];
            account.firstName = customer[1];
            account.cor = customer[2];
            account.pfm = customer[3];
        }
        account.accountId = "account." + hash(account.email);
        account.accessToken = "token." + randomHex(24);
        account.adpToken = "adp." + randomHex(24);
        account.adpKey = randomHex(32);
        byAccessToken.put(account.accessToken, account);
        byAdpToken.put(account.adpToken, account);
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("accountId", account.accountId);
        reply.put("accessToken", account.accessToken);
        reply.put("adpToken", account.adpToken);
        reply.put("adpKey", account.adpKey);
        reply.put("cor", account.cor);
        reply.put("pfm", account.pfm);
        reply.put("firstName", account.firstName);
        send(exchange, 200, "application/json", gson.toJson(reply));
    }

    /**
     * GET ?key=: the attribute (COR, PFM, first name) of the account of the bearer token.
     */
    void attribute(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Account account = auth != null && auth.startsWith("Bearer ") ? byAccessToken.get(auth.substring(7)) : null;
        if (account == null) {
            send(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}");
            return;
        }
        String key = StubServer.query(exchange).get("key");
        String value;
        if ("COR".equals(key)) {
            value = account.cor;
        } else if ("PFM".equals(key)) {
            value = account.pfm;
        } else if ("com.amazon.dcp.sso.property.firstname".equals(key)) {
            value = account.firstName;
        } else {
            send(exchange, 404, "application/json", "{\"error\":\"unknown_key\"}");
            return;
        }
        send(exchange, 200, "application/json", gson.toJson(java.util.Collections.singletonMap("value", value)));
    }

    /**
     * GET ?access_token=: the profile (id, name, email) of the token's account.
     */
    void profile(HttpExchange exchange) throws IOException {
        Account account = byAccessToken.get(String.valueOf(StubServer.query(exchange).get("access_token")));
        if (account == null) {
            send(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}");
            return;
        }
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("user_id", account.accountId);
        reply.put("name", account.firstName);
        reply.put("email", account.email);
        send(exchange, 200, "application/json", gson.toJson(reply));
    }

    /**
     * POST {"cor": "CC"}, ADP-signed: stores the ISO country as the account's country of residence.
     */
    void setCountryOfResidence(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "POST only");
            return;
        }
        Account account = signedBy(exchange);
        if (account == null) {
            send(exchange, 403, "text/plain", "Missing or bad request signature");
            return;
        }
        String cor;
        try {
            cor = string(JsonParser.parseString(body(exchange)).getAsJsonObject(), "cor");
        } catch (RuntimeException e) {
            cor = null;
        }
        if (cor == null || !Arrays.asList(Locale.getISOCountries()).contains(cor)) {
            send(exchange, 400, "text/plain", "Not a country: " + cor);
            return;
        }
        account.cor = cor;
        send(exchange, 200, "application/json", gson.toJson(java.util.Collections.singletonMap("cor", cor)));
    }

    /**
     * GET /CC/main.html: the onboarding page of that country, from the onboarding folder.
     */
    void onboardingPage(HttpExchange exchange) throws IOException {
        File file = new File(new File(dataDir, "onboarding"), exchange.getRequestURI().getPath().substring(1));
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "No onboarding page " + exchange.getRequestURI().getPath());
            return;
        }
        send(exchange, 200, "text/html; charset=utf-8", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** The country of residence of the account with this access token; null for no account. */
    String countryOf(String accessToken) {
        Account account = byAccessToken.get(String.valueOf(accessToken));
        return account == null ? null : account.cor;
    }

    /**
     * The account whose ADP token the request carries, when its signature (HMAC-SHA256 of the
     * path and time under the device key) matches; else null.
     */
    private Account signedBy(HttpExchange exchange) {
        Account account = byAdpToken.get(String.valueOf(exchange.getRequestHeaders().getFirst("x-adp-token")));
        String signature = exchange.getRequestHeaders().getFirst("x-adp-signature");
        if (account == null || signature == null || signature.lastIndexOf(':') < 0) {
            return null;
        }
        String time = signature.substring(signature.lastIndexOf(':') + 1);
        String path = exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(account.adpKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String expected = Base64.getEncoder().encodeToString(
                    mac.doFinal((path + "\n" + time).getBytes(StandardCharsets.UTF_8)));
            return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                    signature.substring(0, signature.lastIndexOf(':')).getBytes(StandardCharsets.UTF_8)) ? account : null;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String body(HttpExchange exchange) {
        byte[] body = (byte[]) exchange.getAttribute("body");
        return body == null ? "" : new String(body, StandardCharsets.UTF_8);
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < 12; i++) {
                out.append(String.format("%02X", digest[i]));
            }
            return out.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder out = new StringBuilder();
        for (byte x : b) {
            out.append(String.format("%02x", x));
        }
        return out.toString();
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.err.println("stub-server: " + exchange.getRequestMethod() + " "
                + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath() + " -> " + status);
    }
}
