/*
 * Holds only the callback interface that is notified when font preloading finishes.
 */
package unnamed;

public final class FontPreloader {
    public interface FontCallback {
        void onDone();
    }
}
