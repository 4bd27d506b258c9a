package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Utility class for building the corpus for computing the message signature.
 *
 */
public class CorpusBuilder {
  private static final String tag = OdotLog.tagFor(CorpusBuilder.class);

  /**
   * Computes the CRC32 checksum over the UTF-8 header followed by the payload.
   *
   * @param encodedHeader the header that need to be checksummed.
   * @param payload the payload to appended of the encodedHeader.
   * @return the CRC32 value of header and payload.
   */
  public static long computeCrc(String encodedHeader, byte[] payload) {
    // The header bytes come first; swapping the order gives a different checksum.
    CRC32 computedChecksum = new CRC32();
    computedChecksum.update(encodedHeader.getBytes(StandardCharsets.UTF_8));
    computedChecksum.update(payload);
    return computedChecksum.getValue();
  }

  /**
   * Generate a random messageId as a UUID.
   *
   * @return a random UUID string to be used as the messageId.
   */
  public static String generateUuid() {
    UUID uuid = UUID.randomUUID();
    return uuid.toString();
  }

  /**
   * Build the corpus on which the message signature is generated, and returns it.
   *
   * @param messageId message id which uniquely identifies the message.
   * @param topic to which the message is being sent to.
   * @param payload sent in this message.
   * @param crc of the payload.
   * @param adpToken received after adp authentication.
   * @return the corpus containing the above parameters.
   * @throws IOException if any stream related error.
   */
  public static byte[] buildCorpus(String messageId, String topic, byte[] payload, long crc,
      String adpToken) throws IOException {

    ByteArrayOutputStream corpusStream = new ByteArrayOutputStream();

    try {
      // Fields are joined with no separators; the verifier must rebuild the same byte sequence.
      corpusStream.write(messageId.getBytes(StandardCharsets.UTF_8));
      corpusStream.write(topic.getBytes(StandardCharsets.UTF_8));
      corpusStream.write(payload);

      byte[] crcBytes = new byte[4];
      ByteBuffer byteBuffer = ByteBuffer.allocate(4);

      // Casting keeps the low 32 bits, which hold the whole CRC32 value; for example 0xCBF43926 is
      // written as bytes CB F4 39 26.
      byteBuffer.order(ByteOrder.BIG_ENDIAN).putInt((int) crc);

      ((Buffer) byteBuffer).rewind();
      byteBuffer.get(crcBytes);

      corpusStream.write(crcBytes);

      corpusStream.write(adpToken.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      OdotLog.error(tag, "Corpus generation failed!", e);
      throw e;
    }

    return corpusStream.toByteArray();
  }
}
