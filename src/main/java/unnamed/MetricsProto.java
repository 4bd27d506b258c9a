/*
 * Models device metrics as four nested message types with a binary wire form. DeviceMetrics holds
 * a device's serial number, type and tag, plus repeated MetadataEntry key/value pairs and repeated
 * TimedSample records. Each TimedSample carries a timestamp, program, source and repeated
 * DataPoint values. Bytes come in through each class's PARSER, whose private constructor reads
 * tagged fields into a new instance, and go out through a(bqe), which writes only the fields whose
 * presence bit is set. Callers assemble messages with Builders, where build() rejects any result
 * that fails its g() check.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the four message classes together with the descriptor and accessor-table fields they
 * share. A nested class's hashCode, a_(), Builder.c() and Builder.c_() read these statics, so the
 * static block below has to have run first.
 */
public final class MetricsProto {
    /**
     * Not final, because it is assigned inside the assigner callback rather than by a plain
     * assignment in the static block. The four message descriptors are then read from it by
     * position.
     */
    private static bqg.g fileDescriptor;
    /**
     * Each descriptor/table pair below serves one message class. The descriptor is mixed into that
     * class's hashCode and returned from its Builder's c(). The table is returned from both the
     * message's a_() and its Builder's c_().
     */
    private static final bqg.a deviceMetricsDescriptor;
    private static final bqp.f deviceMetricsAccessorTable;
    private static final bqg.a timedSampleDescriptor;
    private static final bqp.f timedSampleAccessorTable;
    private static final bqg.a dataPointDescriptor;
    private static final bqp.f dataPointAccessorTable;
    private static final bqg.a metadataEntryDescriptor;
    private static final bqp.f metadataEntryAccessorTable;

    static {
        String[] descriptorData = {""};
        // The a(root) callback is the only place fileDescriptor is assigned, and it returns null.
        // The lines from the first fileDescriptor.d() onward dereference that field, so they rely
        // on bqg.g.a having called this callback before returning. Otherwise they would throw
        // NullPointerException.
        bqg.g.a assigner = new bqg.g.a() {
            @Override
            public final bqk a(bqg.g root) {
                fileDescriptor = root;
                return null;
            }
        };
        // Passes the descriptor strings, an empty bqg.g array (so no other roots are supplied) and
        // the assigner that captures the resulting root.
        bqg.g.a(descriptorData,
                new bqg.g[]{
                }, assigner);
        // Descriptors are taken by list position: 0 is DeviceMetrics, 1 TimedSample, 2 DataPoint
        // and 3 MetadataEntry. Changing an index would pair a class with another message's
        // descriptor, so its hashCode and Builder.c() would describe the wrong type.
        deviceMetricsDescriptor = fileDescriptor.d()
                .get(0);
        // The names follow the same order as field numbers 1 to 5 in DeviceMetrics' writer. For
        // example, "Metadata" is fourth and the metadata list is written as field 4, while
        // "MetricEntry" is fifth, matching field 5.
        deviceMetricsAccessorTable = new bqp.f(
                deviceMetricsDescriptor,
                new String[]{
                        "DeviceSerialNumber",
                        "DeviceType",
                        "Tag",
                        "Metadata",
                        "MetricEntry",});
        timedSampleDescriptor = fileDescriptor.d()
                .get(1);
        // Listed in field order 1 to 4, matching TimedSample's writer: timestamp 1, program 2,
        // source 3, data points 4.
        timedSampleAccessorTable = new bqp.f(
                timedSampleDescriptor,
                new String[]{
                        "Timestamp",
                        "Program",
                        "Source",
                        "DataPoint",});
        dataPointDescriptor = fileDescriptor.d()
                .get(2);
        // Listed in field order 1 to 4, matching DataPoint's writer: name 1, value 2, sample size
        // 3, type 4.
        dataPointAccessorTable = new bqp.f(
                dataPointDescriptor,
                new String[]{
                        "Name",
                        "Value",
                        "SampleSize",
                        "Type",});
        metadataEntryDescriptor = fileDescriptor.d()
                .get(3);
        // Two names for MetadataEntry's fields 1 (key) and 2 (value).
        metadataEntryAccessorTable = new bqp.f(
                metadataEntryDescriptor,
                new String[]{
                        "Key",
                        "Value",});
    }

    /**
     * Shared by DeviceMetrics and its Builder so both can be handled through one type. It adds no
     * methods of its own.
     */
    public interface DeviceMetricsOrBuilder
            extends brb {
    }

    /**
     * Immutable record for one device. It has three optional strings, fields 1 to 3, and two
     * repeated fields: MetadataEntry as field 4 and TimedSample as field 5. Instances come only
     * from PARSER, from Builder.build()/buildPartial(), or from the shared default instance, since
     * every constructor is private.
     */
    public static final class DeviceMetrics
            extends bqp
            implements DeviceMetricsOrBuilder {
        /**
         * Each call to a(input, registry) builds a brand-new DeviceMetrics through the parsing
         * constructor. The Builder's stream mergeFrom also goes through this object.
         */
        @Deprecated
        public static final bre<DeviceMetrics> PARSER =
                new bpz<DeviceMetrics>() {
                    @Override
                    public final DeviceMetrics a(bqd input, bqm extensionRegistry)
                            throws bqr {
                        return new DeviceMetrics(input, extensionRegistry);
                    }
                };
        /**
         * Built with the no-argument constructor, so it has no presence bits and empty lists.
         * toBuilder and Builder.mergeFrom compare against it by identity to skip needless copying.
         */
        private static final DeviceMetrics DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new DeviceMetrics();
        }

        /**
         * Presence bits: 0x1 serial number, 0x2 device type, 0x4 tag. On a message only these
         * three bits are ever set, either while parsing or as translated by Builder.buildPartial.
         * The has* methods and the writer read them instead of checking the string contents.
         */
        private int bitField;
        /**
         * Each string field holds either a String or the bqc read from the stream, and its getter
         * converts it lazily. The field is volatile, so a String cached by one thread's getter is
         * visible to readers on other threads.
         */
        private volatile Object deviceSerialNumber;
        private volatile Object deviceType;
        private volatile Object tag;
        /**
         * Never null on a message. Both lists start as Collections.emptyList() and are
         * unmodifiable once parsing or building finishes, so callers cannot change a finished
         * message through them.
         */
        private List<MetadataEntry> metadata;
        private List<TimedSample> metricEntries;
        /**
         * Cache for g(): -1 means not yet checked, 0 means a required part is absent, 1 means
         * everything required is present.
         */
        private byte memoizedIsInitialized = -1;

        /**
         * Used for the default instance and as the first step of the parsing constructor, so any
         * field the stream omits keeps these values and a clear presence bit.
         */
        private DeviceMetrics() {
            deviceSerialNumber = "";
            deviceType = "";
            tag = "";
            metadata = Collections.emptyList();
            metricEntries = Collections.emptyList();
        }

        /**
         * Reads tags in a loop until tag 0 or until the inherited a(...) returns false. Each tag
         * is field number times 8 plus a wire type. Here 10, 18, 26, 34 and 42 are fields 1 to 5
         * with wire type 2. A later occurrence of a string field overwrites the earlier one, while
         * repeated fields append.
         */
        private DeviceMetrics(bqd input, bqm extensionRegistry)
                throws bqr {
            this();
            // A null registry is rejected before any byte is read.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            // Bit 0x08 records that metadata has been swapped for this instance's own ArrayList,
            // and 0x10 does the same for metricEntries. The first element of each list triggers
            // the swap. The finally block uses the bits to know which lists to wrap.
            int mutable_bitField0_ = 0;
            bro.a unknownFields =
                    bro.a();
            try {
                boolean done = false;
                while (!done) {
                    // This local shadows the field of the same name, which is why the tag-26
                    // branch writes through this.tag.
                    int tag = input.a();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Tag 10 = 1*8 + 2. The raw bqc is stored as is, and conversion to String
                        // waits until getDeviceSerialNumber is first called.
                        case 10: {
                            bqc bs = input.l();
                            bitField |= 1;
                            deviceSerialNumber = bs;
                            break;
                        }
                        case 18: {
                            bqc bs = input.l();
                            bitField |= 2;
                            deviceType = bs;
                            break;
                        }
                        case 26: {
                            bqc bs = input.l();
                            bitField |= 4;
                            this.tag = bs;
                            break;
                        }
                        // Tag 34 = 4*8 + 2. Each occurrence parses one MetadataEntry with that
                        // class's PARSER and appends it. For example, three such records on the
                        // wire give a list of three in wire order. The check replaces the shared
                        // empty list before the first add, since that list cannot be added to.
                        case 34: {
                            if ((mutable_bitField0_ & 0x00000008) !=
                                    0x00000008) {
                                metadata = new ArrayList<MetadataEntry>();
                                mutable_bitField0_ |= 0x00000008;
                            }
                            metadata.add(
                                    input.a(MetadataEntry.PARSER, extensionRegistry));
                            break;
                        }
                        // Tag 42 = 5*8 + 2. Handled like metadata but appending TimedSample
                        // records, with bit 0x10 guarding the one-time list replacement.
                        case 42: {
                            if ((mutable_bitField0_ & 0x00000010) !=
                                    0x00000010) {
                                metricEntries = new ArrayList<TimedSample>();
                                mutable_bitField0_ |= 0x00000010;
                            }
                            metricEntries.add(
                                    input.a(TimedSample.PARSER, extensionRegistry));
                            break;
                        }
                        // Any other tag goes to the inherited a(input, unknownFields, registry,
                        // tag) together with the unknownFields builder. A false result ends the
                        // loop just as tag 0 does.
                        default: {
                            if (!a(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                    }
                }
            } catch (bqr e) {
                e.a = this;
                throw e;
            } catch (IOException e) {
                bqr exception = new bqr(e);
                exception.a = this;
                throw exception;
            } finally {
                if ((mutable_bitField0_ & 0x00000008) == 0x00000008) {
                    metadata = Collections.unmodifiableList(metadata);
                }
                if ((mutable_bitField0_ & 0x00000010) == 0x00000010) {
                    metricEntries = Collections.unmodifiableList(metricEntries);
                }
                this.o_2 = unknownFields.a();
                J();
            }
        }

        /**
         * Leaves every field at its Java default. Builder.buildPartial assigns the strings, lists
         * and presence bits right after this returns.
         */
        private DeviceMetrics(bqp.a<?> builder) {
            super(builder);
        }

        /**
         * List sizes used by g() and hashCode.
         */
        private int getMetricEntryCount() {
            return metricEntries.size();
        }

        /**
         * The default instance carries no data, so it gets a fresh Builder without a merge. Any
         * other instance yields a Builder that has merged every present field, both lists and the
         * unknown fields.
         */
        private DeviceMetrics.Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new DeviceMetrics.Builder() : new DeviceMetrics.Builder().mergeFrom(this);
        }

        /**
         * Always returns an empty Builder, because it starts from DEFAULT_INSTANCE.
         */
        public static DeviceMetrics.Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static DeviceMetrics getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * When the field still holds a bqc, it is converted with bs.c(). The String is written
         * back into the field only when bs.d() is true, so otherwise every call converts again.
         * equals and hashCode compare text obtained this way, so a String and a bqc with the same
         * content match.
         */
        private String getDeviceSerialNumber() {
            Object ref = deviceSerialNumber;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                bqc bs =
                        (bqc) ref;
                String s = bs.c();
                if (bs.d()) {
                    deviceSerialNumber = s;
                }
                return s;
            }
        }

        /**
         * Same lazy conversion and conditional caching as getDeviceSerialNumber, applied to
         * deviceType.
         */
        private String getDeviceType() {
            Object ref = deviceType;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                bqc bs =
                        (bqc) ref;
                String s = bs.c();
                if (bs.d()) {
                    deviceType = s;
                }
                return s;
            }
        }

        /**
         * Same lazy conversion as the other string getters, applied to the tag field.
         */
        private String getTag() {
            Object ref = tag;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                bqc bs =
                        (bqc) ref;
                String s = bs.c();
                if (bs.d()) {
                    tag = s;
                }
                return s;
            }
        }

        private int getMetadataCount() {
            return metadata.size();
        }

        /**
         * Returns a new, empty Builder attached to parent. Nothing from this message is copied
         * into it.
         */
        @Override
        protected final bqy.a a(
                bqp.b parent) {
            DeviceMetrics.Builder builder =
                    new DeviceMetrics.Builder(parent);
            return builder;
        }

        /**
         * Unknown fields collected by the parsing constructor or carried over from the Builder.
         * They are written, sized, hashed and compared along with the known fields.
         */
        @Override
        public final bro a() {
            return o_2;
        }

        /**
         * Writes present strings in field order 1 to 3, then every metadata entry as field 4 and
         * every metric entry as field 5 in list order, then o_2. A string whose presence bit is
         * clear is skipped entirely, so parsing the output yields the same presence bits.
         */
        @Override
        public final void a(bqe output)
                throws IOException {
            if ((bitField & 0x00000001) == 0x00000001) {
                bqp.a(output, 1, deviceSerialNumber);
            }
            if ((bitField & 0x00000002) == 0x00000002) {
                bqp.a(output, 2, deviceType);
            }
            if ((bitField & 0x00000004) == 0x00000004) {
                bqp.a(output, 3, tag);
            }
            for (int i = 0; i < metadata.size(); i++) {
                output.a(4, metadata.get(i));
            }
            for (int i = 0; i < metricEntries.size(); i++) {
                output.a(5, metricEntries.get(i));
            }
            o_2.a(output);
        }

        /**
         * Hands back the shared accessor table through its a(...) with this class and its Builder.
         * Builder.c_() makes the same call.
         */
        @Override
        protected final bqp.f
        a_() {
            return
                    deviceMetricsAccessorTable.a(
                            DeviceMetrics.class, Builder.class);
        }

        /**
         * Presence is read from bitField, not from the value. An explicitly set string counts as
         * present whatever its content.
         */
        public final boolean hasDeviceSerialNumber() {
            return (bitField & 0x00000001) == 0x00000001;
        }

        public final boolean hasDeviceType() {
            return (bitField & 0x00000002) == 0x00000002;
        }

        /**
         * Another DeviceMetrics matches when each string has the same presence and, where present,
         * equal text. Both lists must be equal element by element in the same order, and the
         * unknown fields must be equal. Objects of any other type fall through to super.equals.
         */
        @Override
        public final boolean equals(final Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof DeviceMetrics)) {
                return super.equals(o);
            }
            DeviceMetrics other = (DeviceMetrics) o;

            boolean result = true;
            result = result && (hasDeviceSerialNumber() == other.hasDeviceSerialNumber());
            if (hasDeviceSerialNumber()) {
                result = result && getDeviceSerialNumber()
                        .equals(other.getDeviceSerialNumber());
            }
            result = result && (hasDeviceType() == other.hasDeviceType());
            if (hasDeviceType()) {
                result = result && getDeviceType()
                        .equals(other.getDeviceType());
            }
            result = result && (hasTag() == other.hasTag());
            if (hasTag()) {
                result = result && getTag()
                        .equals(other.getTag());
            }
            result = result && metadata
                    .equals(other.metadata);
            result = result && metricEntries
                    .equals(other.metricEntries);
            result = result && o_2.equals(other.o_2);
            return result;
        }

        public final boolean hasTag() {
            return (bitField & 0x00000004) == 0x00000004;
        }

        /**
         * Requires a serial number and requires every metadata entry and metric entry to pass its
         * own g(). The answer is cached in memoizedIsInitialized. For example, a message without a
         * serial number stores 0 on the first call and returns false on every later call without
         * re-checking.
         */
        @Override
        public final boolean g() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            if (!hasDeviceSerialNumber()) {
                memoizedIsInitialized = 0;
                return false;
            }
            for (int i = 0; i < getMetadataCount(); i++) {
                if (!metadata.get(i).g()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
            }
            for (int i = 0; i < getMetricEntryCount(); i++) {
                if (!metricEntries.get(i).g()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
            }
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Adds up the encoded size of exactly the parts a(bqe) writes and caches the total in d_2,
         * where -1 means not yet computed. The fields cannot change after construction, so the
         * cached value stays correct.
         */
        @Override
        public final int h() {
            int size = d_2;
            if (size != -1) return size;

            size = 0;
            if ((bitField & 0x00000001) == 0x00000001) {
                size += bqp.a(1, deviceSerialNumber);
            }
            if ((bitField & 0x00000002) == 0x00000002) {
                size += bqp.a(2, deviceType);
            }
            if ((bitField & 0x00000004) == 0x00000004) {
                size += bqp.a(3, tag);
            }
            for (int i = 0; i < metadata.size(); i++) {
                size += bqe
                        .c(4, metadata.get(i));
            }
            for (int i = 0; i < metricEntries.size(); i++) {
                size += bqe
                        .c(5, metricEntries.get(i));
            }
            size += o_2.h();
            d_2 = size;
            return size;
        }

        /**
         * Cached in e_2, where 0 means not yet computed. Starting from 41 and the descriptor's
         * hash, each present field adds 37 times the running hash plus its field number, then 53
         * times that plus its value hash. With only a serial number s and unknown fields u, the
         * result is 29*(53*(37*(19*41 + d) + 1) + s) + u. Empty lists are skipped, matching
         * equals, where two empty lists are equal.
         */
        @Override
        public final int hashCode() {
            if (e_2 != 0) return e_2;

            int hash = 41;
            hash = (19 * hash) + deviceMetricsDescriptor.hashCode();
            if (hasDeviceSerialNumber()) {
                hash = (37 * hash) + 1;
                hash = (53 * hash) + getDeviceSerialNumber().hashCode();
            }
            if (hasDeviceType()) {
                hash = (37 * hash) + 2;
                hash = (53 * hash) + getDeviceType().hashCode();
            }
            if (hasTag()) {
                hash = (37 * hash) + 3;
                hash = (53 * hash) + getTag().hashCode();
            }
            if (getMetadataCount() > 0) {
                hash = (37 * hash) + 4;
                hash = (53 * hash) + metadata.hashCode();
            }
            if (getMetricEntryCount() > 0) {
                hash = (37 * hash) + 5;
                hash = (53 * hash) + metricEntries.hashCode();
            }
            hash = (29 * hash) + o_2.hashCode();
            e_2 = hash;
            return hash;
        }

        /**
         * Returns the shared PARSER.
         */
        @Override
        public final bre<DeviceMetrics> k() {
            return PARSER;
        }

        /**
         * l() and n() return a Builder prefilled from this message, while m() returns an empty one
         * from the default instance.
         */
        @Override
        public final bqy.a l() {
            return toBuilder();
        }

        @Override
        public final bqy.a m() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        @Override
        public final bqz.a n() {
            return toBuilder();
        }

        /**
         * Both o() and p() return the shared default instance.
         */
        @Override
        public final bqz o() {
            return DEFAULT_INSTANCE;
        }

        @Override
        public final bqy p() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Mutable counterpart used to assemble a DeviceMetrics. Each repeated field lives either
         * in its plain list or, once created, in its brh field builder, never both, because
         * creating the brh sets the list to null. Bits 0x1 to 0x4 mirror the message's presence
         * bits. Bits 0x08 and 0x10 mean the list is a private ArrayList this Builder may modify.
         */
        public static final class Builder extends
                bqp.a
                implements DeviceMetricsOrBuilder {
            private int bitField;
            private Object deviceSerialNumber = "";
            private Object deviceType = "";
            private Object tag = "";
            /**
             * Starts as the shared empty list with bit 0x08 clear. ensureMetadataIsMutable
             * replaces it with an own copy before the first change.
             */
            private List<MetadataEntry> metadata =
                    Collections.emptyList();
            /**
             * Null until getMetadataFieldBuilder runs. From then on every metadata access in this
             * Builder goes through it.
             */
            private brh<MetadataEntry,
                    MetadataEntry.Builder, MetadataEntryOrBuilder>
                    metadataBuilder;
            private List<TimedSample> metricEntries =
                    Collections.emptyList();
            private brh<TimedSample,
                    TimedSample.Builder, TimedSampleOrBuilder>
                    metricEntryBuilder;

            /**
             * Both constructors may create the field builders at once through
             * maybeForceBuilderInitialization.
             */
            private Builder() {
                super();
                maybeForceBuilderInitialization();
            }

            private Builder(
                    bqp.b parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            /**
             * Parses a whole DeviceMetrics with PARSER and merges it in. If parsing fails, the
             * partial message is taken from e.a. The finally block merges that partial message
             * before the result of e.a() propagates, so fields read before the error still land in
             * this Builder even though the call throws. On success the finally block does the
             * merge.
             */
            private DeviceMetrics.Builder mergeFrom(
                    bqd input,
                    bqm extensionRegistry)
                            throws IOException {
                DeviceMetrics parsedMessage = null;
                try {
                    parsedMessage = DeviceMetrics.PARSER.a(input, extensionRegistry);
                } catch (bqr e) {
                    parsedMessage = (DeviceMetrics) e.a;
                    throw e.a();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * A DeviceMetrics goes to the typed merge below. Any other message is handed to the
             * inherited super.a(other).
             */
            private DeviceMetrics.Builder mergeFrom(bqy other) {
                if (other instanceof DeviceMetrics) {
                    return mergeFrom((DeviceMetrics) other);
                } else {
                    super.a(other);
                    return this;
                }
            }

            /**
             * These four helpers call the inherited b/a methods and cast the result back to
             * DeviceMetrics.Builder. The overrides further down route to them.
             */
            private DeviceMetrics.Builder addRepeatedField(bqg.f field,
                                                           Object value) {
                return (DeviceMetrics.Builder)
                        super.b(field, value);
            }

            private DeviceMetrics.Builder setUnknownFields(bro unknownFields) {
                return
                        (DeviceMetrics.Builder) super.b(unknownFields);
            }

            private DeviceMetrics.Builder setField(bqg.f field, Object value) {
                return (DeviceMetrics.Builder)
                        super.a(field, value);
            }

            private DeviceMetrics.Builder mergeUnknownFields(bro unknownFields) {
                return
                        (DeviceMetrics.Builder) super.a(unknownFields);
            }

            /**
             * When the static flag bqp.n is true, both field builders are created immediately, so
             * the lists move into brh form from the start.
             */
            private void maybeForceBuilderInitialization() {
                if (bqp
                        .n) {
                    getMetadataFieldBuilder();
                    getMetricEntryFieldBuilder();
                }
            }

            /**
             * Assembles a message without checking required fields. String values are copied
             * whatever their presence bit, and only bits 0x1 to 0x4 are carried over. An owned
             * list is wrapped unmodifiable and its bit cleared, so the Builder's next add copies
             * first. For example: add two metadata entries, buildPartial, then add a third. The
             * third goes into a new ArrayList, and the built message still has two.
             */
            private DeviceMetrics buildPartial() {
                DeviceMetrics result = new DeviceMetrics(this);
                int from_bitField = bitField;
                int to_bitField = 0;
                if ((from_bitField & 0x00000001) ==
                        0x00000001) {
                    to_bitField |= 0x00000001;
                }
                result.deviceSerialNumber = deviceSerialNumber;
                if ((from_bitField & 0x00000002) ==
                        0x00000002) {
                    to_bitField |= 0x00000002;
                }
                result.deviceType = deviceType;
                if ((from_bitField & 0x00000004) ==
                        0x00000004) {
                    to_bitField |= 0x00000004;
                }
                result.tag = tag;
                // Without a brh the message takes the list itself. With one, the list comes from
                // metadataBuilder.d().
                if (metadataBuilder == null) {
                    if ((bitField & 0x00000008) ==
                            0x00000008) {
                        metadata = Collections.unmodifiableList(metadata);
                        bitField = (bitField & ~0x00000008);
                    }
                    result.metadata = metadata;
                } else {
                    result.metadata = metadataBuilder.d();
                }
                if (metricEntryBuilder == null) {
                    if ((bitField & 0x00000010) ==
                            0x00000010) {
                        metricEntries =
                                Collections.unmodifiableList(metricEntries);
                        bitField = (bitField & ~0x00000010);
                    }
                    result.metricEntries = metricEntries;
                } else {
                    result.metricEntries = metricEntryBuilder.d();
                }
                result.bitField = to_bitField;
                m();
                return result;
            }

            /**
             * Copy-on-write step. The first call copies the current list, which may be the empty
             * list or one shared from a merged message, into a new ArrayList and sets bit 0x08.
             * Later calls do nothing until buildPartial or a merge clears the bit again.
             */
            private void ensureMetadataIsMutable() {
                if ((bitField & 0x00000008) != 0x00000008) {
                    metadata = new ArrayList<MetadataEntry>(metadata);
                    bitField |= 0x00000008;
                }
            }

            /**
             * Lazily creates the brh, seeded with the current list and a flag saying whether that
             * list is already owned (bit 0x08). Then metadata is set to null, so every later path
             * must check metadataBuilder first.
             */
            private brh<MetadataEntry,
                    MetadataEntry.Builder, MetadataEntryOrBuilder>
            getMetadataFieldBuilder() {
                if (metadataBuilder == null) {
                    metadataBuilder =
                            new brh<MetadataEntry,
                                    MetadataEntry.Builder, MetadataEntryOrBuilder>(
                                    metadata,
                                    (bitField & 0x00000008) == 0x00000008,
                                    q(),
                                    a_3);
                    metadata = null;
                }
                return metadataBuilder;
            }

            /**
             * Same copy-on-write rule as ensureMetadataIsMutable, applied to the metric entries
             * and bit 0x10.
             */
            private void ensureMetricEntryIsMutable() {
                if ((bitField & 0x00000010) != 0x00000010) {
                    metricEntries =
                            new ArrayList<TimedSample>(metricEntries);
                    bitField |= 0x00000010;
                }
            }

            /**
             * Same lazy creation as getMetadataFieldBuilder. Afterwards metricEntries is null and
             * all access goes through metricEntryBuilder.
             */
            private brh<TimedSample,
                    TimedSample.Builder, TimedSampleOrBuilder>
            getMetricEntryFieldBuilder() {
                if (metricEntryBuilder == null) {
                    metricEntryBuilder =
                            new brh<TimedSample,
                                    TimedSample.Builder, TimedSampleOrBuilder>(
                                    metricEntries,
                                    (bitField & 0x00000010) == 0x00000010,
                                    q(),
                                    a_3);
                    metricEntries = null;
                }
                return metricEntryBuilder;
            }

            /**
             * The overrides named a, b, c and d only route to the private helpers. The three
             * stream overloads all reach the stream mergeFrom, and the message overloads reach
             * mergeFrom(bqy). The (field, value) forms go to setField or addRepeatedField, and the
             * bro forms go to mergeUnknownFields or setUnknownFields.
             */
            @Override
            public final bpx.a a(bqd input,
                                 bqm extensionRegistry)
                    throws IOException {
                return mergeFrom(input, extensionRegistry);
            }

            @Override
            public final bpx.a a(bqy other) {
                return mergeFrom(other);
            }

            @Override
            public final bqp.a a(bqg.f field, Object value) {
                return setField(field, value);
            }

            @Override
            public final bqp.a a(bro unknownFields) {
                return mergeUnknownFields(unknownFields);
            }

            /**
             * Null is rejected only on the plain-list path. Once a brh exists, the value is handed
             * to metadataBuilder.a(value) without a check here.
             */
            public final DeviceMetrics.Builder addMetadata(MetadataEntry value) {
                if (metadataBuilder == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureMetadataIsMutable();
                    metadata.add(value);
                    r();
                } else {
                    metadataBuilder.a(value);
                }
                return this;
            }

            /**
             * Merging the default instance changes nothing. Each present string in other
             * overwrites this Builder's value and sets its bit, so the last merge wins. Lists are
             * appended: two entries here plus three in other give five, in that order.
             */
            public final DeviceMetrics.Builder mergeFrom(DeviceMetrics other) {
                if (other == DeviceMetrics.getDefaultInstance()) {
                    return this;
                }
                if (other.hasDeviceSerialNumber()) {
                    bitField |= 0x00000001;
                    deviceSerialNumber = other.deviceSerialNumber;
                    r();
                }
                if (other.hasDeviceType()) {
                    bitField |= 0x00000002;
                    deviceType = other.deviceType;
                    r();
                }
                if (other.hasTag()) {
                    bitField |= 0x00000004;
                    tag = other.tag;
                    r();
                }
                // If this Builder's list is empty, other's unmodifiable list is shared rather than
                // copied. Bit 0x08 is cleared, so a later add copies it through
                // ensureMetadataIsMutable instead of changing other's list.
                if (metadataBuilder == null) {
                    if (!other.metadata.isEmpty()) {
                        if (metadata.isEmpty()) {
                            metadata = other.metadata;
                            bitField = (bitField & ~0x00000008);
                        } else {
                            ensureMetadataIsMutable();
                            metadata.addAll(other.metadata);
                        }
                        r();
                    }
                } else {
                    // With a brh present: when metadataBuilder.c() is true, that brh is dropped
                    // and other's list is adopted exactly as in the empty-list case. A new brh is
                    // created only if bqp.n is set. Otherwise other's entries are appended through
                    // metadataBuilder.a(list).
                    if (!other.metadata.isEmpty()) {
                        if (metadataBuilder.c()) {
                            metadataBuilder.a = null;
                            metadataBuilder = null;
                            metadata = other.metadata;
                            bitField = (bitField & ~0x00000008);
                            metadataBuilder =
                                    bqp.n
                                            ? getMetadataFieldBuilder() : null;
                        } else {
                            metadataBuilder.a(other.metadata);
                        }
                    }
                }
                // Same merge rules as metadata, for the metric entries and bit 0x10.
                if (metricEntryBuilder == null) {
                    if (!other.metricEntries.isEmpty()) {
                        if (metricEntries.isEmpty()) {
                            metricEntries = other.metricEntries;
                            bitField = (bitField & ~0x00000010);
                        } else {
                            ensureMetricEntryIsMutable();
                            metricEntries.addAll(other.metricEntries);
                        }
                        r();
                    }
                } else {
                    if (!other.metricEntries.isEmpty()) {
                        if (metricEntryBuilder.c()) {
                            metricEntryBuilder.a = null;
                            metricEntryBuilder = null;
                            metricEntries = other.metricEntries;
                            bitField = (bitField & ~0x00000010);
                            metricEntryBuilder =
                                    bqp.n
                                            ? getMetricEntryFieldBuilder() : null;
                        } else {
                            metricEntryBuilder.a(other.metricEntries);
                        }
                    }
                }
                // Unknown fields from other are merged after all known fields.
                mergeUnknownFields(other.o_2);
                r();
                return this;
            }

            /**
             * Same rules as addMetadata. Null is refused only on the plain-list path, and the list
             * is copied before its first change.
             */
            public final DeviceMetrics.Builder addMetricEntry(TimedSample value) {
                if (metricEntryBuilder == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureMetricEntryIsMutable();
                    metricEntries.add(value);
                    r();
                } else {
                    metricEntryBuilder.a(value);
                }
                return this;
            }

            /**
             * Sets bit 0x1 together with the value. That bit alone makes the field count as
             * present for buildPartial, the writer and g().
             */
            public final DeviceMetrics.Builder setDeviceSerialNumber(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField |= 0x00000001;
                deviceSerialNumber = value;
                r();
                return this;
            }

            @Override
            public final bqp.a b(bqg.f field,
                                 Object value) {
                return addRepeatedField(field, value);
            }

            @Override
            public final bqp.a b(bro unknownFields) {
                return setUnknownFields(unknownFields);
            }

            @Override
            public final bqy.a b(bqy other) {
                return mergeFrom(other);
            }

            @Override
            public final bqz.a b(bqd input,
                                 bqm extensionRegistry)
                    throws IOException {
                return mergeFrom(input, extensionRegistry);
            }

            /**
             * Rejects null and sets bit 0x2, like setDeviceSerialNumber.
             */
            public final DeviceMetrics.Builder setDeviceType(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField |= 0x00000002;
                deviceType = value;
                r();
                return this;
            }

            @Override
            public final bpx.a c(bro value) {
                return mergeUnknownFields(value);
            }

            @Override
            public final bpy.a c(bqd input,
                                 bqm extensionRegistry)
                    throws IOException {
                return mergeFrom(input, extensionRegistry);
            }

            /**
             * Returns the DeviceMetrics descriptor resolved in the static block.
             */
            @Override
            public final bqg.a c() {
                return deviceMetricsDescriptor;
            }

            @Override
            public final bqy.a c(bqg.f field, Object value) {
                return setField(field, value);
            }

            @Override
            protected final bqp.f
            c_() {
                return
                        deviceMetricsAccessorTable.a(
                                DeviceMetrics.class, Builder.class);
            }

            /**
             * Returns the Builder produced by the inherited e(), the same as the e(), f() and k()
             * overrides below.
             */
            @Override
            public final Object clone() throws CloneNotSupportedException {
                return (DeviceMetrics.Builder) super.e();
            }

            @Override
            public final bqy.a d(bqg.f field, Object value) {
                return addRepeatedField(field, value);
            }

            @Override
            public final bqy.a d(bro unknownFields) {
                return setUnknownFields(unknownFields);
            }

            /**
             * buildPartial runs first, so its side effects on this Builder, such as clearing the
             * list bits, happen even when this throws. Without a serial number, the call throws
             * whatever c(result) returns. buildPartial, reached through h(), would instead return
             * a message whose hasDeviceSerialNumber() is false.
             */
            public final DeviceMetrics build() {
                DeviceMetrics result = buildPartial();
                if (!result.g()) {
                    throw c(result);
                }
                return result;
            }

            @Override
            public final bqp.a e() {
                return (DeviceMetrics.Builder) super.e();
            }

            @Override
            public final bpx.a f() {
                return (DeviceMetrics.Builder)
                        super.e();
            }

            /**
             * Applies the same rules as the message's g() but without caching, since the Builder
             * can still change. With a brh present, the count comes from b() and each element from
             * a(i, false).
             */
            @Override
            public final boolean g() {
                if ((bitField & 0x00000001) != 0x00000001) {
                    return false;
                }
                for (int i = 0; i < (metadataBuilder == null ? metadata.size() : metadataBuilder.b()); i++) {
                    if (!(metadataBuilder == null ? metadata.get(i) : metadataBuilder.a(i, false)).g()) {
                        return false;
                    }
                }
                for (int i = 0; i < (metricEntryBuilder == null ? metricEntries.size() : metricEntryBuilder.b()); i++) {
                    if (!(metricEntryBuilder == null ? metricEntries.get(i) : metricEntryBuilder.a(i, false)).g()) {
                        return false;
                    }
                }
                return true;
            }

            /**
             * h() skips the required-field check through buildPartial. i() and j() go through
             * build and enforce it.
             */
            @Override
            public final bqy h() {
                return buildPartial();
            }

            @Override
            public final bqy i() {
                return build();
            }

            @Override
            public final bqz j() {
                return build();
            }

            @Override
            public final bpy.a k() {
                return (DeviceMetrics.Builder) super.e();
            }

            /**
             * Both o() and p() return the message's default instance.
             */
            @Override
            public final bqz o() {
                return
                        DeviceMetrics.getDefaultInstance();
            }

            @Override
            public final bqy p() {
                return
                        DeviceMetrics.getDefaultInstance();
            }
        }
    }

    /**
     * Shared by TimedSample and its Builder. It adds no methods of its own.
     */
    public interface TimedSampleOrBuilder
            extends brb {
    }

    /**
     * Immutable record of one sample: a timestamp (field 1), program (field 2), source (field 3)
     * and repeated DataPoint (field 4). It appears only as an element of DeviceMetrics' metric
     * entries.
     */
    public static final class TimedSample
            extends bqp
            implements TimedSampleOrBuilder {
        /**
         * Each call to a(input, registry) returns a new TimedSample from the parsing constructor.
         * DeviceMetrics' parser uses it for every tag-42 record.
         */
        @Deprecated
        public static final bre<TimedSample> PARSER =
                new bpz<TimedSample>() {
                    @Override
                    public final TimedSample a(bqd input, bqm extensionRegistry)
                            throws bqr {
                        return new TimedSample(input, extensionRegistry);
                    }
                };
        /**
         * Has no presence bits and an empty data-point list. toBuilder and Builder.mergeFrom test
         * for it by identity.
         */
        private static final TimedSample DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new TimedSample();
        }

        /**
         * Package-private rather than private, and read directly by Builder.mergeFrom and equals.
         * Its value counts only when bit 0x1 is set, so a zero timestamp that was set explicitly
         * still reports hasTimestamp().
         */
        long timestamp;
        /**
         * Presence bits: 0x1 timestamp, 0x2 program, 0x4 source.
         */
        private int bitField;
        /**
         * Each holds a String or a raw bqc from the stream. They are volatile so a String cached
         * by a getter is seen by other threads.
         */
        private volatile Object program;
        private volatile Object source;
        /**
         * Never null on a message, and unmodifiable after parsing or building.
         */
        private List<DataPoint> dataPoints;
        /**
         * -1 not yet checked, 0 failed, 1 passed. Written only by g().
         */
        private byte memoizedIsInitialized = -1;

        private TimedSample() {
            timestamp = 0L;
            program = "";
            source = "";
            dataPoints = Collections.emptyList();
        }

        /**
         * Reads tags until 0 or until the inherited a(...) returns false. Tag 8 is field 1 with
         * wire type 0 (1*8 + 0), the numeric timestamp. Tags 18 and 26 are strings 2 and 3, and 34
         * appends one DataPoint.
         */
        private TimedSample(bqd input, bqm extensionRegistry)
                throws bqr {
            this();
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            // Bit 0x08 means dataPoints has been replaced by this instance's own ArrayList, so the
            // finally block knows to wrap it.
            int mutable_bitField0_ = 0;
            bro.a unknownFields =
                    bro.a();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.a();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Sets presence together with the value. A repeated tag 8 simply
                        // overwrites the earlier timestamp.
                        case 8: {
                            bitField |= 1;
                            timestamp = input.e();
                            break;
                        }
                        case 18: {
                            bqc bs = input.l();
                            bitField |= 2;
                            program = bs;
                            break;
                        }
                        case 26: {
                            bqc bs = input.l();
                            bitField |= 4;
                            source = bs;
                            break;
                        }
                        // 34 = 4*8 + 2. The first data point swaps the shared empty list for a new
                        // ArrayList, and each occurrence appends one record parsed by
                        // DataPoint.PARSER.
                        case 34: {
                            if ((mutable_bitField0_ & 0x00000008) !=
                                    0x00000008) {
                                dataPoints = new ArrayList<DataPoint>();
                                mutable_bitField0_ |= 0x00000008;
                            }
                            dataPoints.add(
                                    input.a(DataPoint.PARSER,
                                            extensionRegistry));
                            break;
                        }
                        // Unrecognized tags go to the inherited handler with the unknownFields
                        // builder, and a false result stops the loop.
                        default: {
                            if (!a(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                    }
                }
            } catch (bqr e) {
                e.a = this;
                throw e;
            } catch (IOException e) {
                bqr exception = new bqr(e);
                exception.a = this;
                throw exception;
            } finally {
                if ((mutable_bitField0_ & 0x00000008) == 0x00000008) {
                    dataPoints = Collections.unmodifiableList(dataPoints);
                }
                this.o_2 = unknownFields.a();
                J();
            }
        }

        /**
         * Fields stay at Java defaults here and are filled by Builder.buildPartial right
         * afterwards.
         */
        private TimedSample(bqp.a<?> builder) {
            super(builder);
        }

        /**
         * Always returns an empty Builder, because the default instance skips the merge in
         * toBuilder.
         */
        public static TimedSample.Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static TimedSample getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Converts a stored bqc with bs.c() and keeps the String in the field only when bs.d()
         * returns true. Otherwise each call converts again.
         */
        private String getProgram() {
            Object ref = program;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                bqc bs =
                        (bqc) ref;
                String s = bs.c();
                if (bs.d()) {
                    program = s;
                }
                return s;
            }
        }

        /**
         * Same conversion and conditional caching as getProgram, applied to source.
         */
        private String getSource() {
            Object ref = source;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                bqc bs =
                        (bqc) ref;
                String s = bs.c();
                if (bs.d()) {
                    source = s;
                }
                return s;
            }
        }

        private int getDataPointsCount() {
            return dataPoints.size();
        }

        /**
         * The default instance yields a fresh Builder. Any other instance yields one that has
         * merged all of this message's present fields and data points.
         */
        private TimedSample.Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new TimedSample.Builder() : new TimedSample.Builder().mergeFrom(this);
        }

        /**
         * Returns a new empty Builder attached to parent, without copying anything from this
         * message.
         */
        @Override
        protected final bqy.a a(
                bqp.b parent) {
            TimedSample.Builder builder =
                    new TimedSample.Builder(parent);
            return builder;
        }

        @Override
        public final bro a() {
            return o_2;
        }

        /**
         * Writes the present fields in order 1 to 3, then every data point as field 4 in list
         * order, then the unknown fields. A field whose bit is clear is left out.
         */
        @Override
        public final void a(bqe output)
                throws IOException {
            if ((bitField & 0x00000001) == 0x00000001) {
                output.a(1, timestamp);
            }
            if ((bitField & 0x00000002) == 0x00000002) {
                bqp.a(output, 2, program);
            }
            if ((bitField & 0x00000004) == 0x00000004) {
                bqp.a(output, 3, source);
            }
            for (int i = 0; i < dataPoints.size(); i++) {
                output.a(4, dataPoints.get(i));
            }
            o_2.a(output);
        }

        /**
         * Returns the shared table through a(...) for this class and its Builder, the same call
         * Builder.c_() makes.
         */
        @Override
        protected final bqp.f
        a_() {
            return
                    timedSampleAccessorTable.a(
                            TimedSample.class, Builder.class);
        }

        public final boolean hasTimestamp() {
            return (bitField & 0x00000001) == 0x00000001;
        }

        public final boolean hasProgram() {
            return (bitField & 0x00000002) == 0x00000002;
        }

        /**
         * Matches another TimedSample only if presence agrees for all three scalar fields, values
         * agree where present, data-point lists are equal in order, and unknown fields are equal.
         * Other types go to super.equals.
         */
        @Override
        public final boolean equals(final Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof TimedSample)) {
                return super.equals(o);
            }
            TimedSample other = (TimedSample) o;

            boolean result = true;
            result = result && (hasTimestamp() == other.hasTimestamp());
            if (hasTimestamp()) {
                result = result && (timestamp
                        == other.timestamp);
            }
            result = result && (hasProgram() == other.hasProgram());
            if (hasProgram()) {
                result = result && getProgram()
                        .equals(other.getProgram());
            }
            result = result && (hasSource() == other.hasSource());
            if (hasSource()) {
                result = result && getSource()
                        .equals(other.getSource());
            }
            result = result && dataPoints
                    .equals(other.dataPoints);
            result = result && o_2.equals(other.o_2);
            return result;
        }

        public final boolean hasSource() {
            return (bitField & 0x00000004) == 0x00000004;
        }

        /**
         * All three scalar fields are required, and every data point must pass its own g(). For
         * example, a sample with a timestamp and program but no source caches 0 and fails here.
         * That in turn makes the enclosing DeviceMetrics fail its g().
         */
        @Override
        public final boolean g() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            if (!hasTimestamp()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasProgram()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasSource()) {
                memoizedIsInitialized = 0;
                return false;
            }
            for (int i = 0; i < getDataPointsCount(); i++) {
                if (!dataPoints.get(i).g()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
            }
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Sums the encoded sizes of exactly the parts a(bqe) writes and caches the total in d_2,
         * where -1 means not yet computed.
         */
        @Override
        public final int h() {
            int size = d_2;
            if (size != -1) return size;

            size = 0;
            if ((bitField & 0x00000001) == 0x00000001) {
                size += bqe.c(1, timestamp);
            }
            if ((bitField & 0x00000002) == 0x00000002) {
                size += bqp.a(2, program);
            }
            if ((bitField & 0x00000004) == 0x00000004) {
                size += bqp.a(3, source);
            }
            for (int i = 0; i < dataPoints.size(); i++) {
                size += bqe
                        .c(4, dataPoints.get(i));
            }
            size += o_2.h();
            d_2 = size;
            return size;
        }

        /**
         * Uses the same mixing scheme as DeviceMetrics.hashCode. The timestamp is folded in
         * through bqq.a(timestamp) rather than added directly. The data-point list contributes
         * only when non-empty, and the result is cached in e_2, where 0 means not yet computed.
         */
        @Override
        public final int hashCode() {
            if (e_2 != 0) return e_2;

            int hash = 41;
            hash = (19 * hash) + timedSampleDescriptor.hashCode();
            if (hasTimestamp()) {
                hash = (37 * hash) + 1;
                hash = (53 * hash) + bqq
                        .a(timestamp);
            }
            if (hasProgram()) {
                hash = (37 * hash) + 2;
                hash = (53 * hash) + getProgram().hashCode();
            }
            if (hasSource()) {
                hash = (37 * hash) + 3;
                hash = (53 * hash) + getSource().hashCode();
            }
            if (getDataPointsCount() > 0) {
                hash = (37 * hash) + 4;
                hash = (53 * hash) + dataPoints.hashCode();
            }
            hash = (29 * hash) + o_2.hashCode();
            e_2 = hash;
            return hash;
        }

        /**
         * Returns the shared PARSER.
         */
        @Override
        public final bre<TimedSample> k() {
            return PARSER;
        }

        /**
         * l() and n() give a Builder prefilled from this message, and m() gives an empty one.
         */
        @Override
        public final bqy.a l() {
            return toBuilder();
        }

        @Override
        public final bqy.a m() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        @Override
        public final bqz.a n() {
            return toBuilder();
        }

        @Override
        public final bqz o() {
            return DEFAULT_INSTANCE;
        }

        @Override
        public final bqy p() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Mutable form of TimedSample. Bits 0x1 to 0x4 track presence. Bit 0x08 means dataPoints
         * is an ArrayList owned by this Builder. Once dataPointsBuilder exists, dataPoints is null
         * and every access goes through it.
         */
        public static final class Builder extends
                bqp.a
                implements TimedSampleOrBuilder {
            /**
             * Stays at zero until setTimestamp or a merge of a message that has one. Presence
             * comes from bit 0x1, not from this value.
             */
            private long timestamp;
            private int bitField;
            private Object program = "";
            private Object source = "";
            /**
             * Starts as the shared empty list and is copied before its first change.
             */
            private List<DataPoint> dataPoints =
                    Collections.emptyList();
            private brh<DataPoint,
                    DataPoint.Builder, DataPointOrBuilder>
                    dataPointsBuilder;

            /**
             * Both constructors may create the data-point field builder right away, depending on
             * bqp.n.
             */
            private Builder() {
                super();
                maybeForceBuilderInitialization();
            }

            private Builder(
                    bqp.b parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            /**
             * Parses with TimedSample.PARSER and merges the result. On a parse error, the partial
             * message from e.a is merged in the finally block before the result of e.a() is
             * thrown, so the Builder keeps whatever came before the bad byte.
             */
            private TimedSample.Builder mergeFrom(
                    bqd input,
                    bqm extensionRegistry)
                            throws IOException {
                TimedSample parsedMessage = null;
                try {
                    parsedMessage = TimedSample.PARSER.a(input, extensionRegistry);
                } catch (bqr e) {
                    parsedMessage = (TimedSample) e.a;
                    throw e.a();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * A TimedSample goes to the typed merge. Any other message goes to the inherited
             * super.a(other).
             */
            private TimedSample.Builder mergeFrom(bqy other) {
                if (other instanceof TimedSample) {
                    return mergeFrom((TimedSample) other);
                } else {
                    super.a(other);
                    return this;
                }
            }

            /**
             * Thin wrappers that cast the inherited results back to TimedSample.Builder for the
             * routing overrides.
             */
            private TimedSample.Builder addRepeatedField(bqg.f field,
                                                         Object value) {
                return (TimedSample.Builder)
                        super.b(field, value);
            }

            private TimedSample.Builder setUnknownFields(bro unknownFields) {
                return
                        (TimedSample.Builder) super.b(unknownFields);
            }

            private TimedSample.Builder setField(bqg.f field, Object value) {
                return (TimedSample.Builder)
                        super.a(field, value);
            }

            private TimedSample.Builder mergeUnknownFields(bro unknownFields) {
                return
                        (TimedSample.Builder) super.a(unknownFields);
            }

            /**
             * When bqp.n is true, the brh for data points is created at once, so dataPoints
             * becomes null from the start.
             */
            private void maybeForceBuilderInitialization() {
                if (bqp
                        .n) {
                    getDataPointsFieldBuilder();
                }
            }

            /**
             * Does no required-field check. Scalars are copied whatever their bit, and bits 0x1 to
             * 0x4 carry over. An owned list is frozen and bit 0x08 cleared, so after building, a
             * new addDataPoints copies into a fresh list and the built message keeps its snapshot.
             */
            private TimedSample buildPartial() {
                TimedSample result = new TimedSample(this);
                int from_bitField = bitField;
                int to_bitField = 0;
                if ((from_bitField & 0x00000001) ==
                        0x00000001) {
                    to_bitField |= 0x00000001;
                }
                result.timestamp = timestamp;
                if ((from_bitField & 0x00000002) ==
                        0x00000002) {
                    to_bitField |= 0x00000002;
                }
                result.program = program;
                if ((from_bitField & 0x00000004) ==
                        0x00000004) {
                    to_bitField |= 0x00000004;
                }
                result.source = source;
                if (dataPointsBuilder == null) {
                    if ((bitField & 0x00000008) ==
                            0x00000008) {
                        dataPoints = Collections.unmodifiableList(dataPoints);
                        bitField = (bitField & ~0x00000008);
                    }
                    result.dataPoints = dataPoints;
                } else {
                    result.dataPoints = dataPointsBuilder.d();
                }
                result.bitField = to_bitField;
                m();
                return result;
            }

            /**
             * Copies the current list into a new ArrayList once and marks it owned with bit 0x08.
             * Further calls do nothing until the bit is cleared again.
             */
            private void ensureDataPointsIsMutable() {
                if ((bitField & 0x00000008) != 0x00000008) {
                    dataPoints =
                            new ArrayList<DataPoint>(dataPoints);
                    bitField |= 0x00000008;
                }
            }

            /**
             * Creates the brh on first use from the current list and its ownership bit, then sets
             * dataPoints to null so no path writes to a stale list.
             */
            private brh<DataPoint,
                    DataPoint.Builder, DataPointOrBuilder>
            getDataPointsFieldBuilder() {
                if (dataPointsBuilder == null) {
                    dataPointsBuilder =
                            new brh<DataPoint,
                                    DataPoint.Builder, DataPointOrBuilder>(
                                    dataPoints,
                                    (bitField & 0x00000008) == 0x00000008,
                                    q(),
                                    a_3);
                    dataPoints = null;
                }
                return dataPointsBuilder;
            }

            /**
             * The a/b/c/d overrides below only route to the stream merge, the message merge,
             * setField, addRepeatedField and the two unknown-field helpers.
             */
            @Override
            public final bpx.a a(bqd input,
                                 bqm extensionRegistry)
                    throws IOException {
                return mergeFrom(input, extensionRegistry);
            }

            @Override
            public final bpx.a a(bqy other) {
                return mergeFrom(other);
            }

            @Override
            public final bqp.a a(bqg.f field, Object value) {
                return setField(field, value);
            }

            @Override
            public final bqp.a a(bro unknownFields) {
                return mergeUnknownFields(unknownFields);
            }

            /**
             * Takes a primitive, so there is no null check. Any long, including 0 or a negative
             * value, sets bit 0x1 and counts as present.
             */
            public final TimedSample.Builder setTimestamp(long value) {
                bitField |= 0x00000001;
                timestamp = value;
                r();
                return this;
            }

            /**
             * Refuses null on the plain-list path and copies the list before adding. With a brh
             * present, the value goes straight to dataPointsBuilder.a(value).
             */
            public final TimedSample.Builder addDataPoints(DataPoint value) {
                if (dataPointsBuilder == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureDataPointsIsMutable();
                    dataPoints.add(value);
                    r();
                } else {
                    dataPointsBuilder.a(value);
                }
                return this;
            }

            /**
             * The default instance is skipped. The timestamp is merged through setTimestamp, and
             * program and source overwrite when present, so the last merge wins. Data points
             * append: one existing plus two from other leaves three, existing first.
             */
            public final TimedSample.Builder mergeFrom(TimedSample other) {
                if (other == TimedSample.getDefaultInstance()) {
                    return this;
                }
                if (other.hasTimestamp()) {
                    setTimestamp(other.timestamp);
                }
                if (other.hasProgram()) {
                    bitField |= 0x00000002;
                    program = other.program;
                    r();
                }
                if (other.hasSource()) {
                    bitField |= 0x00000004;
                    source = other.source;
                    r();
                }
                // With an empty own list, other's unmodifiable list is shared and bit 0x08
                // cleared, so the next add copies it rather than altering other. Otherwise the
                // list is copied if needed and other's points are appended.
                if (dataPointsBuilder == null) {
                    if (!other.dataPoints.isEmpty()) {
                        if (dataPoints.isEmpty()) {
                            dataPoints = other.dataPoints;
                            bitField = (bitField & ~0x00000008);
                        } else {
                            ensureDataPointsIsMutable();
                            dataPoints.addAll(other.dataPoints);
                        }
                        r();
                    }
                } else {
                    // With a brh present, a true dataPointsBuilder.c() means the brh is discarded
                    // in favour of sharing other's list, and it is recreated only when bqp.n is
                    // set. Otherwise other's points are appended through
                    // dataPointsBuilder.a(list).
                    if (!other.dataPoints.isEmpty()) {
                        if (dataPointsBuilder.c()) {
                            dataPointsBuilder.a = null;
                            dataPointsBuilder = null;
                            dataPoints = other.dataPoints;
                            bitField = (bitField & ~0x00000008);
                            dataPointsBuilder =
                                    bqp.n
                                            ? getDataPointsFieldBuilder() : null;
                        } else {
                            dataPointsBuilder.a(other.dataPoints);
                        }
                    }
                }
                // Unknown fields from other are merged last, after every known field.
                mergeUnknownFields(other.o_2);
                r();
                return this;
            }

            /**
             * Rejects null and marks program present with bit 0x2.
             */
            public final TimedSample.Builder setProgram(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField |= 0x00000002;
                program = value;
                r();
                return this;
            }

            @Override
            public final bqp.a b(bqg.f field,
                                 Object value) {
                return addRepeatedField(field, value);
            }

            @Override
            public final bqp.a b(bro unknownFields) {
                return setUnknownFields(unknownFields);
            }

            @Override
            public final bqy.a b(bqy other) {
                return mergeFrom(other);
            }

            @Override
            public final bqz.a b(bqd input,
                                 bqm extensionRegistry)
                    throws IOException {
                return mergeFrom(input, extensionRegistry);
            }

            /**
             * Rejects null and marks source present with bit 0x4.
             */
            public final TimedSample.Builder setSource(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField |= 0x00000004;
                source = value;
                r();
                return this;
            }

            @Override
            public final bpx.a c(bro value) {
                return mergeUnknownFields(value);
            }

            @Override
            public final bpy.a c(bqd input,
                                 bqm extensionRegistry)
                    throws IOException {
                return mergeFrom(input, extensionRegistry);
            }

            /**
             * Returns the TimedSample descriptor resolved in the static block.
             */
            @Override
            public final bqg.a c() {
                return timedSampleDescriptor;
            }

            @Override
            public final bqy.a c(bqg.f field, Object value) {
                return setField(field, value);
            }

            @Override
            protected final bqp.f
            c_() {
                return
                        timedSampleAccessorTable.a(
                                TimedSample.class, Builder.class);
            }

            /**
             * Returns the Builder produced by the inherited e(), as the e(), f() and k() overrides
             * also do.
             */
            @Override
            public final Object clone() throws CloneNotSupportedException {
                return (TimedSample.Builder) super.e();
            }

            @Override
            public final bqy.a d(bqg.f field, Object value) {
                return addRepeatedField(field, value);
            }

            @Override
            public final bqy.a d(bro unknownFields) {
                return setUnknownFields(unknownFields);
            }

            /**
             * buildPartial runs first, then the message's g(). A Builder without a timestamp,
             * program or source throws c(result) here, while h() would return the incomplete
             * message.
             */
            public final TimedSample build() {
                TimedSample result = buildPartial();
                if (!result.g()) {
                    throw c(result);
                }
                return result;
            }

            @Override
            public final bqp.a e() {
                return (TimedSample.Builder) super.e();
            }

            @Override
            public final bpx.a f() {
                return (TimedSample.Builder)
                        super.e();
            }

            /**
             * The same rules as TimedSample.g(), evaluated on the Builder's current state each
             * time without caching. With a brh, each data point is read through a(i, false).
             */
            @Override
            public final boolean g() {
                if ((bitField & 0x00000001) != 0x00000001) {
                    return false;
                }
                if ((bitField & 0x00000002) != 0x00000002) {
                    return false;
                }
                if ((bitField & 0x00000004) != 0x00000004) {
                    return false;
                }
                for (int i = 0; i < (dataPointsBuilder == null ? dataPoints.size() : dataPointsBuilder.b()); i++) {
                    if (!(dataPointsBuilder == null ? dataPoints.get(i) : dataPointsBuilder.a(i, false)).g()) {
                        return false;
                    }
                }
                return true;
            }

            /**
             * h() builds without the check. i() and j() build with it.
             */
            @Override
            public final bqy h() {
                return buildPartial();
            }

            @Override
            public final bqy i() {
                return build();
            }

            @Override
            public final bqz j() {
                return build();
            }

            @Override
            public final bpy.a k() {
                return (TimedSample.Builder) super.e();
            }

            /**
             * Both o() and p() return TimedSample's default instance.
             */
            @Override
            public final bqz o() {
                return
                        TimedSample.getDefaultInstance();
            }

            @Override
            public final bqy p() {
                return
                        TimedSample.getDefaultInstance();
            }
        }
    }

    /**
     * Shared by DataPoint and its Builder. It adds no methods of its own.
     */
    public interface DataPointOrBuilder
            extends brb {
    }

    /**
     * Immutable measurement with a name (field 1), a string value (field 2), an int sample size
     * (field 3) and a Type enum stored as its number (field 4). All four are required by g(). It
     * has no repeated fields, so there is no list handling here.
     */
    public static final class DataPoint
            extends bqp
            implements DataPointOrBuilder {
        /**
         * Each call to a(input, registry) returns a new DataPoint from the parsing constructor.
         * TimedSample's parser uses it for every tag-34 record.
         */
        @Deprecated
        public static final bre<DataPoint> PARSER =
                new bpz<DataPoint>() {
                    @Override
                    public final DataPoint a(bqd input, bqm extensionRegistry)
                            throws bqr {
                        return new DataPoint(input, extensionRegistry);
                    }
                };
        /**
         * Has no presence bits, and sampleSize and type are zero. Builders compare against it by
         * identity to skip merging.
         */
        private static final DataPoint DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new DataPoint();
        }

        /**
         * Both are package-private and read directly by Builder.mergeFrom and equals. type holds a
         * number that forNumber accepted while parsing, or one stored by setType.
         */
        int sampleSize;
        int type;
        /**
         * Presence bits: 0x1 name, 0x2 value, 0x4 sample size, 0x8 type.
         */
        private int bitField;
        /**
         * Hold a String or a raw bqc, converted lazily by the getters. They are volatile so a
         * cached String is visible across threads.
         */
        private volatile Object name;
        private volatile Object value;
        private byte memoizedIsInitialized = -1;

        private DataPoint() {
            name = "";
            value = "";
            sampleSize = 0;
            type = 0;
        }

        /**
         * Reads tags until 0 or until the inherited a(...) returns false. Tags 10 and 18 are
         * strings 1 and 2, while 24 (3*8 + 0) and 32 (4*8 + 0) are numeric fields 3 and 4. There
         * are no lists, so nothing needs wrapping afterwards.
         */
        private DataPoint(bqd input, bqm extensionRegistry)
                throws bqr {
            this();
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            bro.a unknownFields =
                    bro.a();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.a();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 10: {
                            bqc bs = input.l();
                            bitField |= 1;
                            name = bs;
                            break;
                        }
                        case 18: {
                            bqc bs = input.l();
                            bitField |= 2;
                            value = bs;
                            break;
                        }
                        // Sets the sample size and its bit. A repeated tag 24 overwrites the
                        // earlier value.
                        case 24: {
                            bitField |= 4;
                            sampleSize = input.f();
                            break;
                        }
                        // The local value shadows the field of the same name, so the type is
                        // written through this.type. A number forNumber does not know, for example
                        // 7, goes to unknownFields under field 4 instead. type then stays 0 and
                        // bit 0x8 stays clear, so g() fails on hasType().
                        case 32: {
                            int value = input.n();
                            @SuppressWarnings("deprecation")
                            Type valueEnum = Type.forNumber(value);
                            if (valueEnum == null) {
                                unknownFields.a(4, value);
                            } else {
                                bitField |= 8;
                                this.type = value;
                            }
                            break;
                        }
                        // Other tags go to the inherited handler with the unknownFields builder,
                        // and a false result ends the loop.
                        default: {
                            if (!a(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                    }
                }
            } catch (bqr e) {
                e.a = this;
                throw e;
            } catch (IOException e) {
                bqr exception = new bqr(e);
                exception.a = this;
                throw exception;
            } finally {
                this.o_2 = unknownFields.a();
                J();
            }
        }

        /**
         * Fields stay at Java defaults until Builder.buildPartial assigns them.
         */
        private DataPoint(bqp.a<?> builder) {
            super(builder);
        }

        /**
         * Returns an empty Builder, because the default instance skips merging in toBuilder.
         */
        public static DataPoint.Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static DataPoint getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Converts a stored bqc with bs.c(). The String is cached back into the field only when
         * bs.d() is true.
         */
        private String getName() {
            Object ref = name;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                bqc bs =
                        (bqc) ref;
                String s = bs.c();
                if (bs.d()) {
                    name = s;
                }
                return s;
            }
        }

        /**
         * Same lazy conversion and conditional caching as getName, for the value field.
         */
        private String getValue() {
            Object ref = value;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                bqc bs =
                        (bqc) ref;
                String s = bs.c();
                if (bs.d()) {
                    value = s;
                }
                return s;
            }
        }

        /**
         * The default instance gives a fresh Builder. Any other instance gives one merged from all
         * present fields.
         */
        private DataPoint.Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new DataPoint.Builder() : new DataPoint.Builder().mergeFrom(this);
        }

        /**
         * A new empty Builder attached to parent. This message's fields are not copied into it.
         */
        @Override
        protected final bqy.a a(
                bqp.b parent) {
            DataPoint.Builder builder =
                    new DataPoint.Builder(parent);
            return builder;
        }

        @Override
        public final bro a() {
            return o_2;
        }

        /**
         * Writes each field in order 1 to 4 only if its bit is set, then the unknown fields. type
         * is written as its stored number.
         */
        @Override
        public final void a(bqe output)
                throws IOException {
            if ((bitField & 0x00000001) == 0x00000001) {
                bqp.a(output, 1, name);
            }
            if ((bitField & 0x00000002) == 0x00000002) {
                bqp.a(output, 2, value);
            }
            if ((bitField & 0x00000004) == 0x00000004) {
                output.b(3, sampleSize);
            }
            if ((bitField & 0x00000008) == 0x00000008) {
                output.b(4, type);
            }
            o_2.a(output);
        }

        /**
         * Returns the shared table for DataPoint and its Builder, the same call as Builder.c_().
         */
        @Override
        protected final bqp.f
        a_() {
            return
                    dataPointAccessorTable.a(
                            DataPoint.class, Builder.class);
        }

        /**
         * Each has* check reads a single bit of bitField, so a zero sample size or a COUNTER type
         * still counts as present once set.
         */
        public final boolean hasName() {
            return (bitField & 0x00000001) == 0x00000001;
        }

        public final boolean hasValue() {
            return (bitField & 0x00000002) == 0x00000002;
        }

        public final boolean hasSampleSize() {
            return (bitField & 0x00000004) == 0x00000004;
        }

        /**
         * Fields are compared in order 1 to 4: presence must agree, and values must be equal where
         * present. Strings are compared as text and ints numerically. Unknown fields must be equal
         * too. Non-DataPoint objects go to super.equals.
         */
        @Override
        public final boolean equals(final Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof DataPoint)) {
                return super.equals(o);
            }
            DataPoint other = (DataPoint) o;

            boolean result = true;
            result = result && (hasName() == other.hasName());
            if (hasName()) {
                result = result && getName()
                        .equals(other.getName());
            }
            result = result && (hasValue() == other.hasValue());
            if (hasValue()) {
                result = result && getValue()
                        .equals(other.getValue());
            }
            result = result && (hasSampleSize() == other.hasSampleSize());
            if (hasSampleSize()) {
                result = result && (sampleSize
                        == other.sampleSize);
            }
            result = result && (hasType() == other.hasType());
            if (hasType()) {
                result = result && (type == other.type);
            }
            result = result && o_2.equals(other.o_2);
            return result;
        }

        public final boolean hasType() {
            return (bitField & 0x00000008) == 0x00000008;
        }

        /**
         * Every one of the four fields must be present, and the first absent one caches 0. There
         * are no nested messages to check.
         */
        @Override
        public final boolean g() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            if (!hasName()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasValue()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasSampleSize()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasType()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Sums the sizes of the present fields and the unknown fields, caching the total in d_2,
         * where -1 means not computed. The two int fields are measured by different bqe helpers, d
         * for field 3 and e for field 4, mirroring the different output calls used in a(bqe).
         */
        @Override
        public final int h() {
            int size = d_2;
            if (size != -1) return size;

            size = 0;
            if ((bitField & 0x00000001) == 0x00000001) {
                size += bqp.a(1, name);
            }
            if ((bitField & 0x00000002) == 0x00000002) {
                size += bqp.a(2, value);
            }
            if ((bitField & 0x00000004) == 0x00000004) {
                size += bqe
                        .d(3, sampleSize);
            }
            if ((bitField & 0x00000008) == 0x00000008) {
                size += bqe
                        .e(4, type);
            }
            size += o_2.h();
            d_2 = size;
            return size;
        }

        /**
         * Same scheme as the other hashCode methods. The two int fields enter as their raw values,
         * so with only sampleSize n set the hash is 29*(53*(37*(19*41 + d) + 3) + n) + u. The
         * result is cached in e_2, where 0 means not computed.
         */
        @Override
        public final int hashCode() {
            if (e_2 != 0) return e_2;

            int hash = 41;
            hash = (19 * hash) + dataPointDescriptor.hashCode();
            if (hasName()) {
                hash = (37 * hash) + 1;
                hash = (53 * hash) + getName().hashCode();
            }
            if (hasValue()) {
                hash = (37 * hash) + 2;
                hash = (53 * hash) + getValue().hashCode();
            }
            if (hasSampleSize()) {
                hash = (37 * hash) + 3;
                hash = (53 * hash) + sampleSize;
            }
            if (hasType()) {
                hash = (37 * hash) + 4;
                hash = (53 * hash) + type;
            }
            hash = (29 * hash) + o_2.hashCode();
            e_2 = hash;
            return hash;
        }

        /**
         * Returns the shared PARSER.
         */
        @Override
        public final bre<DataPoint> k() {
            return PARSER;
        }

        /**
         * l() and n() copy this message into a new Builder, and m() starts empty.
         */
        @Override
        public final bqy.a l() {
            return toBuilder();
        }

        @Override
        public final bqy.a m() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        @Override
        public final bqz.a n() {
            return toBuilder();
        }

        @Override
        public final bqz o() {
            return DEFAULT_INSTANCE;
        }

        @Override
        public final bqy p() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Mutable form of DataPoint with one presence bit per field. It has no repeated fields and
         * no field builders.
         */
        public static final class Builder extends
                bqp.a
                implements DataPointOrBuilder {
            private int bitField;
            private int sampleSize;
            private Object name = "";
            private Object value = "";
            /**
             * Starts at 0, the number forNumber maps to COUNTER, but it is not present until
             * setType or a merge sets bit 0x8.
             */
            private int type = 0;

            /**
             * Both constructors call maybeForceBuilderInitialization, which has nothing to create
             * for this type.
             */
            private Builder() {
                super();
                maybeForceBuilderInitialization();
            }

            private Builder(
                    bqp.b parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (bqp
                        .n) {
                }
            }

            /**
             * Parses with DataPoint.PARSER and merges the result. On failure, the partial message
             * from e.a is merged in the finally block before the result of e.a() is thrown.
             */
            private DataPoint.Builder mergeFrom(
                    bqd input,
                    bqm extensionRegistry)
                            throws IOException {
                DataPoint parsedMessage = null;
                try {
                    parsedMessage = DataPoint.PARSER.a(input, extensionRegistry);
                } catch (bqr e) {
                    parsedMessage = (DataPoint) e.a;
                    throw e.a();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Typed merge for a DataPoint, and the inherited super.a(other) for anything else.
             */
            private DataPoint.Builder mergeFrom(bqy other) {
                if (other instanceof DataPoint) {
                    return mergeFrom((DataPoint) other);
                } else {
                    super.a(other);
                    return this;
                }
            }

            /**
             * Wrappers casting the inherited results back to DataPoint.Builder for the routing
             * overrides.
             */
            private DataPoint.Builder addRepeatedField(bqg.f field,
                                                       Object value) {
                return (DataPoint.Builder)
                        super.b(field, value);
            }

            private DataPoint.Builder setUnknownFields(bro unknownFields) {
                return
                        (DataPoint.Builder) super.b(unknownFields);
            }

            private DataPoint.Builder setField(bqg.f field, Object value) {
                return (DataPoint.Builder)
                        super.a(field, value);
            }

            private DataPoint.Builder mergeUnknownFields(bro unknownFields) {
                return
                        (DataPoint.Builder) super.a(unknownFields);
            }

            /**
             * Copies all four values whatever their bits and carries over bits 0x1 to 0x8, with no
             * required-field check. Nothing here is shared mutably with the message, since the
             * fields are strings, bqc values and ints.
             */
            private DataPoint buildPartial() {
                DataPoint result = new DataPoint(this);
                int from_bitField = bitField;
                int to_bitField = 0;
                if ((from_bitField & 0x00000001) ==
                        0x00000001) {
                    to_bitField |= 0x00000001;
                }
                result.name = name;
                if ((from_bitField & 0x00000002) ==
                        0x00000002) {
                    to_bitField |= 0x00000002;
                }
                result.value = value;
                if ((from_bitField & 0x00000004) ==
                        0x00000004) {
                    to_bitField |= 0x00000004;
                }
                result.sampleSize = sampleSize;
                if ((from_bitField & 0x00000008) ==
                        0x00000008) {
                    to_bitField |= 0x00000008;
                }
                result.type = type;
                result.bitField = to_bitField;
                m();
                return result;
            }

            /**
             * The a/b/c/d overrides below route to the stream merge, the message merge, setField,
             * addRepeatedField and the two unknown-field helpers.
             */
            @Override
            public final bpx.a a(bqd input,
                                 bqm extensionRegistry)
                    throws IOException {
                return mergeFrom(input, extensionRegistry);
            }

            @Override
            public final bpx.a a(bqy other) {
                return mergeFrom(other);
            }

            @Override
            public final bqp.a a(bqg.f field, Object value) {
                return setField(field, value);
            }

            @Override
            public final bqp.a a(bro unknownFields) {
                return mergeUnknownFields(unknownFields);
            }

            /**
             * Any int, including 0 or a negative value, is accepted and marks the field present.
             */
            public final DataPoint.Builder setSampleSize(int value) {
                bitField |= 0x00000004;
                sampleSize = value;
                r();
                return this;
            }

            /**
             * Null is refused. The enum's number is stored rather than the constant, for example 2
             * for DISCRETE, and bit 0x8 is set.
             */
            public final DataPoint.Builder setType(Type value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField |= 0x00000008;
                type = value.value;
                r();
                return this;
            }

            /**
             * The default instance is skipped. Each present field of other overwrites this
             * Builder's value, so the last merge wins. The type passes through forNumber and
             * setType, falling back to COUNTER when forNumber returns null. Unknown fields are
             * merged last.
             */
            public final DataPoint.Builder mergeFrom(DataPoint other) {
                if (other == DataPoint.getDefaultInstance()) {
                    return this;
                }
                if (other.hasName()) {
                    bitField |= 0x00000001;
                    name = other.name;
                    r();
                }
                if (other.hasValue()) {
                    bitField |= 0x00000002;
                    value = other.value;
                    r();
                }
                if (other.hasSampleSize()) {
                    setSampleSize(other.sampleSize);
                }
                if (other.hasType()) {
                    Type otherType = Type.forNumber(other.type);
                    setType(otherType == null ? Type.COUNTER : otherType);
                }
                mergeUnknownFields(other.o_2);
                r();
                return this;
            }

            /**
             * Rejects null and marks the name present with bit 0x1.
             */
            public final DataPoint.Builder setName(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField |= 0x00000001;
                name = value;
                r();
                return this;
            }

            @Override
            public final bqp.a b(bqg.f field,
                                 Object value) {
                return addRepeatedField(field, value);
            }

            @Override
            public final bqp.a b(bro unknownFields) {
                return setUnknownFields(unknownFields);
            }

            @Override
            public final bqy.a b(bqy other) {
                return mergeFrom(other);
            }

            @Override
            public final bqz.a b(bqd input,
                                 bqm extensionRegistry)
                    throws IOException {
                return mergeFrom(input, extensionRegistry);
            }

            /**
             * Rejects null and marks the value present with bit 0x2. The parameter shadows the
             * field, hence the this.value assignment.
             */
            public final DataPoint.Builder setValue(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField |= 0x00000002;
                this.value = value;
                r();
                return this;
            }

            @Override
            public final bpx.a c(bro value) {
                return mergeUnknownFields(value);
            }

            @Override
            public final bpy.a c(bqd input,
                                 bqm extensionRegistry)
                    throws IOException {
                return mergeFrom(input, extensionRegistry);
            }

            /**
             * Returns the DataPoint descriptor resolved in the static block.
             */
            @Override
            public final bqg.a c() {
                return dataPointDescriptor;
            }

            @Override
            public final bqy.a c(bqg.f field, Object value) {
                return setField(field, value);
            }

            @Override
            protected final bqp.f
            c_() {
                return
                        dataPointAccessorTable.a(
                                DataPoint.class, Builder.class);
            }

            /**
             * Returns the Builder produced by the inherited e(), as the e(), f() and k() overrides
             * do.
             */
            @Override
            public final Object clone() throws CloneNotSupportedException {
                return (DataPoint.Builder) super.e();
            }

            @Override
            public final bqy.a d(bqg.f field, Object value) {
                return addRepeatedField(field, value);
            }

            @Override
            public final bqy.a d(bro unknownFields) {
                return setUnknownFields(unknownFields);
            }

            /**
             * Throws c(result) unless all four fields were set. For example, a Builder with name,
             * value and sample size but no setType fails here, while h() would still return the
             * partial message.
             */
            public final DataPoint build() {
                DataPoint result = buildPartial();
                if (!result.g()) {
                    throw c(result);
                }
                return result;
            }

            @Override
            public final bqp.a e() {
                return (DataPoint.Builder) super.e();
            }

            @Override
            public final bpx.a f() {
                return (DataPoint.Builder)
                        super.e();
            }

            /**
             * Checks the four presence bits in field order on the Builder's current state, without
             * caching.
             */
            @Override
            public final boolean g() {
                if ((bitField & 0x00000001) != 0x00000001) {
                    return false;
                }
                if ((bitField & 0x00000002) != 0x00000002) {
                    return false;
                }
                if ((bitField & 0x00000004) != 0x00000004) {
                    return false;
                }
                return (bitField & 0x00000008) == 0x00000008;
            }

            /**
             * h() skips the required-field check. i() and j() go through build.
             */
            @Override
            public final bqy h() {
                return buildPartial();
            }

            @Override
            public final bqy i() {
                return build();
            }

            @Override
            public final bqz j() {
                return build();
            }

            @Override
            public final bpy.a k() {
                return (DataPoint.Builder) super.e();
            }

            /**
             * Both o() and p() return DataPoint's default instance.
             */
            @Override
            public final bqz o() {
                return
                        DataPoint.getDefaultInstance();
            }

            @Override
            public final bqy p() {
                return
                        DataPoint.getDefaultInstance();
            }
        }

        /**
         * The four kinds a DataPoint can carry, each tied to the number stored in the type field
         * and written as field 4. Only numbers 0 to 3 are recognized.
         */
        public enum Type implements
                brf {
            COUNTER(0),
            TIMER(1),
            DISCRETE(2),
            CLICKSTREAM(3),;
            private static final bqq.b<Type> internalValueMap =
                    new bqq.b<Type>() {
                    };
            private static final Type[] VALUES = values();
            /**
             * The number stored and written for this constant. setType copies it into the Builder.
             */
            final int value;

            Type(int value) {
                this.value = value;
            }

            /**
             * Maps 0 to COUNTER, 1 to TIMER, 2 to DISCRETE and 3 to CLICKSTREAM, and returns null
             * for any other number, including negatives. The parser treats null as "keep aside in
             * unknown fields", and Builder.mergeFrom treats it as COUNTER.
             */
            @Deprecated
            public static Type forNumber(int value) {
                switch (value) {
                    case 0:
                        return COUNTER;
                    case 1:
                        return TIMER;
                    case 2:
                        return DISCRETE;
                    case 3:
                        return CLICKSTREAM;
                    default:
                        return null;
                }
            }

            /**
             * Returns the constant's number, the same value setType stores.
             */
            @Override
            public final int n_() {
                return value;
            }
        }
    }

    /**
     * Shared by MetadataEntry and its Builder. It adds no methods of its own.
     */
    public interface MetadataEntryOrBuilder
            extends brb {
    }

    /**
     * Immutable key/value pair of two required strings, key as field 1 and value as field 2.
     * Appears as an element of DeviceMetrics' metadata list.
     */
    public static final class MetadataEntry
            extends bqp
            implements MetadataEntryOrBuilder {
        /**
         * Each call to a(input, registry) returns a new MetadataEntry from the parsing
         * constructor. DeviceMetrics' parser uses it for every tag-34 record.
         */
        @Deprecated
        public static final bre<MetadataEntry> PARSER =
                new bpz<MetadataEntry>() {
                    @Override
                    public final MetadataEntry a(bqd input, bqm extensionRegistry)
                            throws bqr {
                        return new MetadataEntry(input, extensionRegistry);
                    }
                };
        /**
         * Has no presence bits. Builders test for it by identity to skip merging.
         */
        private static final MetadataEntry DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new MetadataEntry();
        }

        /**
         * Presence bits: 0x1 key, 0x2 value.
         */
        private int bitField;
        /**
         * Each holds a String or a raw bqc from the stream, converted lazily by its getter. They
         * are volatile so a cached String is seen by other threads.
         */
        private volatile Object key;
        private volatile Object value;
        private byte memoizedIsInitialized = -1;

        private MetadataEntry() {
            key = "";
            value = "";
        }

        /**
         * Reads tags until 0 or until the inherited a(...) returns false. Tags 10 and 18 (1*8 + 2
         * and 2*8 + 2) fill key and value, and a repeat overwrites the earlier one.
         */
        private MetadataEntry(bqd input, bqm extensionRegistry)
                throws bqr {
            this();
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            bro.a unknownFields =
                    bro.a();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.a();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 10: {
                            bqc bs = input.l();
                            bitField |= 1;
                            key = bs;
                            break;
                        }
                        case 18: {
                            bqc bs = input.l();
                            bitField |= 2;
                            value = bs;
                            break;
                        }
                        // Other tags go to the inherited handler with the unknownFields builder,
                        // and a false result ends the loop.
                        default: {
                            if (!a(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                    }
                }
            } catch (bqr e) {
                e.a = this;
                throw e;
            } catch (IOException e) {
                bqr exception = new bqr(e);
                exception.a = this;
                throw exception;
            } finally {
                this.o_2 = unknownFields.a();
                J();
            }
        }

        /**
         * Fields stay at Java defaults until Builder.buildPartial assigns them.
         */
        private MetadataEntry(bqp.a<?> builder) {
            super(builder);
        }

        /**
         * Returns an empty Builder, because the default instance skips merging in toBuilder.
         */
        public static MetadataEntry.Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static MetadataEntry getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Converts a stored bqc with bs.c() and caches the String only when bs.d() is true.
         */
        private String getKey() {
            Object ref = key;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                bqc bs =
                        (bqc) ref;
                String s = bs.c();
                if (bs.d()) {
                    key = s;
                }
                return s;
            }
        }

        /**
         * Same lazy conversion and conditional caching as getKey, for the value field.
         */
        private String getValue() {
            Object ref = value;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                bqc bs =
                        (bqc) ref;
                String s = bs.c();
                if (bs.d()) {
                    value = s;
                }
                return s;
            }
        }

        /**
         * The default instance gives a fresh Builder. Any other instance gives one merged from its
         * present key, value and unknown fields.
         */
        private MetadataEntry.Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new MetadataEntry.Builder() : new MetadataEntry.Builder().mergeFrom(this);
        }

        /**
         * A new empty Builder attached to parent. This entry's fields are not copied into it.
         */
        @Override
        protected final bqy.a a(
                bqp.b parent) {
            MetadataEntry.Builder builder =
                    new MetadataEntry.Builder(parent);
            return builder;
        }

        @Override
        public final bro a() {
            return o_2;
        }

        /**
         * Writes key and value only when their bits are set, then the unknown fields.
         */
        @Override
        public final void a(bqe output)
                throws IOException {
            if ((bitField & 0x00000001) == 0x00000001) {
                bqp.a(output, 1, key);
            }
            if ((bitField & 0x00000002) == 0x00000002) {
                bqp.a(output, 2, value);
            }
            o_2.a(output);
        }

        /**
         * Returns the shared table for MetadataEntry and its Builder, the same call as
         * Builder.c_().
         */
        @Override
        protected final bqp.f
        a_() {
            return
                    metadataEntryAccessorTable.a(
                            MetadataEntry.class, Builder.class);
        }

        public final boolean hasKey() {
            return (bitField & 0x00000001) == 0x00000001;
        }

        public final boolean hasValue() {
            return (bitField & 0x00000002) == 0x00000002;
        }

        /**
         * Equal when key and value agree in presence and, where present, in text, and the unknown
         * fields are equal. Other types go to super.equals.
         */
        @Override
        public final boolean equals(final Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof MetadataEntry)) {
                return super.equals(o);
            }
            MetadataEntry other = (MetadataEntry) o;

            boolean result = true;
            result = result && (hasKey() == other.hasKey());
            if (hasKey()) {
                result = result && getKey()
                        .equals(other.getKey());
            }
            result = result && (hasValue() == other.hasValue());
            if (hasValue()) {
                result = result && getValue()
                        .equals(other.getValue());
            }
            result = result && o_2.equals(other.o_2);
            return result;
        }

        /**
         * Both key and value are required. An entry with only a key caches 0, which also makes the
         * enclosing DeviceMetrics fail its g().
         */
        @Override
        public final boolean g() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            if (!hasKey()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasValue()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Sums the sizes of the present strings and the unknown fields, cached in d_2, where -1
         * means not yet computed.
         */
        @Override
        public final int h() {
            int size = d_2;
            if (size != -1) return size;

            size = 0;
            if ((bitField & 0x00000001) == 0x00000001) {
                size += bqp.a(1, key);
            }
            if ((bitField & 0x00000002) == 0x00000002) {
                size += bqp.a(2, value);
            }
            size += o_2.h();
            d_2 = size;
            return size;
        }

        /**
         * Same scheme as the other hashCode methods, over fields 1 and 2 and the unknown fields.
         * The result is cached in e_2, where 0 means not yet computed.
         */
        @Override
        public final int hashCode() {
            if (e_2 != 0) return e_2;

            int hash = 41;
            hash = (19 * hash) + metadataEntryDescriptor.hashCode();
            if (hasKey()) {
                hash = (37 * hash) + 1;
                hash = (53 * hash) + getKey().hashCode();
            }
            if (hasValue()) {
                hash = (37 * hash) + 2;
                hash = (53 * hash) + getValue().hashCode();
            }
            hash = (29 * hash) + o_2.hashCode();
            e_2 = hash;
            return hash;
        }

        /**
         * Returns the shared PARSER.
         */
        @Override
        public final bre<MetadataEntry> k() {
            return PARSER;
        }

        /**
         * l() and n() copy this entry into a new Builder, and m() starts empty.
         */
        @Override
        public final bqy.a l() {
            return toBuilder();
        }

        @Override
        public final bqy.a m() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        @Override
        public final bqz.a n() {
            return toBuilder();
        }

        @Override
        public final bqz o() {
            return DEFAULT_INSTANCE;
        }

        @Override
        public final bqy p() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Mutable form of MetadataEntry with one presence bit each for key and value. It has no
         * repeated fields.
         */
        public static final class Builder extends
                bqp.a
                implements MetadataEntryOrBuilder {
            private int bitField;
            private Object key = "";
            private Object value = "";

            /**
             * Both constructors call maybeForceBuilderInitialization, which has nothing to create
             * for this type.
             */
            private Builder() {
                super();
                maybeForceBuilderInitialization();
            }

            private Builder(
                    bqp.b parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (bqp
                        .n) {
                }
            }

            /**
             * Parses with MetadataEntry.PARSER and merges the result. On failure, the partial
             * entry from e.a is merged in the finally block before the result of e.a() is thrown.
             */
            private MetadataEntry.Builder mergeFrom(
                    bqd input,
                    bqm extensionRegistry)
                            throws IOException {
                MetadataEntry parsedMessage = null;
                try {
                    parsedMessage = MetadataEntry.PARSER.a(input, extensionRegistry);
                } catch (bqr e) {
                    parsedMessage = (MetadataEntry) e.a;
                    throw e.a();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Typed merge for a MetadataEntry, and the inherited super.a(other) for any other
             * message.
             */
            private MetadataEntry.Builder mergeFrom(bqy other) {
                if (other instanceof MetadataEntry) {
                    return mergeFrom((MetadataEntry) other);
                } else {
                    super.a(other);
                    return this;
                }
            }

            /**
             * Wrappers that cast the inherited results back to MetadataEntry.Builder for the
             * routing overrides.
             */
            private MetadataEntry.Builder addRepeatedField(bqg.f field,
                                                           Object value) {
                return (MetadataEntry.Builder)
                        super.b(field, value);
            }

            private MetadataEntry.Builder setUnknownFields(bro unknownFields) {
                return
                        (MetadataEntry.Builder) super.b(unknownFields);
            }

            private MetadataEntry.Builder setField(bqg.f field, Object value) {
                return (MetadataEntry.Builder)
                        super.a(field, value);
            }

            private MetadataEntry.Builder mergeUnknownFields(bro unknownFields) {
                return
                        (MetadataEntry.Builder) super.a(unknownFields);
            }

            /**
             * Copies key and value whatever their bits and carries over bits 0x1 and 0x2, with no
             * required-field check.
             */
            private MetadataEntry buildPartial() {
                MetadataEntry result = new MetadataEntry(this);
                int from_bitField = bitField;
                int to_bitField = 0;
                if ((from_bitField & 0x00000001) ==
                        0x00000001) {
                    to_bitField |= 0x00000001;
                }
                result.key = key;
                if ((from_bitField & 0x00000002) ==
                        0x00000002) {
                    to_bitField |= 0x00000002;
                }
                result.value = value;
                result.bitField = to_bitField;
                m();
                return result;
            }

            /**
             * The a/b/c/d overrides below route to the stream merge, the message merge, setField,
             * addRepeatedField and the two unknown-field helpers.
             */
            @Override
            public final bpx.a a(bqd input,
                                 bqm extensionRegistry)
                    throws IOException {
                return mergeFrom(input, extensionRegistry);
            }

            @Override
            public final bpx.a a(bqy other) {
                return mergeFrom(other);
            }

            @Override
            public final bqp.a a(bqg.f field, Object value) {
                return setField(field, value);
            }

            @Override
            public final bqp.a a(bro unknownFields) {
                return mergeUnknownFields(unknownFields);
            }

            /**
             * The default instance is skipped. A present key or value in other replaces this
             * Builder's, so the last merge wins. Unknown fields are merged last.
             */
            public final MetadataEntry.Builder mergeFrom(MetadataEntry other) {
                if (other == MetadataEntry.getDefaultInstance()) {
                    return this;
                }
                if (other.hasKey()) {
                    bitField |= 0x00000001;
                    key = other.key;
                    r();
                }
                if (other.hasValue()) {
                    bitField |= 0x00000002;
                    value = other.value;
                    r();
                }
                mergeUnknownFields(other.o_2);
                r();
                return this;
            }

            /**
             * Rejects null and marks the key present with bit 0x1.
             */
            public final MetadataEntry.Builder setKey(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField |= 0x00000001;
                key = value;
                r();
                return this;
            }

            @Override
            public final bqp.a b(bqg.f field,
                                 Object value) {
                return addRepeatedField(field, value);
            }

            @Override
            public final bqp.a b(bro unknownFields) {
                return setUnknownFields(unknownFields);
            }

            @Override
            public final bqy.a b(bqy other) {
                return mergeFrom(other);
            }

            @Override
            public final bqz.a b(bqd input,
                                 bqm extensionRegistry)
                    throws IOException {
                return mergeFrom(input, extensionRegistry);
            }

            /**
             * Rejects null and marks the value present with bit 0x2. The parameter shadows the
             * field, hence this.value.
             */
            public final MetadataEntry.Builder setValue(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField |= 0x00000002;
                this.value = value;
                r();
                return this;
            }

            @Override
            public final bpx.a c(bro value) {
                return mergeUnknownFields(value);
            }

            @Override
            public final bpy.a c(bqd input,
                                 bqm extensionRegistry)
                    throws IOException {
                return mergeFrom(input, extensionRegistry);
            }

            /**
             * Returns the MetadataEntry descriptor resolved in the static block.
             */
            @Override
            public final bqg.a c() {
                return metadataEntryDescriptor;
            }

            @Override
            public final bqy.a c(bqg.f field, Object value) {
                return setField(field, value);
            }

            @Override
            protected final bqp.f
            c_() {
                return
                        metadataEntryAccessorTable.a(
                                MetadataEntry.class, Builder.class);
            }

            /**
             * Returns the Builder produced by the inherited e(), as the e(), f() and k() overrides
             * do.
             */
            @Override
            public final Object clone() throws CloneNotSupportedException {
                return (MetadataEntry.Builder) super.e();
            }

            @Override
            public final bqy.a d(bqg.f field, Object value) {
                return addRepeatedField(field, value);
            }

            @Override
            public final bqy.a d(bro unknownFields) {
                return setUnknownFields(unknownFields);
            }

            /**
             * Throws c(result) unless both key and value were set. For example, setKey alone is
             * enough for h() to return an entry, but not for build().
             */
            public final MetadataEntry build() {
                MetadataEntry result = buildPartial();
                if (!result.g()) {
                    throw c(result);
                }
                return result;
            }

            @Override
            public final bqp.a e() {
                return (MetadataEntry.Builder) super.e();
            }

            @Override
            public final bpx.a f() {
                return (MetadataEntry.Builder)
                        super.e();
            }

            /**
             * Checks both presence bits on the Builder's current state, without caching.
             */
            @Override
            public final boolean g() {
                if ((bitField & 0x00000001) != 0x00000001) {
                    return false;
                }
                return (bitField & 0x00000002) == 0x00000002;
            }

            /**
             * h() skips the required-field check. i() and j() go through build.
             */
            @Override
            public final bqy h() {
                return buildPartial();
            }

            @Override
            public final bqy i() {
                return build();
            }

            @Override
            public final bqz j() {
                return build();
            }

            @Override
            public final bpy.a k() {
                return (MetadataEntry.Builder) super.e();
            }

            /**
             * Both o() and p() return MetadataEntry's default instance.
             */
            @Override
            public final bqz o() {
                return
                        MetadataEntry.getDefaultInstance();
            }

            @Override
            public final bqy p() {
                return
                        MetadataEntry.getDefaultInstance();
            }
        }
    }
}
