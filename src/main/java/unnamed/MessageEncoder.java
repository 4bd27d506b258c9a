/*
 * Contract for building reading-stream messages: callers record items, each stamped with a time,
 * then finish the message into bytes and reset before starting the next. Every record method may
 * throw IOException, and computeSize lets a caller see how large the pending message has grown
 * before finishing it.
 */
package unnamed;

import java.io.IOException;
import java.util.Map;

/**
 * Encodes reading-stream events into one message at a time. Events are recorded against a screen
 * (context); {@link #finishMessage(long)} serialises the message and {@link #reset()} starts the
 * next one.
 */
public interface MessageEncoder {
    void reset();

    void recordEvent(EventSource contentType, String id, String type, int value0, int value1,
            int value2, long timestamp) throws IOException;

    /**
     * The metadata Map is a raw type, so its key and value types are not checked at compile time.
     */
    void recordEventWithMetadata(EventSource contentType, String id, String type, int value0,
            int value1, int value2, long timestamp, Map metadata) throws IOException;

    void recordPoint(String context, long timestamp) throws IOException;

    void recordSpan(String context, String spanType, int start, int end, long timestamp)
            throws IOException;

    void recordPair(String context1, String context2, long timestamp) throws IOException;

    void recordRoot(String rootContext, long timestamp) throws IOException;

    void recordAction(String context, String action, long timestamp) throws IOException;

    void recordActionWithMetadata(String context, String action, long timestamp, Map metadata)
            throws IOException;

    /**
     * Takes the timestamp after the map, unlike the other record methods, which take it before.
     */
    void recordMetadata(String root, Map metadata, long timestamp) throws IOException;

    /**
     * Gives back the serialised message as a byte array; a new message needs reset first.
     */
    byte[] finishMessage(long timestamp) throws IOException;

    /**
     * Returns the current size of the message in bytes, before compression.
     */
    int computeSize();
}
