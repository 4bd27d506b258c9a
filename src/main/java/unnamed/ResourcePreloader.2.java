package unnamed;

/**
 * Holds the callback for a completed preload.
 */
public final class ResourcePreloader {
    public interface PreloadCallback {
        void onDone();
    }
}
