package unnamed;

/**
 * A source of chunks of bytes to be written.
 */
public interface ChunkSource
{
    /**
     * Writes data from the source to the target.
     *
     * @param buffer Buffer, where the data to be written from source will be placed (if any).
     */
    void write(byte[] buffer);

    /**
     * @return The total number of bytes that will be transferred via this source, if it can be determined ahead of time.
     *         Otherwise null.
     */
    Integer getSize();
}
