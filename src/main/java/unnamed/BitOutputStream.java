package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Helper class for encoding bits into an in memory byte array.
 */
public final class BitOutputStream {

    public final ByteArrayOutputStream buffer;
    public int bitCount;
    public int currentByte;

    public BitOutputStream() {
        this.buffer = new ByteArrayOutputStream(2000);
    }
    /**
     * Advances to the next bit and flushes the current byte if it is full
     */
    private void flushByteIfFull() {
        bitCount++;

        if (bitCount == 8) {
            buffer.write(currentByte);
            currentByte = 0;
            bitCount = 0;
        }
    }

    /**
     * Returns the size of the bit encoded metrics
     * @return the current size of the bit encoded buffer
     */
    public final int sizeInBytes() {
        // A partly filled byte is counted as a whole byte even though it is not in buffer yet.
        return buffer.size() + (bitCount > 0 ? 1 : 0);
    }

    /**
     * Writes the given number of zero bits followed by a single set bit
     * @param bitsPerValue number of zero bits to skip before the set bit
     */
    public final void writeBits(int bitsPerValue) {
        // 8 - bitCount is the leftover bits in the byte
        int bitsLeft = 8 - bitCount;
        // If the zero run reaches the end of the current byte, that byte is written and the
        // remaining zeros carry over. Example: bitCount 5, bitsPerValue 6: three zeros finish the
        // byte, and the set bit lands at position 3 of the next byte.
        if (bitsLeft <= bitsPerValue) {
            bitsPerValue -= bitsLeft;
            buffer.write(currentByte);
            currentByte = 0;
            bitCount = 0;
        }

        while (bitsPerValue >= 8) {
            buffer.write(0);
            bitsPerValue -= 8;
        }

        if (bitsPerValue > 0) {
            bitCount += bitsPerValue;
        }

        // Bits fill each byte from the least significant end.
        currentByte = currentByte | 1 << bitCount;
        flushByteIfFull();
    }

    /**
     * Writes a single bit into the buffer
     */
    public final void writeBit(boolean isHit) {
        if (isHit)
            currentByte = currentByte | 1 << bitCount;

        flushByteIfFull();
    }
}
