package unnamed;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered stream whose close never throws, so a failing close cannot hide the outcome of
 * the reads before it.
 */
public final class SafeInputStream extends BufferedInputStream {

    public SafeInputStream(InputStream in) {
        super(in);
    }

    @Override
    public void close() {
        try {
            super.close();
        } catch (IOException ignore) {
        }
    }
}
