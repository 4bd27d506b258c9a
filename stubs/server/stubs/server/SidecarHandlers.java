/*
 * Stand-in for the sidecar service's GET: a book's bookmarks and last read position, from
 * data/sidecars/<key>.<type>.tsv (see README.txt there) and the uploads taken while the server
 * runs, as the payload the reader merges; its POST takes an annotation journal upload.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SidecarHandlers {
    private final File folder;
    /** Records uploaded while the server runs, per "key.type", in the rows of the data files. */
    private final Map<String, List<String[]>> uploaded = new HashMap<>();

    SidecarHandlers(File dataDir) {
        this.folder = new File(dataDir, "sidecars");
    }

    /** GET /sync/sidecar?key&type&guid: the records of that book; none when it has no file. */
    void sidecar(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            upload(exchange);
            return;
        }
        Map<String, String> query = StubServer.query(exchange);
        String key = query.get("key");
        String type = query.get("type");
        if (key == null || type == null || !key.matches("[A-Za-z0-9!._-]+") || !type.matches("EBOK|EBSP")) {
            send(exchange, 400, "{}");
            return;
        }
        JsonArray records = new JsonArray();
        {
            for (String[] row : records(key, type)) {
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

    /** The book's records: its data file's rows, then the uploaded ones. */
    List<String[]> records(String key, String type) throws IOException {
        List<String[]> rows = new ArrayList<>();
        File file = new File(folder, key + "." + type + ".tsv");
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                rows.add(line.split("\t"));
            }
        }
        synchronized (uploaded) {
            rows.addAll(uploaded.getOrDefault(key + "." + type, new ArrayList<>()));
        }
        return rows;
    }

    void add(String key, String type, String[] row) {
        synchronized (uploaded) {
            uploaded.computeIfAbsent(key + "." + type, k -> new ArrayList<>()).add(row);
        }
    }

    /**
     * Authenticated POST of an annotation journal (annotations/book with last_read and bookmark
     * elements): its last read position and created bookmarks are kept, deleted bookmarks dropped.
     */
    private void upload(HttpExchange exchange) throws IOException {
        if (!BackgroundHandlers.signed(exchange)) {
            return;
        }
        org.w3c.dom.Element book;
        try {
            org.w3c.dom.NodeList books = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new java.io.ByteArrayInputStream((byte[]) exchange.getAttribute("body"))).getElementsByTagName("book");
            book = books.getLength() == 0 ? null : (org.w3c.dom.Element) books.item(0);
        } catch (org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException e) {
            book = null;
        }
        if (book == null || !book.getAttribute("key").matches("[A-Za-z0-9!._-]+") || !book.getAttribute("type").matches("EBOK|EBSP")) {
            send(exchange, 400, "{}");
            return;
        }
        String key = book.getAttribute("key");
        String type = book.getAttribute("type");
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        org.w3c.dom.NodeList records = book.getChildNodes();
        for (int i = 0; i < records.getLength(); i++) {
            if (!(records.item(i) instanceof org.w3c.dom.Element)) {
                continue;
            }
            org.w3c.dom.Element record = (org.w3c.dom.Element) records.item(i);
            String begin = record.getAttribute("begin");
            if (record.getTagName().equals("last_read")) {
                add(key, type, new String[] {"lpr", begin, record.getAttribute("timestamp").replace('T', ' ')});
            } else if (record.getTagName().equals("bookmark") && record.getAttribute("action").equals("delete")) {
                synchronized (uploaded) {
                    uploaded.getOrDefault(key + "." + type, new ArrayList<>()).removeIf(row -> row[0].equals("bookmark") && row[1].equals(begin));
                }
            } else if (record.getTagName().equals("bookmark")) {
                add(key, type, new String[] {"bookmark", begin, now, now});
            }
        }
        send(exchange, 200, "{}");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.err.println("stub-server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
    }
}
