package unnamed;

/**
 * Destination handed to the reading-stream encoder along with its listener. Finished messages are
 * returned by the encoder and published through the {@link ByteStreamListener}, so the sink holds
 * no state of its own.
 */
public final class MessageSink {
}
