/*
 * Compresses the request body with gzip on top of the delegate's output stream and sets the
 * Content-Encoding header when connecting. Compression is finished once, either when the gzip
 * stream is closed or when the response starts. If finishing fails, the delegate is replaced with
 * a failed connection built from the error.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPOutputStream;

public final class GzipConnection extends DelegatingHttpsConnection {
    private boolean finished = false;
    private final Uploader upload;
    private GZIPOutputStream gzipStream;

    public GzipConnection(URL url, final Uploader upload) {
        super(url);
        this.upload = upload;
    }

    /**
     * The finished flag makes this idempotent, so a close followed by onResponseStart writes the
     * gzip trailer only once. getOutputStream is called first so that gzipStream exists even if
     * the caller never wrote a body.
     */
    final void finishCompression() {
        if (finished) {
            return;
        }
        finished = true;
        try {
            getOutputStream();
            this.gzipStream.finish();
        } catch (IOException e) {
            URLConnection decorator = FailedConnection.fromFailure(delegate, e, upload);
            setDelegate(decorator);
        }
    }

    @Override
    protected void onConnect() {
        setRequestProperty("Content-Encoding", "gzip");
        super.onConnect();
    }

    @Override
    public void disconnect() {
        super.disconnect();
        StreamUtils.closeQuietly(gzipStream);
    }

    @Override
    public OutputStream getOutputStream()
            throws IOException {
        OutputStream out = null;
        try {
            out = super.getOutputStream();
            if (gzipStream == null) {
                gzipStream = new GZIPOutputStream(out) {
                    @Override
                    public void close()
                            throws IOException {
                        finishCompression();
                        super.close();
                    }
                };
            }
            // The raw stream is closed only if the gzip stream could not be created
            out = null;
            return gzipStream;
        } finally {
            StreamUtils.closeQuietly(out);
        }
    }

    @Override
    protected void onResponseStart() {
        finishCompression();
        super.onResponseStart();
    }

}
