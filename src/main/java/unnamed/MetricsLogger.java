package unnamed;

import java.io.IOException;
import java.util.Map;

/**
 * Metrics logging interface.
 */
public interface MetricsLogger {

    /**
     * Logs a content consumption event
     * @param source the content source type
     * @param asin an Unique ID of content item
     * @param type type on consumption
     * @param startPosition start of the the event
     * @param endPosition end of the event
     * @param startTime start time of the event
     * @param endTime end time of the event
     */
    void logEvent(EventSource source, String asin, String type, int startPosition, int endPosition,
                  int startTime, long endTime) throws IOException, IllegalArgumentException;

    /**
     * Logs a content consumption event with metadata params
     * @param source the content source type
     * @param asin an Unique ID of content item
     * @param type type on consumption
     * @param startPosition start of the the event
     * @param endPosition end of the event
     * @param startTime start time of the event
     * @param endTime end time of the event
     * @param params optional kvp as strings
     */
    void logEventWithParams(EventSource source, String asin, String type, int startPosition, int endPosition,
                            int startTime, long endTime, final Map params) throws IOException, IllegalArgumentException;

    /**
     * Logs an arbitrary counter.
     *
     * @param metricName an identifier for the counter metric
     * @param count the counter values
     */
    void logCounter(String metricName, long count) throws IOException, IllegalArgumentException;

    /**
     * Logs spans with type and value
     */
    void logSpan(String asin, String type, int start, int end, long time)
            throws IOException, IllegalArgumentException;

    /**
     * Logs named value
     */
    void logNamedValue(String metricType, String metricValue, long time)
            throws IOException, IllegalArgumentException;


    /**
     * Logs a named value with metadata params
     */
    void logNamedValueWithParams(String metricType, String metricValue, long time,
                                 final Map params) throws IOException, IllegalArgumentException;

    /**
     * Logs a map
     */
    void logMappedValue(String metricValuesMapKey, Map map, long time)
            throws IOException, IllegalArgumentException;

    /**
     * Returns the current buffer as a byte array
     * @param maxSize The max number of bytes to fill, this is a target and not guaranteed as the max.
     * @return a byte array containing the encoded metrics data or null if none
     */
    byte[] getData(long maxSize) throws IOException, IllegalArgumentException;

    /**
     * Returns the current size of the logger
     * @return the current size of the logger in bytes
     */
    int size();

    /**
     * Log a duration metric tracking the time a task took in milliseconds
     *
     * @param methodName The name of the operation that this metric describes
     * @param timeToComplete The time it took to complete in milliseconds
     */
    void logDuration(final String methodName, final long timeToComplete) throws IOException,
            IllegalArgumentException;

    /**
     * Log a named duration metric tracking the time a task took in milliseconds
     *
     * @param methodName The name of the operation that this metric describes
     * @param name the name to give to the duration
     * @param timeToComplete The time it took to complete in milliseconds
     */
    void logNamedDuration(final String methodName, final String name, final long timeToComplete)
            throws IOException, IllegalArgumentException;

    /**
     * Writes all cached metrics.
     */
    void flush();
}
