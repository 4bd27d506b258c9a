/*
 * Lifecycle contract for a metrics publisher: start, stop and release.
 */
package unnamed;

public interface MetricsPublisher {
    void release();

    void start();

    void stop();
}
