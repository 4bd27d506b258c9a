/*
 * Stand-in for the sidecar service's GET: a book's bookmarks and last read position, from
 * data/sidecars/<key>.<type>.tsv (see README.txt there), as the payload the reader merges.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

final class SidecarHandlers {
    private final File folder;

    SidecarHandlers(File dataDir) {
        this.folder = new File(dataDir, "sidecars");
    }

    /** GET /sync/sidecar?key&type&guid: the records of that book; none when it has no file. */
    void sidecar(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        String key = query.get("key");
        String type = query.get("type");
        if (key == null || type == null || !key.matches("[A-Za-z0-9]+") || !type.matches("EBOK|EBSP")) {
            send(exchange, 400, "{}");
            return;
        }
        JsonArray records = new JsonArray();
        File file = new File(folder, key + "." + type + ".tsv");
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] row = line.split("\t");
                JsonObject record = new JsonObject();
                if (row[0].equals("bookmark") && row.length >= 4) {
                    record.addProperty("type", "kindle.bookmark");
                    record.addProperty("startPosition", row[1]);
                    record.addProperty("creationTime", row[2]);
                    record.addProperty("lastModificationTime", row[3]);
                } else if (row[0].equals("lpr") && row.length >= 3) {
                    record.addProperty("type", "kindle.lpr");
                    record.addProperty("location", row[1]);
                    record.addProperty("creationTime", row[2]);
                } else {
                    continue;
                }
                records.add(record);
            }
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("type", type);
        payload.addProperty("key", key);
        payload.add("records", records);
        JsonObject body = new JsonObject();
        body.add("payload", payload);
        send(exchange, 200, body.toString());
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.err.println("stub-server: GET " + exchange.getRequestURI() + " -> " + status);
    }
}
