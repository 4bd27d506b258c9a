package unnamed;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads lines of text from an input stream, buffering bytes to limit the number of calls to read
 */
final class LineReader {
    /**
     * Input is read in 512-byte chunks to cut down read calls.
     */
    private byte[] buffer = new byte[512];
    FileInputStream input;
    int length;
    int position;

    /**
     * Read a line of text, put it in "line", and return its length
     */
    public final int readLine(byte[] line) throws IOException {
        // input must be set before the first call. length and position start at 0, so the first
        // call fills the buffer.
        if (position >= length) {
            length = input.read(buffer);
            position = 0;
        }
        int newPosition;
        // Stops at a newline, at end of stream, or when line is full. A too-long line comes back
        // truncated, and the rest is left for the next call.
        for (newPosition = 0; length != -1 && newPosition < line.length && buffer[position] != '\n'; ++newPosition) {
            line[newPosition] = buffer[position];
            if (++position >= length) {
                length = input.read(buffer);
                position = 0;
            }
        }
        // Steps past the newline.
        ++position;
        // Returns -1 at end of stream, even if bytes were already copied into line.
        if (length == -1) {
            return -1;
        }
        return newPosition;
    }

    /**
     * Skip the next end-of-line
     */
    public final void skipLine() throws IOException {
        if (position >= length) {
            length = input.read(buffer);
            position = 0;
        }
        while (length != -1 && buffer[position] != '\n') {
            if (++position >= length) {
                length = input.read(buffer);
                position = 0;
            }
        }
        ++position;
    }
}
