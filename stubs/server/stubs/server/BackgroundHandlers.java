/*
 * Stand-in for the app's background services: the todo queue (items the device acts on, then
 * acknowledges), the last-read upload and download, bookmark snippets, and the device messaging
 * service's PostMessages / PostAnonymousMessages, which take the batches of queued telemetry
 * messages and answer a status for each.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class BackgroundHandlers {
    private final File dataDir;
    private final File todoFile;
    private final SidecarHandlers sidecars;
    /** Todo items acknowledged while the server runs ("type action key"); they are not sent again. */
    private final List<String> acknowledged = new ArrayList<>();
    /** Messages taken by PostMessages / PostAnonymousMessages while the server runs: "topic bytes". */
    final List<String> messages = new ArrayList<>();

    BackgroundHandlers(File dataDir, SidecarHandlers sidecars) {
        this.dataDir = dataDir;
        this.todoFile = new File(dataDir, "todo/items.tsv");
        this.sidecars = sidecars;
    }

    /** The data's todo items not yet acknowledged: {type, action, key, value}. */
    private List<String[]> pendingTodos() throws IOException {
        List<String[]> items = new ArrayList<>();
        if (!todoFile.isFile()) {
            return items;
        }
        for (String line : Files.readAllLines(todoFile.toPath(), StandardCharsets.UTF_8)) {
            String[] row = line.split("\t", -1);
            if (line.startsWith("#") || row.length < 3) {
                continue;
            }
            synchronized (acknowledged) {
                if (!acknowledged.contains(row[0] + " " + row[1] + " " + row[2])) {
                    items.add(new String[] {row[0], row[1], row[2], row.length > 3 ? row[3] : ""});
                }
            }
        }
        return items;
    }

    /** Authenticated GET /todo/items?count&reason: at most count pending items, as XML. */
    void todoItems(HttpExchange exchange) throws IOException {
        if (!signed(exchange)) {
            return;
        }
        Map<String, String> query = StubServer.query(exchange);
        int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : 20;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><items>");
        List<String[]> pending = pendingTodos();
        for (String[] item : pending.subList(0, Math.min(count, pending.size()))) {
            xml.append("<item type=\"").append(xmlText(item[0])).append("\" action=\"").append(xmlText(item[1]))
                    .append("\" key=\"").append(xmlText(item[2])).append("\">");
            if (item[0].equalsIgnoreCase("ACSR")) {
                xml.append("<value>").append(xmlText(item[3])).append("</value>");
            }
            xml.append("</item>");
        }
        StubServer.send(exchange, 200, "text/xml", xml.append("</items></response>").toString());
    }

    /** Authenticated GET /todo/remove?type&action&key&complete_status: "success" for a pending item, which leaves the queue. */
    void todoRemove(HttpExchange exchange) throws IOException {
        if (!signed(exchange)) {
            return;
        }
        Map<String, String> query = StubServer.query(exchange);
        for (String[] item : pendingTodos()) {
            if (item[0].equals(query.get("type")) && item[1].equals(query.get("action")) && item[2].equals(query.get("key"))
                    && query.get("complete_status") != null) {
                synchronized (acknowledged) {
                    acknowledged.add(item[0] + " " + item[1] + " " + item[2]);
                }
                StubServer.send(exchange, 200, "text/plain", "success");
                return;
            }
        }
        StubServer.send(exchange, 404, "text/plain", "No pending item " + query.get("type") + " " + query.get("key"));
    }

    /** Authenticated POST /sync/last-read: the last read position of an annotations XML is kept for the book. */
    void lastReadUpload(HttpExchange exchange) throws IOException {
        if (!signed(exchange)) {
            return;
        }
        Element book = firstBook(exchange);
        NodeList lastRead = book == null ? null : book.getElementsByTagName("last_read");
        if (lastRead == null || lastRead.getLength() == 0) {
            StubServer.send(exchange, 400, "text/plain", "No last_read in the body");
            return;
        }
        Element position = (Element) lastRead.item(0);
        sidecars.add(book.getAttribute("key"), book.getAttribute("type"),
                new String[] {"lpr", position.getAttribute("begin"), position.getAttribute("timestamp").replace('T', ' ')});
        StubServer.send(exchange, 200, "text/plain", "");
    }

    /** Authenticated GET /sync/annotations?key&type&filter=kindle.most_recent_read: the book's latest last read position. */
    void annotations(HttpExchange exchange) throws IOException {
        if (!signed(exchange)) {
            return;
        }
        Map<String, String> query = StubServer.query(exchange);
        if (!"kindle.most_recent_read".equals(query.get("filter")) || query.get("key") == null || query.get("type") == null) {
            StubServer.send(exchange, 400, "text/plain", "Only the most recent read of a book (key, type) is served");
            return;
        }
        String[] latest = null;
        for (String[] row : sidecars.records(query.get("key"), query.get("type"))) {
            if (row[0].equals("lpr") && row.length >= 3 && (latest == null || row[2].compareTo(latest[2]) >= 0)) {
                latest = row;
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><book key=\"")
                .append(xmlText(query.get("key"))).append("\">");
        if (latest != null) {
            long time;
            try {
                time = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(latest[2]).getTime();
            } catch (java.text.ParseException e) {
                time = 0;
            }
            xml.append("<most_recent_read pos=\"").append(xmlText(latest[1])).append("\" source_device=\"")
                    .append(latest.length > 3 ? xmlText(latest[3]) : "").append("\" annotation_time_utc=\"").append(time)
                    .append("\"></most_recent_read>");
        }
        StubServer.send(exchange, 200, "text/xml", xml.append("</book>").toString());
    }

    /**
     * Authenticated POST /kindlelite/getBookmarkSnippets {asin, sample, positions}: for each position
     * in the book's text (books/content, the sample's when asked), the text from there: at most
     * SNIPPET_CHARS characters of its paragraph, cut back to the end of the last whole word. A
     * position outside the book, or a book without content, gets none.
     */
    void bookmarkSnippets(HttpExchange exchange) throws IOException {
        if (!signed(exchange)) {
            return;
        }
        JsonObject request = JsonParser.parseString(new String((byte[]) exchange.getAttribute("body"), StandardCharsets.UTF_8)).getAsJsonObject();
        ContentHandlers.Book book = ContentHandlers.Book.load(dataDir, request.get("asin").getAsString(),
                request.has("sample") && request.get("sample").getAsBoolean());
        JsonArray snippets = new JsonArray();
        for (JsonElement position : request.getAsJsonArray("positions")) {
            // Positions are character offsets in the book's text plus 1, as the content service serves them.
            int offset = position.getAsInt() - 1;
            String text = book == null || offset < 0 || offset >= book.text.length() ? "" : snippet(book.text, offset);
            if (!text.isEmpty()) {
                JsonObject snippet = new JsonObject();
                snippet.addProperty("position", position.getAsInt());
                snippet.addProperty("text", text);
                snippets.add(snippet);
            }
        }
        JsonObject body = new JsonObject();
        body.add("textSnippets", snippets);
        StubServer.send(exchange, 200, "application/json", body.toString());
    }

    private static final int SNIPPET_CHARS = 50;

    /** The text from the offset to its paragraph's end or SNIPPET_CHARS characters, not ending inside a word. */
    private static String snippet(String text, int offset) {
        int end = Math.min(text.length(), offset + SNIPPET_CHARS);
        int paragraphEnd = text.indexOf('\n', offset);
        int lastSpace = text.lastIndexOf(' ', end);
        if (paragraphEnd >= 0 && paragraphEnd < end) {
            end = paragraphEnd;
        } else if (end < text.length() && !Character.isWhitespace(text.charAt(end)) && lastSpace > offset) {
            end = lastSpace;
        }
        return text.substring(offset, end).trim();
    }

    /** POST /PostMessages (signed: each message has a signature) and /PostAnonymousMessages. */
    void postMessages(HttpExchange exchange) throws IOException {
        boolean anonymous = exchange.getRequestURI().getPath().equals("/PostAnonymousMessages");
        if (!anonymous && !signed(exchange)) {
            return;
        }
        JsonObject request;
        try {
            request = JsonParser.parseString(new String((byte[]) exchange.getAttribute("body"), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            StubServer.send(exchange, 400, "text/plain", "Not a JSON body");
            return;
        }
        JsonArray responses = new JsonArray();
        for (JsonElement batch : request.getAsJsonArray("messageBatches")) {
            for (JsonElement element : batch.getAsJsonObject().getAsJsonArray("messages")) {
                responses.add(answer(element.getAsJsonObject(), anonymous));
            }
        }
        JsonObject body = new JsonObject();
        body.add("responses", responses);
        StubServer.send(exchange, 200, "application/json", body.toString());
    }

    /** One message's status: 0 when its payload decodes and matches its checksum (and it is signed, unless anonymous). */
    private JsonObject answer(JsonObject message, boolean anonymous) {
        JsonObject response = new JsonObject();
        String id = message.has("id") ? message.get("id").getAsString() : "";
        response.addProperty("id", id);
        String problem = null;
        byte[] payload = null;
        try {
            payload = Base64.getDecoder().decode(message.get("payload").getAsString());
        } catch (RuntimeException e) {
            problem = "payload is not base64";
        }
        if (problem == null) {
            CRC32 crc = new CRC32();
            crc.update(message.get("topic").getAsString().getBytes(StandardCharsets.UTF_8));
            crc.update(payload);
            if (!message.has("crc") || crc.getValue() != message.get("crc").getAsLong()) {
                problem = "checksum does not match";
            } else if (!anonymous && (!message.has("signature") || message.get("signature").isJsonNull())) {
                problem = "not signed";
            }
        }
        String decoded = "";
        if (problem == null && message.get("topic").getAsString().equals("Kindle.DeviceReadingStreams")) {
            try {
                decoded = ": " + readingStreams(payload);
            } catch (IOException | RuntimeException e) {
                problem = "not a reading streams message: " + e;
            }
        }
        if (problem == null) {
            synchronized (messages) {
                messages.add(message.get("topic").getAsString() + " " + payload.length);
            }
            System.err.println("stub-server: message " + id + " " + message.get("topic").getAsString() + ", " + payload.length + " bytes" + decoded);
            response.addProperty("status", 0);
        } else {
            response.addProperty("status", 400);
            response.addProperty("description", problem);
        }
        response.addProperty("retry", false);
        return response;
    }

    private static final String[] TABLES = {"contexts", "point types", "span types", "actions", "content types",
        "settings", "setting values", "metadata keys", "metadata values", "strings"};

    /**
     * A reading streams message: a varint version (3), then gzip: session id, sequence, time,
     * source, ten string tables (the strings first used in this message), the event count.
     */
    private static String readingStreams(byte[] payload) throws IOException {
        java.io.InputStream in = new ByteArrayInputStream(payload);
        if (varLong(in) != 3) {
            throw new IOException("version is not 3");
        }
        java.io.DataInputStream data = new java.io.DataInputStream(new java.util.zip.GZIPInputStream(in));
        StringBuilder out = new StringBuilder("session ").append(new java.util.UUID(data.readLong(), data.readLong()));
        out.append(", sequence ").append(varLong(data)).append(", time ").append(data.readLong()).append(", source ").append(varLong(data));
        for (String table : TABLES) {
            long count = varLong(data);
            List<String> strings = new ArrayList<>();
            for (long i = 0; i < count; i++) {
                byte[] text = new byte[(int) varLong(data)];
                data.readFully(text);
                strings.add(new String(text, StandardCharsets.UTF_8));
            }
            if (!strings.isEmpty()) {
                out.append(", ").append(table).append(" ").append(strings);
            }
        }
        return out.append(", ").append(varLong(data)).append(" events").toString();
    }

    private static long varLong(java.io.InputStream in) throws IOException {
        long value = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("message ends inside a number");
            }
            value |= (long) (b & 127) << shift;
            if ((b & 128) == 0) {
                return value;
            }
        }
        throw new IOException("number too long");
    }

    private static Element firstBook(HttpExchange exchange) throws IOException {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream((byte[]) exchange.getAttribute("body")));
            NodeList books = document.getElementsByTagName("book");
            return books.getLength() == 0 ? null : (Element) books.item(0);
        } catch (org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException e) {
            return null;
        }
    }

    static boolean signed(HttpExchange exchange) throws IOException {
        if (exchange.getRequestHeaders().getFirst("x-adp-token") == null
                && exchange.getRequestHeaders().getFirst("Authorization") == null) {
            StubServer.send(exchange, 401, "text/plain", "Not signed in");
            return false;
        }
        return true;
    }

    private static String xmlText(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
