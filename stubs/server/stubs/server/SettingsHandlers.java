/*
 * Stand-in for the feedback survey site (the region's survey page that the settings' help and
 * feedback page shows, from data/surveys/<survey id>.tsv, and its thank-you page) and for the
 * service that takes the app's log for a feedback session (/kindlelite/uploadLogs).
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class SettingsHandlers {
    private final File folder;
    /** The feedback sessions the survey page opened: session id to the cookies it was opened with. */
    private final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger nextSession = new AtomicInteger(1);

    SettingsHandlers(File dataDir) {
        this.folder = new File(dataDir, "surveys");
    }

    /**
     * GET /csad/workflow/<id>: the survey's questions, the app and device that the request's
     * cookies (set by the app for /csad) describe, and a link that sends the feedback to the
     * thank-you page under a new feedback session. Without the app's cookies: 400.
     */
    void survey(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(folder, path.substring(path.lastIndexOf('/') + 1) + ".tsv");
        if (!file.isFile()) {
            page(exchange, 404, "No such survey", "<p>There is no survey here.</p>");
            return;
        }
        Map<String, String> cookies = cookies(exchange);
        if (!cookies.containsKey("appName") || !cookies.containsKey("deviceSerialNumber")) {
            page(exchange, 400, "Open the survey from the app", "<p>This survey is opened from the app's settings.</p>");
            return;
        }
        String session = String.format("DTS%06d%s", nextSession.getAndIncrement(),
                Integer.toHexString(cookies.get("deviceSerialNumber").hashCode() & 0xfffff));
        sessions.put(session, cookies);
        String title = "";
        StringBuilder html = new StringBuilder();
        html.append("<p>From ").append(escape(cookies.get("appName"))).append(' ')
                .append(escape(cookies.getOrDefault("appVersionCode", ""))).append(" on ")
                .append(escape(cookies.getOrDefault("manufacturer", ""))).append(' ')
                .append(escape(cookies.getOrDefault("deviceName", ""))).append(", ")
                .append(escape(cookies.getOrDefault("osName", ""))).append(' ')
                .append(escape(cookies.getOrDefault("osVersion", ""))).append(", ")
                .append(escape(cookies.getOrDefault("displayLocale", ""))).append("</p>\n");
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] row = line.split("\t");
            if (line.startsWith("#") || row.length < 2) {
                continue;
            }
            if (row[0].equals("title")) {
                title = row[1];
            } else if (row[0].equals("question") && row.length > 2) {
                html.append("<fieldset><legend>").append(escape(row[1])).append("</legend>\n");
                for (String answer : row[2].split("\\|")) {
                    html.append("<label><input type=\"radio\" name=\"q\">").append(escape(answer)).append("</label>\n");
                }
                html.append("</fieldset>\n");
            }
        }
        html.append("<a href=\"thankyou?dtsSessionId=").append(session).append("\">Send feedback</a>\n");
        page(exchange, 200, title, html.toString());
    }

    /** GET /csad/workflow/thankyou?dtsSessionId: the thanks for a session the survey opened; else 404. */
    void thankYou(HttpExchange exchange) throws IOException {
        String session = StubServer.query(exchange).get("dtsSessionId");
        if (session == null || !sessions.containsKey(session)) {
            page(exchange, 404, "No such feedback", "<p>This feedback session is not known.</p>");
            return;
        }
        page(exchange, 200, "Thank you", "<p>Thank you for your feedback (" + escape(session) + ").</p>");
    }

    /**
     * POST /kindlelite/uploadLogs, signed: {"reportType", "dtsSessionId", "log", ...}. The session,
     * when given, must be one the survey opened; the answer counts the log's lines.
     */
    void uploadLogs(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StubServer.send(exchange, 405, "text/plain", "POST only");
            return;
        }
        if (exchange.getRequestHeaders().getFirst("x-adp-token") == null) {
            StubServer.send(exchange, 401, "text/plain", "Not signed in");
            return;
        }
        JsonObject body = JsonParser.parseString(new String((byte[]) exchange.getAttribute("body"),
                StandardCharsets.UTF_8)).getAsJsonObject();
        String session = body.has("dtsSessionId") && !body.get("dtsSessionId").isJsonNull()
                ? body.get("dtsSessionId").getAsString() : null;
        if (!body.has("reportType") || !body.has("log")) {
            StubServer.send(exchange, 400, "text/plain", "reportType and log are required");
            return;
        }
        if (session != null && !sessions.containsKey(session)) {
            StubServer.send(exchange, 404, "text/plain", "No feedback session " + session);
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("reportType", body.get("reportType").getAsString());
        reply.addProperty("dtsSessionId", session);
        reply.addProperty("lines", body.get("log").getAsString().split("\n", -1).length);
        StubServer.send(exchange, 200, "application/json", reply.toString());
    }

    private static Map<String, String> cookies(HttpExchange exchange) {
        Map<String, String> cookies = new LinkedHashMap<>();
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.emptyList())) {
            for (String pair : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        return cookies;
    }

    private static void page(HttpExchange exchange, int status, String title, String body) throws IOException {
        StubServer.send(exchange, status, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><title>"
                + escape(title) + "</title></head>\n<body><h1>" + escape(title) + "</h1>\n" + body + "</body></html>\n");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
