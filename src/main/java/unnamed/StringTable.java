package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Fixed strings get indices 0 to n-1. index holds them plus any strings added since reset, whose
 * bytes are written through out into buffer.
 */
public final class StringTable
{
    private final ByteArrayOutputStream buffer;

    private final String[] strings;

    public final DataOutput out;

    public final Map index;

    public StringTable(String[] strings)
    {
        buffer = new ByteArrayOutputStream(1024);
        out = new DataOutputStream(buffer);
        this.strings = ((strings == null) ? new String[0] : strings);
        // Capacity is sized at twice the fixed count.
        index = new HashMap(this.strings.length * 2);

        // Starts with only the fixed entries and an empty buffer.
        reset();
    }

    public final void reset()
    {
        buffer.reset();
        index.clear();

        // Add fixed string table entries to our local collection
        for (int i = 0; i < strings.length; ++i)
        {
            // Keep track of reverse mappings for the fixed entries
            index.put(strings[i], Integer.valueOf(i));
        }
    }

    /**
     * Flushes all strings since the last reset to the provided stream.
     *
     * @param output receives the number of added strings
     * @param stream receives the buffered string data
     * @throws IOException If an I/O error occurs
     */
    public final void flushTo(DataOutput output, OutputStream stream) throws IOException
    {
        // Counts only the strings added since reset; fixed entries are not written.
        VarIntCodec.writeVarInt(output, index.size() - strings.length);
        buffer.writeTo(stream);
    }

    public final int encodedSize()
    {
        return VarIntCodec.varIntSize(index.size() - strings.length) + buffer.size();
    }
}
