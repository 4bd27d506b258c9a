/*
 * Stand-in for the article store of the lite reads (short articles): its daily metadata files
 * (meta_v2/<version>.json), its blacklist, each article's page and thumbnail, and the unique views
 * service. Everything is computed from data/articles: articles.tsv (each article's age in days,
 * category, publisher, title and the views counted before), content/<asin>.html and blacklist.txt.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

final class ArticleHandlers {
    /** The day of metadata version 0; one version a day follows. */
    private static final Date FIRST_VERSION = new GregorianCalendar(2019, 7, 1).getTime();

    private final File folder;
    /** Unique views counted while the server runs, on top of the data's, by asin. */
    private final Map<String, Integer> views = new HashMap<>();

    ArticleHandlers(File dataDir) {
        this.folder = new File(dataDir, "articles");
    }

    /** The rows of articles.tsv: asin, days ago, category, publisher, title, views. */
    private List<String[]> articles() throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(folder, "articles.tsv").toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    private static int today() {
        return (int) TimeUnit.MILLISECONDS.toDays(new Date().getTime() - FIRST_VERSION.getTime());
    }

    /** GET meta_v2/<version>.json: the articles published on that day; 404 for a day without any. */
    void metadata(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/meta_v2/".length());
        if (!name.matches("\\d{1,6}\\.json")) {
            send(exchange, 404, "text/plain", "No metadata file " + name);
            return;
        }
        int version = Integer.parseInt(name.substring(0, name.length() - 5));
        JsonArray entries = new JsonArray();
        for (String[] row : articles()) {
            if (today() - Integer.parseInt(row[1]) == version) {
                JsonObject entry = new JsonObject();
                entry.addProperty("asin", row[0]);
                entry.addProperty("title", row[4]);
                entry.addProperty("publisher", row[3]);
                entry.addProperty("category", row[2]);
                entry.addProperty("content_size", content(row[0]).length());
                entries.add(entry);
            }
        }
        if (entries.size() == 0) {
            // Not logged: the app asks for every day it has not stored yet.
            byte[] body = ("No articles on day " + version).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            return;
        }
        send(exchange, 200, "application/json", entries.toString());
    }

    /** GET blacklist.json: the withdrawn articles' asins. */
    void blacklist(HttpExchange exchange) throws IOException {
        JsonArray asins = new JsonArray();
        for (String line : Files.readAllLines(new File(folder, "blacklist.txt").toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                asins.add(line.trim());
            }
        }
        send(exchange, 200, "application/json", asins.toString());
    }

    private File content(String asin) {
        return new File(new File(folder, "content"), asin + ".html");
    }

    /**
     * GET content_v2/<asin>/html/index.html: the article's page; content_v2/<asin>/images/thumbnail.jpg:
     * a picture in a colour of the article's category, with a band for its publisher.
     */
    void content(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String asin = parts.length == 5 ? parts[2] : "";
        String[] article = null;
        for (String[] row : articles()) {
            if (row[0].equals(asin)) {
                article = row;
            }
        }
        String file = parts.length == 5 ? parts[3] + "/" + parts[4] : "";
        if (article == null || !content(asin).isFile()) {
            send(exchange, 404, "text/plain", "No article " + asin);
        } else if (file.equals("html/index.html")) {
            send(exchange, 200, "text/html; charset=utf-8", new String(Files.readAllBytes(content(asin).toPath()), StandardCharsets.UTF_8));
        } else if (file.equals("images/thumbnail.jpg")) {
            BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.getHSBColor((article[2].hashCode() & 0xff) / 255f, 0.45f, 0.85f));
            g.fillRect(0, 0, 160, 120);
            g.setColor(Color.getHSBColor((article[3].hashCode() & 0xff) / 255f, 0.6f, 0.5f));
            g.fillRect(0, 90, 160, 30);
            g.dispose();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            send(exchange, 200, "image/jpeg", jpeg.toByteArray());
        } else {
            send(exchange, 404, "text/plain", "No file " + file);
        }
    }

    /**
     * POST {"asins": [...]}: counts a view of each article posted and answers each one's unique
     * views (the data's count and those counted since the server started), {"asin": count, ...}.
     */
    void uniqueViews(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "POST only");
            return;
        }
        JsonElement body;
        try {
            body = JsonParser.parseString(new String((byte[]) exchange.getAttribute("body"), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            body = null;
        }
        if (body == null || !body.isJsonObject() || !body.getAsJsonObject().has("asins")
                || !body.getAsJsonObject().get("asins").isJsonArray()) {
            send(exchange, 400, "text/plain", "Expected {\"asins\": [...]}");
            return;
        }
        Map<String, Integer> known = new HashMap<>();
        for (String[] row : articles()) {
            known.put(row[0], Integer.parseInt(row[5]));
        }
        JsonObject counts = new JsonObject();
        synchronized (views) {
            for (JsonElement asin : body.getAsJsonObject().getAsJsonArray("asins")) {
                String key = asin.getAsString();
                if (known.containsKey(key)) {
                    views.merge(key, 1, Integer::sum);
                    counts.addProperty(key, known.get(key) + views.get(key));
                }
            }
        }
        send(exchange, 200, "application/json", counts.toString());
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.err.println("stub-server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
    }
}
