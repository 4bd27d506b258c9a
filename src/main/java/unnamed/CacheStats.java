/*
 * Six plain int counters, all starting at zero; no methods.
 */
package unnamed;

public final class CacheStats {
    int hitCount = 0;
    int missCount = 0;
    int loadSuccessCount = 0;
    int loadExceptionCount = 0;
    int requestCount;
    int evictionCount;
}
