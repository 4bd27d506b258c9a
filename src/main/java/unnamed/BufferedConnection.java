/*
 * Collects the request body in memory and, when the body stream is closed or the response starts,
 * passes the bytes to the callback and makes the connection it returns the new delegate. connect
 * does nothing, so no network work happens before that hand-off.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;

public final class BufferedConnection extends DelegatingHttpsConnection {
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream() {
        @Override
        public void close()
                throws IOException {
            BufferedConnection.this.sendBufferedBody();
            super.close();
        }
    };
    private boolean flushed = false;
    private final BodyConnectionFactory callback;

    public BufferedConnection(
            URLConnection msg, BodyConnectionFactory callback) {
        super(msg.getURL());
        setDelegate(msg);
        this.callback = callback;
    }

    /**
     * The flushed flag makes the hand-off happen at most once, whether close or onResponseStart
     * reaches it first.
     */
    private void sendBufferedBody() {
        if (flushed) {
            return;
        }
        flushed = true;
        byte[] body = buffer.toByteArray();
        setDelegate(callback.open(body));
    }

    @Override
    public void connect()
            throws IOException {
        // do nothing
    }

    @Override
    public OutputStream getOutputStream()
            throws IOException {
        return buffer;
    }

    @Override
    protected void onResponseStart() {
        super.onResponseStart();
        this.sendBufferedBody();
    }

}
