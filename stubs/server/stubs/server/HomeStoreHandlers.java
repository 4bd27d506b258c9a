/*
 * Stand-in for the store's web services: the home feed (the book sets of home/sets.tsv as shoveler
 * widgets), the detail actions with the customer's promotion credit (store/promotions.tsv), the
 * store's pages (storefront, category and detail pages as small HTML built from books/books.tsv
 * and store/categories.tsv, whose read buttons call the app's browser host bridge) and the cover
 * images (a plain placeholder of one colour computed from the ASIN).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class HomeStoreHandlers {

    private static final String COVER_URL = "https://m.media-amazon.com/images/P/%s.01._SCLZZZZZZZ_SX240_.jpg";

    private final File dataDir;
    private final AccountHandlers accounts;

    HomeStoreHandlers(File dataDir, AccountHandlers accounts) {
        this.dataDir = dataDir;
        this.accounts = accounts;
    }

    /** The rows of a tab separated data file, without comments and blank lines. */
    private List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    /** The rows of books.tsv by ASIN (a book and its sample share one ASIN: the first row is kept). */
    private Map<String, String[]> books() throws IOException {
        Map<String, String[]> books = new LinkedHashMap<>();
        for (String[] row : rows("books/books.tsv")) {
            books.putIfAbsent(row[0], row);
        }
        return books;
    }

    /**
     * The country of residence of the account whose session (the access token of the sign-in
     * service) the request's cookies carry; null, answered 401, for none.
     */
    private String signedIn(HttpExchange exchange) throws IOException {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        java.util.regex.Matcher session = java.util.regex.Pattern.compile("(?:^|; )session-token=([^;]+)")
                .matcher(cookies == null ? "" : cookies);
        String country = session.find() ? accounts.countryOf(session.group(1)) : null;
        if (country == null) {
            StubServer.send(exchange, 401, "text/plain", "Not signed in");
        }
        return country;
    }

    /**
     * GET ?sourceAsins&format=json with the session cookies: one layout block whose widgets are the
     * shovelers of home/sets.tsv, each with its books (ASIN, title, authors, cover URL) less the
     * sourceAsins, and its see-more link.
     */
    void homepage(HttpExchange exchange) throws IOException {
        if (signedIn(exchange) == null) {
            return;
        }
        List<String> source = Arrays.asList(String.valueOf(StubServer.query(exchange).get("sourceAsins")).split(","));
        Map<String, String[]> books = books();
        JsonArray widgets = new JsonArray();
        for (String[] set : rows("home/sets.tsv")) {
            JsonArray items = new JsonArray();
            for (String asin : set[3].split(";")) {
                String[] book = books.get(asin);
                if (book == null || source.contains(asin)) {
                    continue;
                }
                JsonObject model = new JsonObject();
                model.addProperty("asin", asin);
                model.addProperty("title", book[2]);
                JsonArray authors = new JsonArray();
                for (String name : book[3].split(";")) {
                    JsonObject author = new JsonObject();
                    author.addProperty("name", name);
                    authors.add(author);
                }
                model.add("authors", authors);
                model.addProperty("imageUrl", String.format(COVER_URL, asin));
                model.addProperty("imageAltText", book[2]);
                JsonObject item = new JsonObject();
                item.add("model", model);
                items.add(item);
            }
            if (items.size() == 0) {
                continue;
            }
            JsonObject seeMore = new JsonObject();
            seeMore.addProperty("text", set[1]);
            seeMore.addProperty("url", set[2]);
            JsonObject model = new JsonObject();
            model.addProperty("title", set[0]);
            model.add("seeMoreLink", seeMore);
            widgets.add(widget("vltn:shoveller", model, items));
        }
        StubServer.send(exchange, 200, "application/json", layout(widgets).toString());
    }

    /**
     * GET ?asin&format=json with the session cookies: a product-details widget for the book, whose
     * first action holds the promotion credit of the customer's country of residence
     * (store/promotions.tsv) and its expiry time, when that country has one.
     */
    void asinActions(HttpExchange exchange) throws IOException {
        String country = signedIn(exchange);
        if (country == null) {
            return;
        }
        String asin = StubServer.query(exchange).get("asin");
        if (asin == null || !books().containsKey(asin)) {
            StubServer.send(exchange, 404, "text/plain", "No book " + asin);
            return;
        }
        JsonObject action = new JsonObject();
        action.addProperty("asin", asin);
        for (String[] row : rows("store/promotions.tsv")) {
            if (row[0].equals(country)) {
                action.addProperty("totalPromotionCredit", row[1]);
                action.addProperty("promotionExpiration",
                        LocalDate.parse(row[2]).plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
            }
        }
        JsonArray actions = new JsonArray();
        actions.add(action);
        JsonObject productActions = new JsonObject();
        productActions.add("actions", actions);
        JsonObject model = new JsonObject();
        model.add("productActions", productActions);
        JsonArray widgets = new JsonArray();
        widgets.add(widget("vltn:product-details", model, null));
        StubServer.send(exchange, 200, "application/json", layout(widgets).toString());
    }

    private static JsonObject widget(String type, JsonObject model, JsonArray nested) {
        JsonObject metadata = new JsonObject();
        metadata.addProperty("type", type);
        JsonObject widget = new JsonObject();
        widget.add("metadata", metadata);
        widget.add("model", model);
        if (nested != null) {
            widget.add("widgets", nested);
        }
        return widget;
    }

    private static JsonArray layout(JsonArray widgets) {
        JsonObject contents = new JsonObject();
        contents.add("widgets", widgets);
        JsonObject block = new JsonObject();
        block.addProperty("block", "layout");
        block.add("contents", contents);
        JsonArray response = new JsonArray();
        response.add(block);
        return response;
    }

    /** GET ?storeType=ebooks: each category with a link to its page and to each of its books'. */
    void storefront(HttpExchange exchange) throws IOException {
        Map<String, String[]> books = books();
        StringBuilder body = new StringBuilder("<h1>Books</h1>\n");
        for (String[] category : rows("store/categories.tsv")) {
            body.append("<h2><a href=\"/kindle-dbs/clp?nodeId=").append(category[0]).append("\">")
                    .append(html(category[1])).append("</a></h2>\n");
            bookList(body, books, category[2]);
        }
        page(exchange, "Store", body);
    }

    /** GET ?nodeId: the category's books, each linked to its detail page; 404 for another node. */
    void category(HttpExchange exchange) throws IOException {
        String node = StubServer.query(exchange).get("nodeId");
        for (String[] category : rows("store/categories.tsv")) {
            if (category[0].equals(node)) {
                StringBuilder body = new StringBuilder("<h1>").append(html(category[1])).append("</h1>\n");
                bookList(body, books(), category[2]);
                page(exchange, category[1], body);
                return;
            }
        }
        StubServer.send(exchange, 404, "text/html", "<p>No category " + html(String.valueOf(node)) + "</p>");
    }

    /**
     * GET /gp/aw/d/ASIN: the book's cover, title and authors, and a button for each of its rows in
     * books.tsv (the book, a sample) that asks the app to open it (BrowserHost.openBook); 404 for
     * another ASIN.
     */
    void detail(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String asin = path.substring(path.lastIndexOf('/') + 1);
        StringBuilder buttons = new StringBuilder();
        String[] shown = null;
        for (String[] row : rows("books/books.tsv")) {
            if (!row[0].equals(asin)) {
                continue;
            }
            shown = row;
            StringBuilder authors = new StringBuilder();
            for (String name : row[3].split(";")) {
                authors.append(authors.length() == 0 ? "" : ", ").append("'").append(js(name)).append("'");
            }
            buttons.append("<p><button onclick=\"BrowserHost.openBook({asin: '").append(asin)
                    .append("', type: '").append(row[1]).append("', title: '").append(html(js(row[2])))
                    .append("', authors: [").append(html(authors.toString())).append("]})\">")
                    .append("EBSP".equals(row[1]) ? "Read a sample" : "Read now").append("</button></p>\n");
        }
        if (shown == null) {
            StubServer.send(exchange, 404, "text/html", "<p>No book " + html(asin) + "</p>");
            return;
        }
        StringBuilder body = new StringBuilder()
                .append("<img src=\"").append(String.format(COVER_URL, asin)).append("\" width=\"120\" alt=\"\">\n")
                .append("<h1>").append(html(shown[2])).append("</h1>\n")
                .append("<p>").append(html(shown[3].replace(";", ", "))).append("</p>\n")
                .append(buttons);
        page(exchange, shown[2], body);
    }

    private static void bookList(StringBuilder body, Map<String, String[]> books, String asins) {
        body.append("<ul>\n");
        for (String asin : asins.split(";")) {
            String[] book = books.get(asin);
            if (book != null) {
                body.append("<li><a href=\"/gp/aw/d/").append(asin).append("\">").append(html(book[2]))
                        .append("</a> ").append(html(book[3].replace(";", ", "))).append("</li>\n");
            }
        }
        body.append("</ul>\n");
    }

    private static void page(HttpExchange exchange, String title, StringBuilder body) throws IOException {
        StubServer.send(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + html(title) + "</title></head>\n<body>\n"
                + body + "</body></html>\n");
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String js(String text) {
        return text.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * GET /images/P/ASIN.…jpg: a cover placeholder, 240 pixels wide, of one colour computed from
     * the ASIN.
     */
    void cover(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath();
        name = name.substring(name.lastIndexOf('/') + 1);
        String asin = name.split("\\.")[0];
        if (!asin.matches("[A-Z0-9]{10}") || !name.endsWith(".jpg")) {
            StubServer.send(exchange, 404, "text/plain", "No image " + name);
            return;
        }
        float hue = (asin.hashCode() & 0xffff) / 65536f;
        int rgb = java.awt.Color.HSBtoRGB(hue, 0.45f, 0.75f);
        BufferedImage image = new BufferedImage(240, 360, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        byte[] bytes = jpeg.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.err.println("stub-server: GET " + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI() + " -> 200");
    }
}
