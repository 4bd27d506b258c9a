/*
 * Stand-in for the library web services: library sync since a time, the library filter, licence
 * consumption and book ownership. The signed-in account's books are the rows of books/books.tsv in
 * the data folder; ownership granted or revoked while the server runs is kept beside them, with the
 * time of the change, so a later sync reports it.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class LibraryHandlers {

    /** One row of books.tsv. */
    private static final class Book {
        String asin;
        boolean sample;
        String title;
        String[] authors;
        String language;
        String purchaseDate;
        boolean supported;
        /** When the book entered the account (its purchase date, or the time of a grant). */
        long changed;

        String key() {
            return asin + (sample ? ":sample" : ":book");
        }
    }

    private final File dataDir;
    /** Ownership changed while the server runs: book key to the time of the change. */
    private final Map<String, Long> granted = new HashMap<>();
    private final Map<String, Long> revoked = new HashMap<>();
    /** The ASINs whose licence is consumed. */
    private final Set<String> consumed = new LinkedHashSet<>();

    LibraryHandlers(File dataDir) {
        this.dataDir = dataDir;
    }

    private List<Book> catalog() throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);
        List<Book> books = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dataDir, "books/books.tsv").toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] row = line.split("\t");
            Book book = new Book();
            book.asin = row[0];
            book.sample = "EBSP".equals(row[1]);
            book.title = row[2];
            book.authors = row[3].split(";");
            book.language = row[4];
            book.purchaseDate = row[5];
            book.supported = "yes".equals(row[6]);
            try {
                book.changed = format.parse(row[5]).getTime();
            } catch (ParseException e) {
                throw new IOException("Bad purchase date in books.tsv: " + row[5], e);
            }
            books.add(book);
        }
        return books;
    }

    /** The account's books now: the data's rows and granted samples, less the revoked ones. */
    private synchronized List<Book> owned() throws IOException {
        List<Book> owned = new ArrayList<>();
        for (Book book : catalog()) {
            Long grant = granted.get(book.key());
            if (grant != null) {
                book.changed = grant;
            }
            if (!revoked.containsKey(book.key()) || (grant != null && grant > revoked.get(book.key()))) {
                owned.add(book);
            }
        }
        return owned;
    }

    private static boolean authenticated(HttpExchange exchange) throws IOException {
        if (exchange.getRequestHeaders().getFirst("x-adp-token") == null
                && exchange.getRequestHeaders().getFirst("Authorization") == null) {
            StubServer.send(exchange, 401, "text/plain", "Not signed in");
            return false;
        }
        return true;
    }

    private static JsonObject body(HttpExchange exchange) {
        return JsonParser.parseString(new String((byte[]) exchange.getAttribute("body"), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    /**
     * Authenticated GET ?last_sync_time&item_count: the books that entered the account after
     * last_sync_time (all of them without it), oldest first and at most item_count of them, and
     * the books revoked since then. sync_time is the time to ask from next: now, or the change
     * time of the last book sent when more are left (has_more).
     */
    void syncMetadata(HttpExchange exchange) throws IOException {
        if (!authenticated(exchange)) {
            return;
        }
        long now = System.currentTimeMillis();
        Map<String, String> query = StubServer.query(exchange);
        long since = query.containsKey("last_sync_time") ? Long.parseLong(query.get("last_sync_time")) : Long.MIN_VALUE;
        List<Book> added = new ArrayList<>();
        for (Book book : owned()) {
            if (book.changed > since) {
                added.add(book);
            }
        }
        added.sort(Comparator.comparingLong((Book b) -> b.changed).thenComparing(Book::key));
        boolean hasMore = false;
        long syncTime = now;
        if (query.containsKey("item_count") && added.size() > Integer.parseInt(query.get("item_count"))) {
            added = added.subList(0, Integer.parseInt(query.get("item_count")));
            hasMore = true;
            syncTime = added.isEmpty() ? since : added.get(added.size() - 1).changed;
        }
        List<Book> removed = new ArrayList<>();
        if (query.containsKey("last_sync_time")) {
            Set<String> owned = new LinkedHashSet<>();
            for (Book book : owned()) {
                owned.add(book.key());
            }
            synchronized (this) {
                for (Book book : catalog()) {
                    Long when = revoked.get(book.key());
                    if (when != null && when > since && !owned.contains(book.key())) {
                        removed.add(book);
                    }
                }
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>");
        xml.append("<sync_time>").append(syncTime).append("</sync_time>");
        xml.append("<has_more>").append(hasMore).append("</has_more>");
        list(xml, "add_update_list", added);
        list(xml, "removal_list", removed);
        xml.append("</response>\n");
        StubServer.send(exchange, 200, "text/xml", xml.toString());
    }

    private static void list(StringBuilder xml, String name, List<Book> books) {
        xml.append('<').append(name).append('>');
        for (Book book : books) {
            xml.append("<meta_data><cde_contenttype>").append(book.sample ? "EBSP" : "EBOK").append("</cde_contenttype>");
            xml.append("<ASIN>").append(book.asin).append("</ASIN>");
            xml.append("<title>").append(escape(book.title)).append("</title><authors>");
            for (String author : book.authors) {
                xml.append("<author>").append(escape(author)).append("</author>");
            }
            xml.append("</authors><content_language>").append(book.language).append("</content_language>");
            xml.append("<purchase_date>").append(book.purchaseDate).append("</purchase_date></meta_data>");
        }
        xml.append("</").append(name).append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * POST {books: [{asin, sample}], preferredMarketplace}: the books of the request that the data
     * marks supported, in the request's shape.
     */
    void filterLibrary(HttpExchange exchange) throws IOException {
        JsonObject request = body(exchange);
        Set<String> supported = new LinkedHashSet<>();
        for (Book book : catalog()) {
            if (book.supported) {
                supported.add(book.key());
            }
        }
        JsonArray books = new JsonArray();
        for (JsonElement element : request.getAsJsonArray("books")) {
            JsonObject book = element.getAsJsonObject();
            boolean sample = book.has("sample") && book.get("sample").getAsBoolean();
            if (supported.contains(book.get("asin").getAsString() + (sample ? ":sample" : ":book"))) {
                books.add(book);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("books", books);
        reply.add("preferredMarketplace", request.get("preferredMarketplace"));
        StubServer.send(exchange, 200, "application/json", reply.toString());
    }

    /** Authenticated POST {asin}: records the consumption of an owned book's licence. */
    void addLicenseConsumption(HttpExchange exchange) throws IOException {
        license(exchange, true);
    }

    /** Authenticated POST {asin}: records the release of a consumed licence. */
    void removeLicenseConsumption(HttpExchange exchange) throws IOException {
        license(exchange, false);
    }

    private void license(HttpExchange exchange, boolean consume) throws IOException {
        if (!authenticated(exchange)) {
            return;
        }
        String asin = body(exchange).get("asin").getAsString();
        boolean known = false;
        for (Book book : owned()) {
            known |= book.asin.equals(asin);
        }
        if (!known) {
            StubServer.send(exchange, 404, "text/plain", "The account has no book " + asin);
            return;
        }
        System.err.println("stub-server: licence of " + asin + (consume ? " consumed" : " released"));
        synchronized (this) {
            if (consume) {
                consumed.add(asin);
            } else {
                consumed.remove(asin);
            }
        }
        StubServer.send(exchange, 200, "application/json", "{\"asin\":" + StubServer.quote(asin) + ",\"consumed\":" + consume + "}");
    }

    void grantSampleOwnership(HttpExchange exchange) throws IOException {
        ownership(exchange, true, true);
    }

    void revokeSampleOwnership(HttpExchange exchange) throws IOException {
        ownership(exchange, true, false);
    }

    void revokeBookOwnership(HttpExchange exchange) throws IOException {
        ownership(exchange, false, false);
    }

    /** Authenticated POST {asin, preferredMarketplace}: the book of the data enters or leaves the account. */
    private void ownership(HttpExchange exchange, boolean sample, boolean grant) throws IOException {
        if (!authenticated(exchange)) {
            return;
        }
        String key = body(exchange).get("asin").getAsString() + (sample ? ":sample" : ":book");
        boolean known = false;
        for (Book book : catalog()) {
            known |= book.key().equals(key);
        }
        if (!known) {
            StubServer.send(exchange, 404, "text/plain", "No book " + key);
            return;
        }
        synchronized (this) {
            (grant ? granted : revoked).put(key, System.currentTimeMillis());
        }
        StubServer.send(exchange, 200, "application/json", "{}");
    }
}
