package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Holds the bytes of the chunk an {@link Uploader} is sending.
 */
final class ChunkBuffer extends ByteArrayOutputStream {
}
