package unnamed;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Static collection of binary encoding helpers for data types which require variable width encoding.
 */
public final class VarIntCodec {

    /**
     * Returns the number of bytes required for the data
     * @param var varInt
     */
    public static int varIntSize(int var) {
        // A negative int is written as an unsigned 32-bit value, which always takes five 7-bit
        // groups.
        if (var < 0) {
            return 5;
        } else if (var < 128) {
            return 1;
        } else if (var < 16384) {
            return 2;
        } else if (var < 2097152) {
            return 3;
        } else {
            return var < 268435456 ? 4 : 5;
        }
    }

    /**
     * Encodes the var int to the stream.
     * @param out the stream to encode into
     * @param var	an integer variable to encode
     * @throws IOException If an I/O error occurs
     */
    public static void writeVarInt(DataOutput out, int var) throws IOException {
        // Writes the low 7 bits first and sets the top bit on every byte except the last. Example:
        // 300 is written as 0xAC then 0x02.
        while ((long)(var & -128) != 0L) {
            out.writeByte(var & 127 | 128);
            // The unsigned shift lets a negative value finish after five bytes instead of looping
            // forever.
            var >>>= 7;
        }

        out.writeByte(var & 127);
    }

    /**
     * Encodes the var long to the stream.
     * @param out the stream to encode into
     * @param var	a long variable to encode
     * @throws IOException If an I/O error occurs
     */
    public static void writeVarLong(DataOutput out, long var) throws IOException {
        while ((var & -128L) != 0L) {
            out.writeByte((int) var & 127 | 128);
            var >>>= 7;
        }

        out.writeByte((int) var & 127);
    }

    /**
     * @param out the stream to encode into
     * @param data	a string variable to encode
     * @throws IOException If an I/O error occurs
     */
    public static void writeString(DataOutput out, String data) throws IOException {
        // The length prefix counts UTF-8 bytes, not chars.
        byte[] bytes = data.getBytes("UTF-8");
        writeVarInt(out, bytes.length);
        out.write(bytes);
    }

    /**
     * @param out the stream to encode into
     * @param var	an int variable to encode
     * @throws IOException If an I/O error occurs
     */
    public static void writeZigZagInt(DataOutput out, int var) throws IOException {
        // ZigZag gives small codes to small values of either sign: 0→0, -1→1, 1→2, -2→3.
        writeVarInt(out, var << 1 ^ var >> 31);
    }

    /**
     * @param out the stream to encode into
     * @param var	a long variable to encode
     * @throws IOException If an I/O error occurs
     */
    public static void writeZigZagLong(DataOutput out, long var) throws IOException {
        writeVarLong(out, var << 1 ^ var >> 63);
    }
}
