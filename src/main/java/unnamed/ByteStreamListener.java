package unnamed;

/**
 * Receives the encoded reading-stream messages and tells the encoder how many bytes may be
 * buffered before a message is published.
 */
public interface ByteStreamListener {
    /**
     * Returns the number of encoded bytes to buffer before publishing, or null for the default.
     */
    Integer getBufferThreshold();

    /**
     * Publishes one finished message.
     *
     * @param payload the encoded message
     */
    void publishPayload(byte[] payload);
}
