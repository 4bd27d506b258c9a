/*
 * Groups a request's target, counter sink, progress record and attempt count; a new uploader
 * starts in the SettingUp state with one attempt counted.
 */
package unnamed;

public class Uploader {
    static final String LOG_TAG = OdotLog.tagFor(Uploader.class);
    RequestTarget target;
    CounterSink transport;
    Progress progress;
    int attempts;
    private ChunkBuffer chunkBuffer;

    public Uploader(RequestTarget target) {
        this.target = target;
        transport = new IncrementCounterLogger();
        progress = new Progress();
        attempts = 1;
        chunkBuffer = new ChunkBuffer();
    }

    /**
     * Mutable progress record; only Uploader can create one because the constructor is private.
     */
    static final class Progress {
        public State state = State.SettingUp;
        public long bytes;
        /**
         * When the request was first sent (System.nanoTime), 0 before that.
         */
        public long startNanos;

        private Progress() {
        }
    }

    enum State {
        SettingUp,
        Handshaking,
        Uploading,
        WaitingForResponse,
        Downloading,
        DownloadComplete,
        Complete
    }

}
