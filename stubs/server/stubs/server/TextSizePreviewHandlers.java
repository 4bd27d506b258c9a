/*
 * Stand-in for the text size preview service: lays out a preview book's text (data/textsize/
 * <book>.txt) in each of the app's text sizes (data/textsize/sizes.tsv) for the page size and dpi
 * asked and answers a .tar.xz of the pieces, one per size, as the text size screen and the
 * renderer page read them.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class TextSizePreviewHandlers {
    private final File folder;

    TextSizePreviewHandlers(File dataDir) {
        this.folder = new File(dataDir, "textsize");
    }

    /** GET /kindlelite/textSizePreview?book&pageWidth&pageHeight&dpi: the book's pieces, .tar.xz. */
    void preview(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.query(exchange);
        String book = query.getOrDefault("book", "");
        File text = new File(folder, book + ".txt");
        if (!book.matches("[a-z]{2}_(welcome|inbook)") || !text.isFile()) {
            StubServer.send(exchange, 404, "text/plain", "No preview book " + book);
            return;
        }
        int width;
        int height;
        int dpi;
        try {
            width = Integer.parseInt(query.get("pageWidth"));
            height = Integer.parseInt(query.get("pageHeight"));
            dpi = Integer.parseInt(query.get("dpi"));
        } catch (NumberFormatException e) {
            StubServer.send(exchange, 400, "text/plain", "pageWidth, pageHeight and dpi are numbers");
            return;
        }
        String content = new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8).trim();
        float scale = Math.max(dpi, 1) / 160f;

        // One piece per text size, in the order of sizes.tsv: the text laid out in that size, its
        // positions after those of the pieces before it (the app opens the piece of its size).
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new XZOutputStream(archive, new LZMA2Options()))) {
            int firstPage = 1;
            int offset = 1;
            for (String row : Files.readAllLines(new File(folder, "sizes.tsv").toPath(), StandardCharsets.UTF_8)) {
                if (row.startsWith("#") || row.isBlank()) {
                    continue;
                }
                String[] size = row.split("\t");
                float font = Float.parseFloat(size[0]);
                float line = font + Float.parseFloat(size[1]);
                // A character is 0.55 of the font size wide, as the book pieces are laid out.
                int perLine = Math.max(1, (int) ((width / scale - Float.parseFloat(size[2]) - Float.parseFloat(size[3])) / (0.55f * font)));
                int lines = Math.max(1, (int) ((height / scale - Float.parseFloat(size[4]) - Float.parseFloat(size[5])) / line));
                List<int[]> pages = pages(content, perLine, lines);
                JsonArray list = new JsonArray();
                for (int page = 0; page < pages.size(); page++) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("page", firstPage + page);
                    entry.addProperty("positionStart", offset + pages.get(page)[0]);
                    entry.addProperty("positionEnd", offset + pages.get(page)[1] - 1);
                    JsonArray pageLines = new JsonArray();
                    JsonObject textLine = new JsonObject();
                    textLine.addProperty("positionStart", offset + pages.get(page)[0]);
                    textLine.addProperty("positionEnd", offset + pages.get(page)[1] - 1);
                    textLine.addProperty("text", content.substring(pages.get(page)[0], pages.get(page)[1]).trim());
                    pageLines.add(textLine);
                    entry.add("lines", pageLines);
                    list.add(entry);
                }
                int lastPage = firstPage + pages.size() - 1;
                JsonObject piece = new JsonObject();
                piece.addProperty("pageStart", firstPage);
                piece.addProperty("pageEnd", lastPage);
                piece.addProperty("positionStart", offset);
                piece.addProperty("positionEnd", offset + content.length() - 1);
                piece.add("pages", list);
                byte[] bytes = piece.toString().getBytes(StandardCharsets.UTF_8);
                String name = String.format("%s_%d_%d_%d_%d.json", book, offset, offset + content.length() - 1, firstPage, lastPage);
                TarArchiveEntry entry = new TarArchiveEntry(name);
                entry.setSize(bytes.length);
                tar.putArchiveEntry(entry);
                tar.write(bytes);
                tar.closeArchiveEntry();
                firstPage = lastPage + 1;
                offset += content.length();
            }
        }
        byte[] bytes = archive.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "application/x-xz");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.err.println("stub-server: GET " + exchange.getRequestURI() + " -> 200");
    }

    /** The start and end of each page: whole words, at most perLine characters a line. */
    private static List<int[]> pages(String text, int perLine, int lines) {
        List<int[]> pages = new ArrayList<>();
        int start = 0;
        int at = 0;
        int line = 0;
        int column = 0;
        while (at < text.length()) {
            int end = text.indexOf(' ', at);
            end = end < 0 ? text.length() : end + 1;
            int word = end - at;
            if (column > 0 && column + word > perLine) {
                line++;
                column = 0;
                if (line == lines) {
                    pages.add(new int[] {start, at});
                    start = at;
                    line = 0;
                }
            }
            column += word;
            at = end;
        }
        pages.add(new int[] {start, text.length()});
        return pages;
    }
}
