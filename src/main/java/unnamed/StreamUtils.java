/*
 * Every reader goes through copy, which moves bytes through one 8 KB buffer until the end of the
 * stream. readAll collects those bytes in memory and readString decodes them. The URL and
 * connection readers wrap readAll, opening the stream themselves and closing it quietly
 * afterwards.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers. None of them closes a stream it was given; the URL and connection readers
 * close the stream they open themselves.
 */
public final class StreamUtils {
    private static final int BUFFER_SIZE = 8192;

    private StreamUtils() {
    }

    /**
     * Closes the stream, ignoring null and any IOException.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // Any IOException from close is swallowed, so a failing close never replaces the
            // result or exception of the work before it.
            closeable.close();
        } catch (IOException ignore) {
        }
    }

    /**
     * Copies everything left in the input to the output and returns the number of bytes copied.
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        // A new buffer for every call, so calls on different threads share nothing.
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int count;
        // Runs until read returns -1, so empty input copies nothing and returns 0. The total is a
        // long, so inputs past 2 GB are still counted correctly.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            total += count;
        }
        return total;
    }

    /**
     * Reads the input to its end.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        // Empty input gives a zero-length array, never null.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    /**
     * Same as {@link #readAll(InputStream)}.
     */
    public static byte[] toByteArray(InputStream in) throws IOException {
        return readAll(in);
    }

    /**
     * Reads the body of the connection and closes its input stream.
     */
    public static byte[] readBytes(URLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        try {
            return readAll(in);
        } finally {
            // In a finally block, so the stream opened here is closed whether reading succeeds or
            // throws.
            closeQuietly(in);
        }
    }

    /**
     * Reads the input to its end as UTF-8 text.
     */
    public static String readString(InputStream in) throws IOException {
        return readString(in, StandardCharsets.UTF_8);
    }

    public static String readString(InputStream in, Charset charset) throws IOException {
        // Bytes that are not valid in the charset become replacement characters rather than
        // causing an exception.
        return new String(readAll(in), charset);
    }

    /**
     * Fetches the URL and returns its body as text.
     */
    public static String readAsString(URL url, Charset charset) throws IOException {
        // openStream connects and opens the body; this method closes it because this method opened
        // it.
        InputStream in = url.openStream();
        try {
            return readString(in, charset);
        } finally {
            closeQuietly(in);
        }
    }
}
