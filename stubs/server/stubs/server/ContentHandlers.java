/*
 * Stand-in for the book delivery service: the delivery manifest of a book in one layout
 * (GET /delivery/manifest/kindle.karamel/<ASIN>?<layout>, gzipped JSON), the pieces and resources it
 * lists (GET /karamel/<ASIN>/<name>) and the 403 refusals. Everything is computed from the request
 * and the book's text in data/books/content/<ASIN>.txt (format in the README) with its row of
 * data/books/books.tsv: the text is laid out in pages for the page size, dpi, font size, line
 * height and margins asked for, and the pages are grouped in pieces of pagesPerFile pages.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

final class ContentHandlers {
    static final String MANIFEST_PATH = "/delivery/manifest/kindle.karamel/";
    static final String CONTENT_PATH = "/karamel/";
    private static final String CONTENT_HOST = "https://content.vendor.example";
    /** Characters of text per fragment (text_ and glyphs_ resources), at least; whole paragraphs. */
    private static final int FRAGMENT_CHARS = 1500;
    /** Characters per location in the location map. */
    private static final int LOCATION_CHARS = 150;
    private static final int COVER_WIDTH = 300;
    private static final int COVER_HEIGHT = 450;
    /** The leading bytes of a voucher protected file. */
    private static final byte[] DRM_MAGIC = {(byte) 0xEA, 'D', 'R', 'M', 'I', 'O', 'N', (byte) 0xEE};

    private final File dataDir;

    ContentHandlers(File dataDir) {
        this.dataDir = dataDir;
    }

    /** GET the manifest of the book in the layout of the query; 403 for books the data refuses. */
    void manifest(HttpExchange exchange) throws IOException {
        String asin = exchange.getRequestURI().getPath().substring(MANIFEST_PATH.length());
        Map<String, String> query = StubServer.query(exchange);
        Book book = Book.load(dataDir, asin, "Sample".equals(query.get("sampling")));
        if (book == null) {
            sendBytes(exchange, 404, "text/plain", ("No book " + asin).getBytes(StandardCharsets.UTF_8), false);
            return;
        }
        if (book.delivery.equals("license-limit")) {
            sendBytes(exchange, 403, "application/json", gzip("{\"title\":\"License Limit Reached\"}"), true);
            return;
        }
        if (book.delivery.equals("not-for-device")) {
            sendBytes(exchange, 403, "application/json", gzip("{\"title\":\"Item not available for this device type.\"}"), true);
            return;
        }
        Layout layout = Layout.of(query);
        List<Page> pages = layout.paginate(book);
        String resourceQuery = book.sample ? "?sampling=Sample" : "";

        JsonArray resources = new JsonArray();
        int perFile = intParam(query, "pagesPerFile", 20);
        for (int first = 0; first < pages.size(); first += perFile) {
            List<Page> group = pages.subList(first, Math.min(pages.size(), first + perFile));
            Page start = group.get(0);
            Page end = group.get(group.size() - 1);
            String name = "piece_" + start.number + "_" + end.number + ".json";
            JsonObject metadata = new JsonObject();
            metadata.addProperty("pageStart", start.number);
            metadata.addProperty("pageEnd", end.number);
            metadata.addProperty("positionStart", start.positionStart + 1);
            metadata.addProperty("positionEnd", end.positionEnd + 1);
            resources.add(entry(name, "KARAMEL_PIECE",
                    CONTENT_HOST + CONTENT_PATH + asin + "/" + name + "?" + exchange.getRequestURI().getRawQuery(),
                    piece(book, group).length, metadata.toString()));
        }
        for (String name : resourceNames(book)) {
            JsonObject metadata = new JsonObject();
            byte[] data = resource(book, name);
            metadata.addProperty("type", resourceType(name));
            metadata.addProperty("checksum", hex("MD5", data));
            resources.add(entry(name, "KARAMEL_RESOURCE", CONTENT_HOST + CONTENT_PATH + asin + "/" + name + resourceQuery,
                    data.length, metadata.toString()));
        }
        if (book.delivery.equals("voucher") && "true".equals(query.get("embedVoucher"))) {
            resources.add(entry("voucher", "KARAMEL_VOUCHER", CONTENT_HOST + CONTENT_PATH + asin + "/voucher",
                    voucher(book).length, null));
        }

        JsonObject metadata = new JsonObject();
        metadata.addProperty("contentGuid", book.guid);
        metadata.addProperty("yjrVersion", book.version);
        metadata.addProperty("acr", "CR!" + hex("SHA-1", (asin + book.guid).getBytes(StandardCharsets.UTF_8)).substring(0, 28).toUpperCase(Locale.ROOT));
        metadata.addProperty("manifestComplete", true);
        Integer mrpr = "true".equals(query.get("includeMRPR")) ? lastRead(asin, book.sample) : null;
        if (mrpr != null) {
            metadata.addProperty("mrpr", mrpr);
        }
        JsonObject rendererMetadata = new JsonObject();
        rendererMetadata.addProperty("title", book.title);
        rendererMetadata.addProperty("authors", book.authors);
        rendererMetadata.addProperty("language", book.language);
        rendererMetadata.addProperty("srl", 1);
        rendererMetadata.addProperty("erl", book.text.length());
        rendererMetadata.addProperty("coverPosition", 1);

        JsonObject manifest = new JsonObject();
        manifest.addProperty("metadata", metadata.toString());
        manifest.addProperty("rendererMetadata", rendererMetadata.toString());
        manifest.add("resources", resources);
        sendBytes(exchange, 200, "application/json", gzip(manifest.toString()), true);
    }

    /** GET a piece (its pages in the layout of the query, xz compressed) or a resource of a book. */
    void content(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring(CONTENT_PATH.length()).split("/");
        Map<String, String> query = StubServer.query(exchange);
        Book book = parts.length == 2 ? Book.load(dataDir, parts[0], "Sample".equals(query.get("sampling"))) : null;
        if (book == null || !(book.delivery.equals("open") || book.delivery.equals("voucher"))) {
            sendBytes(exchange, book == null ? 404 : 403, "text/plain", "No such content".getBytes(StandardCharsets.UTF_8), false);
            return;
        }
        String name = parts[1];
        byte[] data;
        if (name.equals("voucher") && book.delivery.equals("voucher")) {
            data = voucher(book);
        } else if (name.matches("piece_\\d+_\\d+\\.json")) {
            String[] range = name.substring("piece_".length(), name.length() - ".json".length()).split("_");
            int first = Integer.parseInt(range[0]);
            int last = Integer.parseInt(range[1]);
            List<Page> group = new ArrayList<>();
            for (Page page : Layout.of(query).paginate(book)) {
                if (page.number >= first && page.number <= last) {
                    group.add(page);
                }
            }
            data = group.isEmpty() ? null : piece(book, group);
        } else {
            data = resourceNames(book).contains(name) ? resource(book, name) : null;
        }
        if (data == null) {
            sendBytes(exchange, 404, "text/plain", ("No " + name).getBytes(StandardCharsets.UTF_8), false);
            return;
        }
        sendBytes(exchange, 200, name.endsWith(".png") ? "image/png" : "application/octet-stream", data, false);
    }

    private static JsonObject entry(String id, String type, String url, long size, String metadata) {
        JsonObject entry = new JsonObject();
        entry.addProperty("id", id);
        entry.addProperty("type", type);
        entry.addProperty("url", url);
        entry.addProperty("size", size);
        if (metadata != null) {
            entry.addProperty("metadata", metadata);
        }
        return entry;
    }

    /** The piece file: its pages as JSON, xz compressed; behind the voucher marker for a voucher book. */
    private static byte[] piece(Book book, List<Page> pages) throws IOException {
        JsonObject piece = new JsonObject();
        piece.addProperty("pageStart", pages.get(0).number);
        piece.addProperty("pageEnd", pages.get(pages.size() - 1).number);
        piece.addProperty("positionStart", pages.get(0).positionStart + 1);
        piece.addProperty("positionEnd", pages.get(pages.size() - 1).positionEnd + 1);
        JsonArray pageArray = new JsonArray();
        for (Page page : pages) {
            JsonObject pageObject = new JsonObject();
            pageObject.addProperty("page", page.number);
            pageObject.addProperty("positionStart", page.positionStart + 1);
            pageObject.addProperty("positionEnd", page.positionEnd + 1);
            JsonArray lines = new JsonArray();
            for (int[] line : page.lines) {
                JsonObject lineObject = new JsonObject();
                lineObject.addProperty("positionStart", line[0] + 1);
                lineObject.addProperty("positionEnd", line[1] + 1);
                lineObject.addProperty("text", book.text.substring(line[0], line[1] + 1));
                if (line[2] != 0) {
                    lineObject.addProperty("heading", true);
                }
                lines.add(lineObject);
            }
            pageObject.add("lines", lines);
            pageArray.add(pageObject);
        }
        piece.add("pages", pageArray);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (XZOutputStream xz = new XZOutputStream(bytes, new LZMA2Options())) {
            xz.write(piece.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!book.delivery.equals("voucher")) {
            return bytes.toByteArray();
        }
        // A stand-in for an encrypted file: the marker, then the bytes scrambled with the book's guid.
        byte[] plain = bytes.toByteArray();
        byte[] key = book.guid.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        sealed.write(DRM_MAGIC);
        for (int i = 0; i < plain.length; i++) {
            sealed.write(plain[i] ^ key[i % key.length]);
        }
        return sealed.toByteArray();
    }

    private static byte[] voucher(Book book) {
        return ("{\"asin\":\"" + book.asin + "\",\"lockParameters\":[\"CLIENT_ID\"],\"contentGuid\":\""
                + book.guid + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    /** The names of the book's resources: TOC, LOCATION_MAP, its text and glyph fragments, its cover. */
    private static List<String> resourceNames(Book book) {
        List<String> names = new ArrayList<>();
        names.add("TOC");
        names.add("LOCATION_MAP");
        List<int[]> fragments = book.fragments();
        for (int i = 0; i < fragments.size(); i++) {
            names.add("text_" + i + "_" + (fragments.get(i)[0] + 1) + "_" + (fragments.get(i)[1] + 1) + ".json");
            names.add("glyphs_" + i + "_" + (fragments.get(i)[0] + 1) + "_" + (fragments.get(i)[1] + 1) + ".json");
        }
        names.add("img_1_0_0_" + COVER_WIDTH + "_" + COVER_HEIGHT + ".png");
        return names;
    }

    private static String resourceType(String name) {
        if (name.startsWith("text_")) {
            return "TEXT_FRAGMENT";
        } else if (name.startsWith("glyphs_")) {
            return "GLYPH_FRAGMENT";
        } else if (name.endsWith(".png")) {
            return "IMAGE_PNG";
        }
        return name;
    }

    private static byte[] resource(Book book, String name) throws IOException {
        if (name.equals("TOC")) {
            JsonArray toc = new JsonArray();
            for (Block block : book.blocks) {
                if (block.heading) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("pos", block.start + 1);
                    entry.addProperty("label", block.text(book));
                    toc.add(entry);
                }
            }
            return toc.toString().getBytes(StandardCharsets.UTF_8);
        } else if (name.equals("LOCATION_MAP")) {
            JsonArray locations = new JsonArray();
            for (int position = 0; position < book.text.length(); position += LOCATION_CHARS) {
                locations.add(position + 1);
            }
            return locations.toString().getBytes(StandardCharsets.UTF_8);
        } else if (name.endsWith(".png")) {
            return cover(book);
        }
        String[] parts = name.substring(0, name.length() - ".json".length()).split("_");
        int index = Integer.parseInt(parts[1]);
        int start = Integer.parseInt(parts[2]);
        int end = Integer.parseInt(parts[3]);
        JsonObject fragment = new JsonObject();
        fragment.addProperty("index", index);
        fragment.addProperty("positionStart", start);
        fragment.addProperty("positionEnd", end);
        String text = book.text.substring(start - 1, end);
        if (parts[0].equals("text")) {
            fragment.addProperty("text", text);
        } else {
            TreeSet<Character> glyphs = new TreeSet<>();
            for (char c : text.toCharArray()) {
                if (!Character.isWhitespace(c)) {
                    glyphs.add(c);
                }
            }
            StringBuilder characters = new StringBuilder();
            for (char c : glyphs) {
                characters.append(c);
            }
            fragment.addProperty("characters", characters.toString());
        }
        return fragment.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A plain cover: the title and authors on a colour taken from the guid. */
    private static byte[] cover(Book book) throws IOException {
        BufferedImage image = new BufferedImage(COVER_WIDTH, COVER_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Integer.parseInt(book.guid.substring(0, 6), 16)).darker());
        g.fillRect(0, 0, COVER_WIDTH, COVER_HEIGHT);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SERIF, Font.BOLD, 26));
        g.drawString(book.title, 20, 120);
        g.setFont(new Font(Font.SERIF, Font.PLAIN, 18));
        g.drawString(book.authors, 20, 160);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** The last read position of the sidecar data (data/sidecars/<ASIN>.<type>.tsv, lpr row), if any. */
    private Integer lastRead(String asin, boolean sample) throws IOException {
        File file = new File(new File(dataDir, "sidecars"), asin + "." + (sample ? "EBSP" : "EBOK") + ".tsv");
        if (!file.isFile()) {
            return null;
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] row = line.split("\t");
            if (row[0].equals("lpr") && row.length >= 2) {
                return Integer.valueOf(row[1]);
            }
        }
        return null;
    }

    private static int intParam(Map<String, String> query, String name, int otherwise) {
        try {
            return Math.round(Float.parseFloat(query.get(name)));
        } catch (NullPointerException | NumberFormatException e) {
            return otherwise;
        }
    }

    private static float floatParam(Map<String, String> query, String name, float otherwise) {
        try {
            return Float.parseFloat(query.get(name));
        } catch (NullPointerException | NumberFormatException e) {
            return otherwise;
        }
    }

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static String hex(String algorithm, byte[] data) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
                out.append(String.format("%02x", b & 0xff));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendBytes(HttpExchange exchange, int status, String contentType, byte[] body, boolean gzipped) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (gzipped) {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        System.err.println("stub-server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status
                + " (" + body.length + " bytes)");
    }

    /** A paragraph or chapter heading of a book: its place in the book's text. */
    static final class Block {
        final int start;
        final int end;
        final boolean heading;

        Block(int start, int end, boolean heading) {
            this.start = start;
            this.end = end;
            this.heading = heading;
        }

        String text(Book book) {
            return book.text.substring(start, end);
        }
    }

    /** A book's text (of its sample when asked), its blocks and its row of books.tsv. */
    static final class Book {
        String asin;
        boolean sample;
        String delivery = "open";
        String version = "1";
        String title;
        String authors;
        String language;
        String guid;
        String text;
        final List<Block> blocks = new ArrayList<>();

        static Book load(File dataDir, String asin, boolean sample) throws IOException {
            File file = new File(new File(new File(dataDir, "books"), "content"), asin + ".txt");
            if (!asin.matches("[A-Z0-9]+") || !file.isFile()) {
                return null;
            }
            Book book = new Book();
            book.asin = asin;
            book.sample = sample;
            for (String line : Files.readAllLines(new File(new File(dataDir, "books"), "books.tsv").toPath(), StandardCharsets.UTF_8)) {
                String[] row = line.split("\t");
                if (row[0].equals(asin) && row.length >= 5) {
                    book.title = row[2];
                    book.authors = String.join(", ", row[3].split(";"));
                    book.language = row[4];
                }
            }
            if (book.title == null) {
                return null;
            }
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            int at = 0;
            for (; at < lines.size() && !lines.get(at).isEmpty(); at++) {
                String[] header = lines.get(at).split(":\\s*", 2);
                if (header[0].equals("delivery")) {
                    book.delivery = header[1].trim();
                } else if (header[0].equals("version")) {
                    book.version = header[1].trim();
                }
            }
            // Paragraphs are separated by blank lines; "## " starts a chapter heading. A sample
            // ends before the second chapter.
            StringBuilder text = new StringBuilder();
            StringBuilder paragraph = new StringBuilder();
            int chapters = 0;
            for (; at <= lines.size(); at++) {
                String line = at < lines.size() ? lines.get(at).trim() : "";
                if (line.startsWith("## ") || line.isEmpty()) {
                    if (paragraph.length() > 0) {
                        book.add(text, paragraph.toString(), false);
                        paragraph.setLength(0);
                    }
                    if (line.startsWith("## ")) {
                        if (++chapters == 2 && sample) {
                            break;
                        }
                        book.add(text, line.substring(3).trim(), true);
                    }
                } else {
                    paragraph.append(paragraph.length() > 0 ? " " : "").append(line);
                }
            }
            book.text = text.toString();
            book.guid = hex("MD5", (asin + "\n" + String.join("\n", lines)).getBytes(StandardCharsets.UTF_8));
            return book;
        }

        private void add(StringBuilder text, String block, boolean heading) {
            if (text.length() > 0) {
                text.append('\n');
            }
            blocks.add(new Block(text.length(), text.length() + block.length(), heading));
            text.append(block);
        }

        /** Position ranges (inclusive) of whole blocks of at least FRAGMENT_CHARS characters. */
        List<int[]> fragments() {
            List<int[]> fragments = new ArrayList<>();
            int start = 0;
            for (Block block : blocks) {
                if (block.end - start >= FRAGMENT_CHARS || block == blocks.get(blocks.size() - 1)) {
                    fragments.add(new int[]{start, Math.min(text.length() - 1, block.end)});
                    start = block.end + 1;
                }
            }
            return fragments;
        }
    }

    /**
 * A page: its number (from 1), offset range and lines (start, end inclusive, heading flag). A
 * position, as served, is the character offset plus 1.
 */
    static final class Page {
        int number;
        int positionStart;
        int positionEnd;
        final List<int[]> lines = new ArrayList<>();
    }

    /**
     * Lays text out for one set of render settings: page size in pixels, dpi, font size and margins
     * in points (dpi/72 pixels), line height as a multiple of the font size; a character takes 0.55
     * of the font size.
     */
    static final class Layout {
        int charsPerLine;
        int linesPerPage;

        static Layout of(Map<String, String> query) {
            float scale = floatParam(query, "dpi", 160) / 72f;
            float font = floatParam(query, "fontSize", 8.1f) * scale;
            float line = font * floatParam(query, "lineHeight", 1.44f);
            float width = floatParam(query, "pageWidth", 320)
                    - (floatParam(query, "marginLeft", 7.2f) + floatParam(query, "marginRight", 7.2f)) * scale;
            float height = floatParam(query, "pageHeight", 470)
                    - (floatParam(query, "marginTop", 10.8f) + floatParam(query, "marginBottom", 10.8f)) * scale;
            Layout layout = new Layout();
            layout.charsPerLine = Math.max(8, (int) (width / (font * 0.55f)));
            layout.linesPerPage = Math.max(3, (int) (height / line));
            return layout;
        }

        /** Whole words to lines, each block on a new line and each heading on a new page. */
        List<Page> paginate(Book book) {
            List<Page> pages = new ArrayList<>();
            Page page = null;
            for (Block block : book.blocks) {
                if (page == null || (block.heading && !page.lines.isEmpty())) {
                    page = newPage(pages);
                }
                int lineStart = -1;
                int lineEnd = -1;
                int at = block.start;
                while (at < block.end) {
                    int wordEnd = book.text.indexOf(' ', at);
                    if (wordEnd < 0 || wordEnd > block.end) {
                        wordEnd = block.end;
                    }
                    if (lineStart >= 0 && wordEnd - lineStart > charsPerLine) {
                        page = addLine(pages, page, lineStart, lineEnd, block.heading);
                        lineStart = -1;
                    }
                    if (lineStart < 0) {
                        lineStart = at;
                    }
                    lineEnd = wordEnd - 1;
                    at = wordEnd + 1;
                }
                if (lineStart >= 0) {
                    page = addLine(pages, page, lineStart, lineEnd, block.heading);
                }
            }
            return pages;
        }

        private Page addLine(List<Page> pages, Page page, int start, int end, boolean heading) {
            if (page.lines.size() >= linesPerPage) {
                page = newPage(pages);
            }
            if (page.lines.isEmpty()) {
                page.positionStart = start;
            }
            page.positionEnd = end;
            page.lines.add(new int[]{start, end, heading ? 1 : 0});
            return page;
        }

        private static Page newPage(List<Page> pages) {
            Page page = new Page();
            page.number = pages.size() + 1;
            pages.add(page);
            return page;
        }
    }
}
