/*
 * Only close differs from XZInputStream. The constructor already reads the stream header, so input
 * that is not xz fails there with IOException.
 */
package unnamed;

import org.tukaani.xz.XZInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads xz-compressed data (a .xz file or a .tar.xz archive) as its uncompressed bytes. Its close
 * never throws, so a failing close cannot hide the outcome of the reads before it.
 */
public final class SafeInputStream extends XZInputStream {

    public SafeInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    public void close() {
        try {
            // Any IOException from closing is dropped, so close can be called in a finally block
            // without its own try.
            super.close();
        } catch (IOException ignore) {
        }
    }
}
