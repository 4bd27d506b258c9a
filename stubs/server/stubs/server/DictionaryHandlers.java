/*
 * Stand-in for the dictionary service: the supported dictionaries (data/dictionaries/
 * dictionaries.tsv) and the definitions of a word in one of them (data/dictionaries/<asin>.tsv,
 * one sense a line: headword, part of speech, definition, example).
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the tab-separated files again on each request, with nothing cached, skipping blank and '#'
 * lines, accepts as dictionary names only ASINs of letters and digits before it opens their file,
 * and logs each reply's status to standard error.
 */
final class DictionaryHandlers {
    private final File folder;

    DictionaryHandlers(File dataDir) {
        this.folder = new File(dataDir, "dictionaries");
    }

    /** GET /dictionaries: every row of dictionaries.tsv. */
    void dictionaries(HttpExchange exchange) throws IOException {
        JsonArray list = new JsonArray();
        for (String[] row : rows(new File(folder, "dictionaries.tsv"))) {
            JsonObject dictionary = new JsonObject();
            dictionary.addProperty("asin", row[0]);
            dictionary.addProperty("localeFrom", row[1]);
            dictionary.addProperty("localeTo", row[2]);
            dictionary.addProperty("title", row[3]);
            list.add(dictionary);
        }
        JsonObject body = new JsonObject();
        body.add("dictionaries", list);
        send(exchange, 200, body.toString());
    }

    /**
     * GET /definition?asin&word: the entry of the word (case-insensitive) in that dictionary, its
     * senses grouped by part of speech; an unknown word gives no definitions, an unknown
     * dictionary 404.
     */
    void definition(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        String asin = query.get("asin");
        String word = query.get("word");
        File words = new File(folder, asin + ".tsv");
        if (asin == null || word == null || !asin.matches("[A-Za-z0-9]+") || !words.isFile()) {
            send(exchange, 404, "{}");
            return;
        }
        String key = word.trim().toLowerCase(Locale.ROOT);
        Map<String, JsonArray> groups = new LinkedHashMap<>();
        String headword = null;
        for (String[] row : rows(words)) {
            if (!row[0].toLowerCase(Locale.ROOT).equals(key)) {
                continue;
            }
            headword = row[0];
            JsonObject sense = new JsonObject();
            sense.addProperty("definition", row[2]);
            JsonArray examples = new JsonArray();
            if (row.length > 3) {
                examples.add(row[3]);
            }
            sense.add("examples", examples);
            groups.computeIfAbsent(row[1], k -> new JsonArray()).add(sense);
        }
        JsonArray definitions = new JsonArray();
        if (headword != null) {
            JsonArray definitionsGroups = new JsonArray();
            for (Map.Entry<String, JsonArray> group : groups.entrySet()) {
                JsonObject g = new JsonObject();
                g.addProperty("partOfSpeech", group.getKey());
                g.add("definitions", group.getValue());
                definitionsGroups.add(g);
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("headword", headword);
            entry.add("definitionsGroups", definitionsGroups);
            definitions.add(entry);
        }
        JsonObject body = new JsonObject();
        body.add("definitions", definitions);
        send(exchange, 200, body.toString());
    }

    private static List<String[]> rows(File file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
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
