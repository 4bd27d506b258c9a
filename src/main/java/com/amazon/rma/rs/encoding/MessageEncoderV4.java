/*
 * Encodes telemetry events into one compact binary message that is assembled from several streams.
 * Each record call writes its event code, a timestamp-changed flag and a metadata flag into the
 * bit stream. Numbers and string indexes go into the payload buffer, and each new string's text
 * goes into the StringTable for its kind, so a repeated string costs only its index. finishMessage
 * first tries the native publisher, then builds a varint 3 followed by a gzip stream holding the
 * header, every table, the event count, the bit stream and the payload. reset starts the next
 * message by bumping the sequence, clearing all tables and buffers and the timestamp and position
 * deltas, and choosing a new session. Every public method is synchronized, because all of this
 * state is shared between calls.
 */
package com.amazon.rma.rs.encoding;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import unnamed.BitOutputStream;
import unnamed.ByteStreamListener;
import unnamed.EncoderSettings;
import unnamed.EventSource;
import unnamed.MessageEncoder;
import unnamed.MessageSink;
import unnamed.StringTable;
import unnamed.VarIntCodec;

public class MessageEncoderV4 implements MessageEncoder {
    /**
     * Static, so every construction overwrites the value seen by all instances.
     */
    private static ByteStreamListener config;
    /**
     * Set only after the native library loads; it gates the native publish in finishMessage.
     */
    private static boolean nativeLoaded;
    /**
     * Random per message; it forms the first 16 bytes of the compressed header.
     */
    private UUID session;
    /**
     * Counts calls to reset and is written into the header as a varlong.
     */
    private long sequence;
    private final MessageSink sink;
    /**
     * A value of -1 means no timestamp has been written in this message yet, so the next event
     * writes an absolute value rather than a delta.
     */
    private long lastSecond = -1;
    /**
     * A value of -1 means no span position has been written yet, so the next position is written
     * absolutely.
     */
    private int lastPosition = -1;
    /**
     * Reused for each built message and cleared at the start of buildPayload.
     */
    private final ByteArrayOutputStream eventBuffer;
    private final StringTable contextTable;
    private final StringTable pointTypeTable;
    private final StringTable spanTypeTable;
    private final StringTable actionIdTable;
    private final StringTable auxContentTypeTable;
    private final StringTable settingIdTable;
    private final StringTable settingValueTable;
    private final StringTable metadataKeyTable;
    private final StringTable metadataValueTable;
    /**
     * Starts empty and receives the id and type strings of generic events.
     */
    private final StringTable stringTable;

    /**
     * Holds event codes, flags, metadata type tags and boolean metadata values, kept apart from
     * the byte-aligned payload.
     */
    private final BitOutputStream bitWriter;
    private final ByteArrayOutputStream payloadBuffer;
    private final DataOutput payloadOutput;
    private int eventCount;
    private final int sourceId;

    public MessageEncoderV4(ByteStreamListener telemetryConfig, MessageSink messageSink, EncoderSettings settings) {
        stringTable = new StringTable(new String[0]);
        eventBuffer = new ByteArrayOutputStream(6000);
        payloadBuffer = new ByteArrayOutputStream(6000);
        payloadOutput = new DataOutputStream(payloadBuffer);
        bitWriter = new BitOutputStream();
        session = UUID.randomUUID();
        config = telemetryConfig;
        sink = messageSink;
        sourceId = settings.sourceId;
        contextTable = new StringTable((String[]) settings.tables.get("context"));
        pointTypeTable = new StringTable((String[]) settings.tables.get("pointType"));
        spanTypeTable = new StringTable((String[]) settings.tables.get("spanType"));
        actionIdTable = new StringTable((String[]) settings.tables.get("actionID"));
        auxContentTypeTable = new StringTable((String[]) settings.tables.get("auxContentType"));
        settingIdTable = new StringTable((String[]) settings.tables.get("settingID"));
        settingValueTable = new StringTable((String[]) settings.tables.get("settingValue"));
        metadataKeyTable = new StringTable((String[]) settings.tables.get("metadataKey"));
        metadataValueTable = new StringTable((String[]) settings.tables.get("metadataValue"));

        // If the library or a native method cannot be linked, the error is swallowed and the
        // encoder still works without native publishing.
        try {
            System.loadLibrary("RSAnalyticsClient");
            nativeLoaded = true;
            // 4096 is used unless the config supplies a buffer threshold.
            int ringBufferSize = 4096;
            if (config != null && config.getBufferThreshold() != null) {
                ringBufferSize = config.getBufferThreshold();
            }

            initNativePublisher(ringBufferSize);

        } catch (UnsatisfiedLinkError e) {
        }

    }

    /**
     * The bit-stream order for every event is: code, then timestamp flag, then metadata flag, with
     * varints appended to the payload in the same order.
     */
    private void writeEvent(int code, long timestamp, Map metadata) throws IOException {
        eventCount++;

        bitWriter.writeBits(code);

        // timestamps are written in units of 100, as a delta to the previous one
        long seconds = timestamp / 100;
        // For example, timestamps 12345 and 12399 both give 123, so the second writes only a false
        // bit; 12400 gives 124 and writes the delta 1. The first event of a message writes 123 in
        // full.
        if (lastSecond == -1 || lastSecond != seconds) {
            bitWriter.writeBit(true);
            if (lastSecond == -1) {
                VarIntCodec.writeVarLong(payloadOutput, seconds);
            } else {
                VarIntCodec.writeVarLong(payloadOutput, seconds - lastSecond);
            }
            lastSecond = seconds;
        } else {
            bitWriter.writeBit(false);
        }

        // Keys are sorted after toString, so equal maps always encode the same way. Each value
        // carries a type tag: 0 String, 1 Boolean, 2 Integer, 3 Long. A Boolean's value goes into
        // the bit stream, while the other types go into the payload.
        if (metadata != null && metadata.size() != 0) {
            bitWriter.writeBit(true);
            VarIntCodec.writeVarInt(payloadOutput, metadata.size());
            List<String> sortedKeys = new ArrayList<String>(metadata.size());
            for (Object key : metadata.keySet()) {
                sortedKeys.add(key.toString());
            }

            Collections.sort(sortedKeys);
            for (String key : sortedKeys) {
                writeIndexedString(metadataKeyTable, key);
                final Object value = metadata.get(key);
                // Every caller that passes metadata runs validateArguments first, so one of these
                // four branches always matches.
                if (value instanceof Integer) {
                    bitWriter.writeBits(2);
                    VarIntCodec.writeZigZagInt(payloadOutput, (Integer) value);
                } else if (value instanceof Long) {
                    bitWriter.writeBits(3);
                    VarIntCodec.writeZigZagLong(payloadOutput, (Long) value);
                } else if (value instanceof Boolean) {
                    bitWriter.writeBits(1);
                    bitWriter.writeBit(((Boolean) value).booleanValue());
                } else if (value instanceof String) {
                    bitWriter.writeBits(0);
                    writeIndexedString(metadataValueTable, (String) value);
                }
            }
        } else {
            bitWriter.writeBit(false);
        }

    }

    /**
     * After the first position in a message, each position is a delta from the previous one. An
     * absolute call writes it as an unsigned varint; otherwise it is zigzag-encoded so negative
     * deltas stay short. For example, with lastPosition 50, the span [40, 45] writes -10 zigzagged
     * and then 5 unsigned, and lastPosition becomes 45.
     */
    private void writePosition(int position, boolean absolute) throws IOException {
        if (lastPosition == -1) {
            VarIntCodec.writeVarInt(payloadOutput, position);
        } else {
            final int delta = position - lastPosition;
            if (absolute) {
                VarIntCodec.writeVarInt(payloadOutput, delta);
            } else {
                VarIntCodec.writeZigZagInt(payloadOutput, delta);
            }
        }
        lastPosition = position;
    }

    /**
     * Null or empty metadata passes; any value other than Integer, Long, Boolean or String is
     * rejected before anything is written, so a rejected call leaves the message unchanged.
     */
    private static void validateArguments(long timestamp, Map metadata) {

        if (timestamp < 0) {
            throw new IllegalArgumentException(new StringBuffer("Timestamps cannot be negative: ").append(timestamp).toString());
        }

        if (metadata != null && metadata.size() > 0) {
            for (Object value : metadata.values()) {
                if (!(value instanceof Integer || value instanceof Long || value instanceof Boolean || value instanceof String)) {
                    throw new IllegalArgumentException(new StringBuffer("Unsupported type for metadata value: ").append(
                                value.getClass().getName()).append(".  Only Integer, Long, Boolean, and String are supported.").toString());
                }
            }
        }

    }

    /**
     * Null becomes the empty string. A string's index is the table size when it is first seen, so
     * a, b, a encodes as 0, 1, 0, with the text of a and b written to the table only once.
     */
    private void writeIndexedString(StringTable table, String str) throws IOException {
        if (str == null) {
            str = "";
        }

        Integer index = (Integer) table.index.get(str);
        if (index == null) {
            index = new Integer(table.index.size());
            table.index.put(str, index);
            VarIntCodec.writeString(table.out, str);
        }

        VarIntCodec.writeVarInt(payloadOutput, index.intValue());
    }

    private static void requireContext(String context) {

        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

    }

    /**
     * Code 3. The start and end checks make end minus start non-negative, which allows the end to
     * use an unsigned delta; [5, 3] is rejected.
     */
    private synchronized void writeSpanEvent(String context, String spanType, int start, int end, long timestamp) throws IOException {
        validateArguments(timestamp, null);
        requireContext(context);

        if (spanType == null) {
            throw new IllegalArgumentException("Span type cannot be null");
        }

        if (start < 0 || end < start) {
            throw new IllegalArgumentException(new StringBuffer("Invalid position range [").append(start).append(", ").append(end).append("]").toString());
        }

        writeEvent(3, timestamp, null);
        writeIndexedString(contextTable, context);
        writeIndexedString(spanTypeTable, spanType);
        writePosition(start, false);
        writePosition(end, true);
    }

    /**
     * The field order here is the wire format and must match the reader and computeSize.
     */
    private synchronized byte[] buildPayload(long timestamp) throws IOException {
        if (timestamp < 0) {
            throw new IllegalArgumentException(new StringBuffer("Timestamps cannot be negative: ").append(timestamp).toString());
        }

        // Only the leading varint 3 is written uncompressed; everything after it goes through
        // gzip.
        eventBuffer.reset();
        VarIntCodec.writeVarInt(new DataOutputStream(eventBuffer), 3);
        GZIPOutputStream gzipOut = new GZIPOutputStream(eventBuffer, 5000);
        DataOutput out = new DataOutputStream(gzipOut);
        // The UUID is written as two longs, giving the 16 bytes that computeSize counts.
        out.writeLong(session.getMostSignificantBits());
        out.writeLong(session.getLeastSignificantBits());
        VarIntCodec.writeVarLong(out, sequence);
        out.writeLong(timestamp);
        VarIntCodec.writeVarInt(out, sourceId);
        contextTable.flushTo(out, gzipOut);
        pointTypeTable.flushTo(out, gzipOut);
        spanTypeTable.flushTo(out, gzipOut);
        actionIdTable.flushTo(out, gzipOut);
        auxContentTypeTable.flushTo(out, gzipOut);
        settingIdTable.flushTo(out, gzipOut);
        settingValueTable.flushTo(out, gzipOut);
        metadataKeyTable.flushTo(out, gzipOut);
        metadataValueTable.flushTo(out, gzipOut);
        stringTable.flushTo(out, gzipOut);
        VarIntCodec.writeVarInt(out, eventCount);
        VarIntCodec.writeVarInt(out, bitWriter.sizeInBytes());
        bitWriter.buffer.writeTo(gzipOut);
        // write the partially filled byte, if any
        if (bitWriter.bitCount > 0) {
            gzipOut.write(bitWriter.currentByte);
        }
        payloadBuffer.writeTo(gzipOut);
        // Closing writes the gzip trailer into eventBuffer, which must happen before the bytes are
        // copied out.
        gzipOut.close();
        return eventBuffer.toByteArray();
    }

    /**
     * Code 2, followed by the context index.
     */
    private synchronized void writePointEvent(String context, long timestamp)
    throws IOException {
        validateArguments(timestamp, null);
        requireContext(context);
        writeEvent(2, timestamp, null);
        writeIndexedString(contextTable, context);
    }

    /**
     * Code 4, followed by two indexes into the shared context table.
     */
    private synchronized void writePairEvent(String context1, String context2, long timestamp) throws IOException {
        validateArguments(timestamp, null);
        requireContext(context1);
        requireContext(context2);
        writeEvent(4, timestamp, null);
        writeIndexedString(contextTable, context1);
        writeIndexedString(contextTable, context2);
    }

    /**
     * Code 0, followed by the root context's index.
     */
    private synchronized void writeRootEvent(String rootContext, long timestamp) throws IOException {
        validateArguments(timestamp, null);
        requireContext(rootContext);
        writeEvent(0, timestamp, null);
        writeIndexedString(contextTable, rootContext);
    }

    /**
     * Clears every piece of per-message state; the bit writer's partial byte and count are zeroed
     * directly so no stray bits carry into the next message.
     */
    @Override
    public final synchronized void reset() {
        sequence++;
        contextTable.reset();
        pointTypeTable.reset();
        spanTypeTable.reset();
        actionIdTable.reset();
        auxContentTypeTable.reset();
        settingIdTable.reset();
        settingValueTable.reset();
        metadataKeyTable.reset();
        metadataValueTable.reset();
        stringTable.reset();
        payloadBuffer.reset();
        bitWriter.buffer.reset();
        bitWriter.currentByte = 0;
        bitWriter.bitCount = 0;
        lastSecond = -1L;
        lastPosition = -1;
        eventCount = 0;
        session = UUID.randomUUID();
    }

    @Override
    public final synchronized void recordEvent(EventSource contentType, String id, String type, int value0, int value1, int value2, long timestamp) throws IOException {
        recordEventWithMetadata(contentType, id, type, value0, value1, value2, timestamp, null);
    }

    @Override
    public final synchronized void recordEventWithMetadata(EventSource contentType, String id, String type, int value0, int value1, int value2, long timestamp, Map metadata) throws IOException {
        validateArguments(timestamp, metadata);

        if(contentType == null) {
            throw new IllegalArgumentException("Content type cannot be null");
        }

        writeEvent(12, timestamp, metadata);
        payloadOutput.writeByte(contentType.code);
        writeIndexedString(stringTable, id);
        writeIndexedString(stringTable, type);
        VarIntCodec.writeZigZagInt(payloadOutput, value0);
        VarIntCodec.writeZigZagInt(payloadOutput, value1);
        VarIntCodec.writeZigZagInt(payloadOutput, value2);
    }

    @Override
    public final synchronized void recordPoint(String context, long timestamp) throws IOException {
        writePointEvent(context, timestamp);
    }

    @Override
    public final synchronized void recordSpan(String spanName, String pointType, int index, int pos, long timestamp) throws IOException {
        writeSpanEvent(spanName, pointType, index, pos, timestamp);
    }

    @Override
    public final synchronized void recordPair(String context1, String context2, long timestamp) throws IOException {
        writePairEvent(context1, context2, timestamp);
    }

    @Override
    public final synchronized void recordRoot(String rootContext, long timestamp) throws IOException {
        writeRootEvent(rootContext, timestamp);
    }

    @Override
    public final synchronized void recordAction(String context, String action, long timestamp) throws IOException {
        recordActionWithMetadata(context, action, timestamp, null);
    }

    @Override
    public final synchronized void recordActionWithMetadata(String context, String action, long timestamp, Map metadata) throws IOException {
        validateArguments(timestamp, metadata);
        requireContext(context);
        if (action == null) {
            throw new IllegalArgumentException("Action ID cannot be null");
        }

        writeEvent(1, timestamp, metadata);
        writeIndexedString(contextTable, context);
        writeIndexedString(actionIdTable, action);
    }

    @Override
    public final synchronized void recordMetadata(String root, Map metadata, long timestamp) throws IOException {
        validateArguments(timestamp, metadata);
        requireContext(root);
        if (metadata == null) {
            throw new IllegalArgumentException("metadata cannot be null");
        }

        writeEvent(5, timestamp, metadata);
        writeIndexedString(contextTable, root);
    }

    @Override
    public final synchronized byte[] finishMessage(long timestamp) throws IOException {
        if (nativeLoaded) {
            try {
                publishNativeRSMessage();
            } catch (UnsatisfiedLinkError e) {
            }

        }

        final byte[] bytes = buildPayload(timestamp);
        return bytes;
    }

    @Override
    public final synchronized int computeSize() {
        int size = 16;
        size += VarIntCodec.varIntSize(3);
        // Varlong bytes grow by one for every 7 bits: below 128 takes 1 byte, below 16384 takes 2,
        // and so on; a sequence of 200 adds 2. A negative sequence is counted as 10 bytes.
        if (sequence < 0) {
            size += 10;
        } else if (sequence < 128) {
            size += 1;
        } else if (sequence < 16384) {
            size += 2;
        } else if (sequence < 2097152) {
            size += 3;
        } else if (sequence < 268435456) {
            size += 4;
        } else if (sequence < 34359738368L) {
            size += 5;
        } else if (sequence < 4398046511104L) {
            size += 6;
        } else if (sequence < 562949953421312L) {
            size += 7;
        } else if (sequence < 72057594037927936L) {
            size += 8;
        } else {
            size += 9;
        }
        // Eight bytes for the raw timestamp long.
        size += 8;
        size += VarIntCodec.varIntSize(sourceId);
        size += contextTable.encodedSize();
        size += pointTypeTable.encodedSize();
        size += spanTypeTable.encodedSize();
        size += actionIdTable.encodedSize();
        size += auxContentTypeTable.encodedSize();
        size += settingIdTable.encodedSize();
        size += settingValueTable.encodedSize();
        size += metadataKeyTable.encodedSize();
        size += metadataValueTable.encodedSize();
        size += stringTable.encodedSize();
        size += VarIntCodec.varIntSize(eventCount);
        size += VarIntCodec.varIntSize(bitWriter.sizeInBytes());
        size += bitWriter.sizeInBytes();
        size += payloadBuffer.size();
        return size;
    }
    /**
     * Implemented in the native library loaded by the constructor; a call fails with
     * UnsatisfiedLinkError if that library is missing.
     */
    private native void initNativePublisher(int ringBufferSize);
    private native void publishNativeRSMessage();
}
