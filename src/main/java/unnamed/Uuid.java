/*
 * Builds random identifiers from 16 bytes of SecureRandom output. It forces the version-4 and
 * variant bits, then packs bytes 0–7 and 8–15 big-endian into two longs. Equality and hashing
 * depend only on those two longs.
 */
package unnamed;

import java.security.SecureRandom;

/**
 * Random (version 4) UUID implementation.
 */
public final class Uuid {
    static SecureRandom RANDOM = new SecureRandom();

    public final long mostSignificantBits;
    public final long leastSignificantBits;

    private Uuid(long mostSignificantBits, long leastSignificantBits) {
        this.mostSignificantBits = mostSignificantBits;
        this.leastSignificantBits = leastSignificantBits;
    }

    /**
     * Generates a random version 4 UUID.
     */
    public static Uuid randomUuid() {
        byte[] data = new byte[16];
        RANDOM.nextBytes(data);

        // Fix up the bits to denote that this is a version 4 UUID.
        data[6] &= 0x0f;
        data[6] |= 0x40;
        // These two steps set the top two bits of byte 8 to binary 10, the standard variant
        // marker.
        data[8] &= 0x3f;
        data[8] |= 0x80;

        long msb = 0;

        for (int i = 0; i < 8; i++) {
            // The & 0xff stops sign extension; without it, a byte of -1 would OR all ones into
            // msb.
            msb = (msb << 8) | (data[i] & 0xff);
        }

        long lsb = 0;

        for (int i = 8; i < 16; i++) {
            lsb = (lsb << 8) | (data[i] & 0xff);
        }

        return new Uuid(msb, lsb);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Comparing classes rather than using instanceof makes equality require the exact same
        // type on both sides.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }

        Uuid other = (Uuid) obj;
        return mostSignificantBits == other.mostSignificantBits && leastSignificantBits == other.leastSignificantBits;
    }

    @Override
    public final int hashCode() {
        int hash = 7;
        // Each 64-bit half is folded to 32 bits by XORing its high and low words before being
        // mixed in.
        hash = 31 * hash + (int) (mostSignificantBits ^ (mostSignificantBits >>> 32));
        hash = 31 * hash + (int) (leastSignificantBits ^ (leastSignificantBits >>> 32));
        return hash;
    }
}
