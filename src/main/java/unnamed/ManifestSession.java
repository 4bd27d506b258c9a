/*
 * Holds the state of one manifest operation: request filter, loaded content, item list and layout
 * settings. It also carries a stop flag whose setter and getter are synchronized, so another
 * thread can stop the session.
 */
package unnamed;

import java.util.List;

/**
 * A session when dealing with manifests.
 */
public final class ManifestSession {
    BookContent response;
    DownloadRequest2 filter;
    List<ManifestItem> items;
    LayoutParams settings;

    private boolean stopped;

    public ManifestSession(final DownloadRequest2 request) {
        filter = request;
        stopped = false;
    }

    public final synchronized void stop() {
        stopped = true;
    }

    public final synchronized boolean isStopped() {
        return stopped;
    }
}
