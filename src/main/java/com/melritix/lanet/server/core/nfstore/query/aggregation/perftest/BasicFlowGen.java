/*
 * Generates synthetic NetFlow v9 flow data for performance tests, either as a stream of DataRecord
 * objects or as an iterator of raw flow packets. Every record is built by
 * buildRandomBasicFlowRecordBuffer against one fixed 20-field template and then read back through
 * DataRecord.interpret, so the byte layout written and the template must stay in step. Records
 * come in two orderings: CHRONOLOGICAL uses a lambda with a shared counter, and FLOWSTORE uses
 * FlowStoreDataRecordGenerator, which spreads a precomputed block of timestamps across exporters
 * and emits them exporter by exporter. All randomness is drawn from a SplittableRandom passed in
 * by the caller, so a fixed seed gives a repeatable stream, and main runs one timing benchmark.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.perftest;

import cern.colt.list.LongArrayList;

import com.melritix.commons.collection.AbstractIterator;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.commons.lang.MutableLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.NetflowDataType;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.node.distribution.flow.RawFlowStoreSchemaManager;
import com.melritix.lanet.server.core.tech.flow.data.packetbuilder.NF9PacketBuilder;
import com.melritix.lanet.server.core.tech.flow.data.packetbuilder.PacketBuilder;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.SplittableRandom;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements generators to produce test {@link com.melritix.lanet.commons.core.tech.flow.data.DataRecord flow data records}
 * and flow packets.
 */
class BasicFlowGen {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Every info element id below and the template are resolved against this version, so changing
     * it changes the whole record layout.
     */
    private static final FlowVersion FLOW_VERSION = FlowVersion.NETFLOW_V9;

    /**
     * Static initializers run in textual order, so these ids must stay declared above
     * BARE_TEMPLATE; createBasicFlowTemplate reads them and would see null fields if it ran first.
     */
    private static final InfoElementId IPV4_SRC_ADDR = getInfoElementId(SnmpInfoElements.IPV4_SRC_ADDR);
    private static final InfoElementId IPV4_DST_ADDR = getInfoElementId(SnmpInfoElements.IPV4_DST_ADDR);
    private static final InfoElementId IPV4_NEXT_HOP = getInfoElementId(SnmpInfoElements.IPV4_NEXT_HOP);
    private static final InfoElementId INTERFACE_INDEX = getInfoElementId(SnmpInfoElements.INTERFACE_INDEX);
    private static final InfoElementId OUTPUT_SNMP = getInfoElementId(SnmpInfoElements.OUTPUT_SNMP);
    private static final InfoElementId OUT_PKTS = getInfoElementId(SnmpInfoElements.OUT_PKTS);
    private static final InfoElementId OUT_BYTES = getInfoElementId(SnmpInfoElements.OUT_BYTES);
    private static final InfoElementId FIRST_SWITCHED = getInfoElementId(SnmpInfoElements.FIRST_SWITCHED);
    private static final InfoElementId LAST_SWITCHED = getInfoElementId(SnmpInfoElements.LAST_SWITCHED);
    private static final InfoElementId L4_SRC_PORT = getInfoElementId(SnmpInfoElements.L4_SRC_PORT);
    private static final InfoElementId L4_DST_PORT = getInfoElementId(SnmpInfoElements.L4_DST_PORT);
    private static final InfoElementId TCP_FLAGS = getInfoElementId(SnmpInfoElements.TCP_FLAGS);
    private static final InfoElementId PROTOCOL = getInfoElementId(SnmpInfoElements.PROTOCOL);
    private static final InfoElementId DST_TOS = getInfoElementId(SnmpInfoElements.DST_TOS);
    private static final InfoElementId SRC_AS = getInfoElementId(SnmpInfoElements.SRC_AS);
    private static final InfoElementId DST_AS = getInfoElementId(SnmpInfoElements.DST_AS);
    private static final InfoElementId SRC_MASK = getInfoElementId(SnmpInfoElements.SRC_MASK);
    private static final InfoElementId DST_MASK = getInfoElementId(SnmpInfoElements.DST_MASK);
    private static final InfoElementId APPLICATION_NAME = getInfoElementId(SnmpInfoElements.APPLICATION_NAME);
    private static final InfoElementId DIRECTION = getInfoElementId(SnmpInfoElements.DIRECTION);

    /**
     * Pool settings for the application name field: APPLICATION_NAME_COUNT names, each
     * APPLICATION_NAME_LENGTH lowercase letters long. The length also matches the 16-byte
     * APPLICATION_NAME field width and the width passed to writeFieldValue.
     */
    private static final String APPLICATION_NAME_CHARS = "abcdefghijklmnopqrstuvwxyz";
    private static final int APPLICATION_NAME_LENGTH = 16;
    private static final int APPLICATION_NAME_COUNT = 1000;

    /**
     * Field order here is the byte order buildBasicFlowRecordBuffer writes, and the template must
     * be built before TEMPLATE below uses it.
     */
    private static final BareTemplate BARE_TEMPLATE = createBasicFlowTemplate();

    /**
     * 256 is the lowest id NetFlow v9 allows for data templates; ids below it are reserved for
     * template and option flowsets.
     */
    private static final int TEMPLATE_ID = 256;
    private static final Template TEMPLATE = BARE_TEMPLATE.createTemplate(TEMPLATE_ID);

    /**
     * Number of timestamps FlowStoreDataRecordGenerator spreads across exporters each time it
     * refills its segment.
     */
    private static final int FLOWSTORE_RECORDS_PER_SEGMENT_256MB = 4_427_643;

    private BasicFlowGen() { }

    /**
     * Returns a stateful supplier; successive get calls advance its counter and consume draws from
     * the shared random, so one instance yields one deterministic sequence for a given seed.
     */
    public static Supplier<DataRecord> getDataRecordGenerator(final SplittableRandom random,
                                                              final List<ExporterId> exporterIds,
                                                              final long startTimeMillis,
                                                              final double deltaTimeMillis,
                                                              final Ordering ordering) {
        ValidationUtils.checkNull(random);
        ValidationUtils.checkNull(exporterIds);
        ValidationUtils.checkNull(ordering);

        if (ordering.equals(Ordering.CHRONOLOGICAL)) {
            // Captured by the lambda and shared across all its calls; it is the only thing that
            // moves time forward in this ordering.
            MutableLong recordNumber = new MutableLong(0);
            final Generator<ExporterId> exporterIdGenerator = Generators.fromList(exporterIds);
            final Generator<String> appNameGenerator = getApplicationNameGenerator(random);

            return () -> {
                try {
                    // The timestamp is computed before the increment, so the first record gets
                    // exactly startTimeMillis; the cast truncates, e.g. with start 0 and delta 0.5
                    // records 0 to 3 get times 0, 0, 1, 1.
                    long timeMillis = startTimeMillis + (long)(recordNumber.get() * deltaTimeMillis);
                    recordNumber.add(1);

                    // The exporter is drawn per record, so timestamps rise across the whole stream
                    // while exporters interleave at random.
                    ExporterId exporterId = exporterIdGenerator.generate(random);
                    BandPath<String, ExporterId> bandPath = RawFlowStoreSchemaManager.resolveInsertionPath(exporterId);
                    ImmutableByteBuffer buffer = buildRandomBasicFlowRecordBuffer(random, timeMillis, appNameGenerator);
                    return DataRecord.interpret(TEMPLATE, buffer, bandPath, timeMillis);
                } catch (InvalidDataException ide) {
                    // Supplier.get cannot throw checked exceptions, so InvalidDataException is
                    // rethrown unchecked.
                    throw new RuntimeException("", ide);
                }
            };
        }

        // Per-exporter ordering needs state beyond a single counter, so it is handled by a
        // dedicated class.
        if (ordering.equals(Ordering.FLOWSTORE)) {
            return new FlowStoreDataRecordGenerator(random, exporterIds, startTimeMillis, deltaTimeMillis);
        }

        throw new IllegalArgumentException("requested ordering not currently supported: " + ordering);
    }

    /**
     * Only CHRONOLOGICAL ordering is handled. Records are grouped into batches of up to
     * recordsPerPacket; each batch shares one band path and one timestamp, and time advances by
     * deltaTimeMillis per batch, not per record.
     */
    public static Iterator<RawFlowPacket> getPacketGenerator(final SplittableRandom random,
                                                             final List<BandPath<String, ExporterId>> bandPaths,
                                                             final long startTimeMillis,
                                                             final long deltaTimeMillis,
                                                             final int recordsPerPacket,
                                                             final int recordCount,
                                                             final Ordering ordering) {
        ValidationUtils.checkNull(random);
        ValidationUtils.checkNull(bandPaths);
        ValidationUtils.checkNull(ordering);

        if (!ordering.equals(Ordering.CHRONOLOGICAL)) {
            throw new IllegalArgumentException("requested ordering not currently supported: " + ordering);
        }

        MutableLong nextTimeMillis = new MutableLong(startTimeMillis);
        final Generator<BandPath<String, ExporterId>> bandPathGenerator = Generators.fromList(bandPaths);
        final Generator<String> appNameGenerator = getApplicationNameGenerator(random);

        final PacketBuilder packetBuilder = new NF9PacketBuilder(0);
        // FIFO queue shared by the setup loop and the iterator: packets are appended at the end
        // and handed out from index 0.
        List<RawFlowPacket> unsentPackets = new ArrayList<>();

        // don't want our initial packet broadcast time to pull prior to the start of
        // time for our data record generation
        for (BandPath<String, ExporterId> bandPath : bandPaths) {
            // One template packet is queued for every band path, ahead of any data, and the
            // builder is cleared after each so the next band path does not resend this one's
            // packets.
            packetBuilder.add(TEMPLATE);

            for (ImmutableByteBuffer packetBuffer : packetBuilder.getPackets()) {
                unsentPackets.add(new RawFlowPacket(bandPath, 0, 0, startTimeMillis, packetBuffer));
            }

            packetBuilder.clear();
        }

        return new AbstractIterator<RawFlowPacket>() {
            // Counts down by whole batches; with recordCount 25 and recordsPerPacket 10 the
            // batches are 10, 10 and 5.
            private int recordsRemaining = recordCount;

            @Override
            protected ImmutableSingleton<RawFlowPacket> fetchNext() {
                try {
                    // Queued packets are drained first; a new batch is built only when the queue
                    // is empty, and null is returned only once the queue is empty and no records
                    // remain.
                    while (true) {
                        if (!unsentPackets.isEmpty()) {
                            RawFlowPacket packet = unsentPackets.remove(0);
                            return new ImmutableSingleton<>(packet);
                        }

                        if (recordsRemaining <= 0) {
                            return null;
                        }

                        int records = Math.min(recordsRemaining, recordsPerPacket);
                        recordsRemaining -= records;

                        BandPath<String, ExporterId> bandPath = bandPathGenerator.generate(random);
                        long timeMillis = nextTimeMillis.get();
                        // Time moves forward once per batch, so every record and packet of this
                        // batch carries the same timestamp.
                        nextTimeMillis.add(deltaTimeMillis);

                        for (int i = 0; i < records; i += 1) {
                            ImmutableByteBuffer buffer = buildRandomBasicFlowRecordBuffer(random, timeMillis, appNameGenerator);
                            packetBuilder.add(DataRecord.interpret(TEMPLATE, buffer, bandPath, timeMillis));
                        }

                        // The builder may turn one batch into several packets, so all of them are
                        // queued under the batch's band path and time.
                        for (ImmutableByteBuffer packetBuffer : packetBuilder.getPackets()) {
                            unsentPackets.add(new RawFlowPacket(bandPath, 0, 0, timeMillis, packetBuffer));
                        }

                        // Clearing here keeps this batch's records out of the next batch's
                        // packets.
                        packetBuilder.clear();
                    }
                } catch (InvalidDataException ide) {
                    throw new RuntimeException("", ide);
                }
            }
        };
    }

    /**
     * CHRONOLOGICAL gives timestamps rising across all exporters; FLOWSTORE groups records by
     * exporter within each segment, with times rising inside each exporter's run.
     */
    enum Ordering {
        CHRONOLOGICAL, FLOWSTORE;
    }

    /**
     * Implements a generator capable of producing values (of type T) to be used in the generation of fake flow data.
     *
     * <p>Unlike the Supplier pattern (from jdk1.8+), in which the source of the random values is tightly bound to the
     * supplier instance, this pattern requires that the user of the generator provide they own random number generator
     * instance (typically a {@link SplittableRandom}).  This approach allows a single generator to be used repeatedly
     * (as is the case in generating a multitude of data records) in circumstances a single generator is desired to
     * produce repeatable permutations of generated values.</p>
     *
     * @param <T> the desired generated type
     */
    interface Generator<T> {
        T generate(final SplittableRandom random);

        /**
         * Calls generate size times on the same random, so the list is reproducible for a given
         * random state.
         */
        default List<T> generateList(final SplittableRandom random, int size) {
            List<T> list = new ArrayList<>(size);

            for (int i = 0; i < size; i += 1) {
                list.add(generate(random));
            }

            return list;
        }
    }

    static class Generators {
        /**
         * Creates a {@link Generator} that always produces the given {@code value}.
         */
        public static <T> Generator<T> constant(T value) {
            // Consumes no random draws, so a single-value generator leaves the caller's random
            // stream untouched.
            return random -> value;
        }

        public static <T> Generator<T> fromList(T... values) {
            return fromList(Arrays.asList(values));
        }

        public static <T> Generator<T> fromList(List<T> values) {
            // An empty list is rejected up front; a single value becomes a constant generator, so
            // choosing it draws nothing from random.
            ValidationUtils.checkEmptyCollection(values);

            return (values.size() == 1) ?
                constant(values.get(0)) : random -> values.get(random.nextInt(values.size()));
        }

        /**
         * The string length is fixed by length; each character is drawn uniformly by index from
         * chars.
         */
        public static Generator<String> string(String chars, int length) {
            return random -> {
                char[] generated = new char[length];

                for (int i = 0; i < length; i += 1) {
                    // Masking clears the sign bit so the remainder is never negative; e.g.
                    // nextInt() of -5 becomes 2147483643, which mod 26 is 19, selecting 't'. An
                    // empty chars string makes the modulo throw ArithmeticException.
                    int index = (random.nextInt() & 0x7FFFFFFF) % chars.length();
                    generated[i] = chars.charAt(index);
                }

                return new String(generated);
            };
        }
    }

    /**
     * Fills a segment by drawing a random exporter for each of FLOWSTORE_RECORDS_PER_SEGMENT_256MB
     * rising timestamps, then emits every time for exporter 0, then exporter 1, and so on. After
     * the last exporter it refills with the next block of timestamps, continuing from
     * recordNumber.
     */
    private static class FlowStoreDataRecordGenerator implements Supplier<DataRecord> {
        private final SplittableRandom random;
        private final List<ExporterId> exporterIds;
        private final int exporterCount;
        private final long startTimeMillis;
        private final double deltaTimeMillis;

        /**
         * One timestamp list per exporter, indexed like exporterIds; each list is in ascending
         * time because times are appended in increasing order.
         */
        private final List<LongArrayList> exporterTimes;
        private final Generator<String> appNameGenerator;

        /**
         * Counts timestamps generated across all segments, so each refill continues where the
         * previous one stopped.
         */
        private int recordNumber;
        /**
         * Read cursor for get: which exporter's list and which position within it comes next.
         */
        private int exporterIndex;
        private int timeIndex;

        public FlowStoreDataRecordGenerator(final SplittableRandom random,
                                            final List<ExporterId> exporterIds,
                                            final long startTimeMillis,
                                            final double deltaTimeMillis) {
            ValidationUtils.checkNull(random);
            ValidationUtils.checkNull(exporterIds);

            this.random = random;
            this.exporterIds = exporterIds;
            this.exporterCount = exporterIds.size();
            this.startTimeMillis = startTimeMillis;
            this.deltaTimeMillis = deltaTimeMillis;

            this.exporterTimes = new ArrayList<>(exporterCount);
            for (int i = 0; i < exporterCount; i += 1) {
                exporterTimes.add(new LongArrayList());
            }

            appNameGenerator = getApplicationNameGenerator(random);
            // The first segment is built here so the first get already has times to read.
            generateSegmentData();
        }

        private void generateSegmentData() {
            // Clearing keeps the lists and their capacity for reuse across segments.
            for (int exporterIndex = 0; exporterIndex < exporterCount; exporterIndex += 1) {
                exporterTimes.get(exporterIndex).clear();
            }

            for (int i = 0; i < FLOWSTORE_RECORDS_PER_SEGMENT_256MB; i += 1) {
                // SplittableRandom.nextInt throws IllegalArgumentException for a bound that is not
                // positive, so an empty exporter list fails here.
                int exporterIndex = random.nextInt(exporterCount);
                // Same time formula as the chronological generator; e.g. with three exporters and
                // draws 2, 0, 2, 1 for times t0 to t3 the lists become [t1], [t3], [t0, t2].
                long timeMillis = startTimeMillis + (long)(recordNumber * deltaTimeMillis);
                exporterTimes.get(exporterIndex).add(timeMillis);
                recordNumber += 1;
            }
        }

        @Override
        public DataRecord get() {
            try {
                ExporterId exporterId = exporterIds.get(exporterIndex);
                BandPath<String, ExporterId> bandPath = RawFlowStoreSchemaManager.resolveInsertionPath(exporterId);
                LongArrayList times = exporterTimes.get(exporterIndex);
                long timeMillis = times.get(timeIndex);
                ImmutableByteBuffer buffer = buildRandomBasicFlowRecordBuffer(random, timeMillis, appNameGenerator);
                DataRecord record = DataRecord.interpret(TEMPLATE, buffer, bandPath, timeMillis);

                timeIndex += 1;
                if (timeIndex >= times.size()) {
                    timeIndex = 0;
                    exporterIndex += 1;

                    // After the last exporter the cursor wraps to exporter 0 and the lists are
                    // refilled with the next segment of times.
                    if (exporterIndex >= exporterCount) {
                        exporterIndex = 0;
                        generateSegmentData();
                    }
                }

                return record;
            } catch (InvalidDataException ide) {
                throw new RuntimeException("", ide);
            }
        }
    }

    /**
     * Generates APPLICATION_NAME_COUNT names once, taking 16 draws per name from random, then
     * returns a generator that picks among them; creating one therefore shifts the caller's random
     * stream.
     */
    private static Generator<String> getApplicationNameGenerator(final SplittableRandom random) {
        ValidationUtils.checkNull(random);

        List<String> appNames = Generators.string(APPLICATION_NAME_CHARS, APPLICATION_NAME_LENGTH)
            .generateList(random, APPLICATION_NAME_COUNT);

        return Generators.fromList(appNames);
    }

    private static InfoElementId getInfoElementId(final InfoElement<?> infoElement) {
        ValidationUtils.checkNull(infoElement);
        // Maps the element to its id under FLOW_VERSION.
        return SnmpInfoElements.getInfoElementId(FLOW_VERSION, infoElement.getId());
    }

    /**
     * Field widths sum to 78 bytes per record; each width must match the put call used for that
     * field in buildBasicFlowRecordBuffer.
     */
    private static BareTemplate createBasicFlowTemplate() {
        return new BareTemplate.Builder(FLOW_VERSION)
            .addField(IPV4_SRC_ADDR, 4)
            .addField(IPV4_DST_ADDR, 4)
            .addField(IPV4_NEXT_HOP, 4)
            .addField(INTERFACE_INDEX, 4)
            .addField(OUTPUT_SNMP, 4)
            .addField(OUT_PKTS, 8)
            .addField(OUT_BYTES, 8)
            .addField(FIRST_SWITCHED, 4)
            .addField(LAST_SWITCHED, 4)
            .addField(L4_SRC_PORT, 2)
            .addField(L4_DST_PORT, 2)
            .addField(TCP_FLAGS, 1)
            .addField(PROTOCOL, 1)
            .addField(DST_TOS, 1)
            .addField(SRC_AS, 4)
            .addField(DST_AS, 4)
            .addField(SRC_MASK, 1)
            .addField(DST_MASK, 1)
            .addField(APPLICATION_NAME, 16)
            .addField(DIRECTION, 1)
            .build();
    }

    /**
     * Draws every field from random except the two switched times, which come from timeMillis.
     * Java evaluates arguments left to right, so draws happen in this fixed order and a seed gives
     * identical records.
     */
    private static ImmutableByteBuffer buildRandomBasicFlowRecordBuffer(final SplittableRandom random, final long timeMillis,
                                                                        final Generator<String> appNameGenerator) {
        ValidationUtils.checkNull(random);
        ValidationUtils.checkNull(appNameGenerator);

        ImmutableByteBuffer buffer = buildBasicFlowRecordBuffer(
            random.nextInt(0x10000),            // sourceAddress
            random.nextInt(0x10000),            // destAddress
            random.nextInt(0x100),              // nextHopAddress
            random.nextInt(0x40),               // inInterface
            random.nextInt(0x40),               // outInterface
            random.nextInt(0x40),               // outPackets
            random.nextInt(0x04000000),         // outBytes
            (int)(timeMillis - 1000),           // firstSwitched
            (int)(timeMillis),                  // lastSwitched
            random.nextInt(0x4000),             // sourcePort
            random.nextInt(0x0400),             // destPort
            (byte)random.nextInt(0x40),         // tcpFlags
            (byte)random.nextInt(0x40),         // protocol
            (byte)random.nextInt(0x20),         // destTos
            random.nextInt(0x20),               // sourceAs
            random.nextInt(0x20),               // destAs
            (byte)random.nextInt(0x08),         // sourceMask
            (byte)random.nextInt(0x08),         // destMask
            appNameGenerator.generate(random),  // appName
            (byte)random.nextInt(1, 3)          // direction
        );
        return buffer;
    }

    /**
     * Writes the fields in exactly the template's order; appName is the only reference argument
     * and must not be null.
     */
    private static ImmutableByteBuffer buildBasicFlowRecordBuffer(int sourceAddress,
                                                                  int destAddress,
                                                                  int nextHopAddress,
                                                                  int inInterface,
                                                                  int outInterface,
                                                                  long outPackets,
                                                                  long outBytes,
                                                                  int firstSwitched,
                                                                  int lastSwitched,
                                                                  int sourcePort,
                                                                  int destPort,
                                                                  byte tcpFlags,
                                                                  byte protocol,
                                                                  byte destTos,
                                                                  int sourceAs,
                                                                  int destAs,
                                                                  byte sourceMask,
                                                                  byte destMask,
                                                                  String appName,
                                                                  byte direction) {
        ValidationUtils.checkNull(appName);

        // The builder is sized to the template's record length, so the writes below must fill
        // exactly that many bytes.
        ImmutableByteBufferBuilder buffer = new ImmutableByteBufferBuilder(BARE_TEMPLATE.getRecordLength());
        buffer.putInt(sourceAddress);
        buffer.putInt(destAddress);
        buffer.putInt(nextHopAddress);
        buffer.putInt(inInterface);
        buffer.putInt(outInterface);
        buffer.putLong(outPackets);
        buffer.putLong(outBytes);
        buffer.putInt(firstSwitched);
        buffer.putInt(lastSwitched);
        buffer.putShort(sourcePort);
        buffer.putShort(destPort);
        buffer.putByte(tcpFlags);
        buffer.putByte(protocol);
        buffer.putByte(destTos);
        buffer.putInt(sourceAs);
        buffer.putInt(destAs);
        buffer.putByte(sourceMask);
        buffer.putByte(destMask);

        try {
            // The name is written with the fixed APPLICATION_NAME_LENGTH width; the checked
            // InvalidDataException is rethrown unchecked.
            NetflowDataType.STRING.writeFieldValue(buffer, appName, APPLICATION_NAME_LENGTH);
        } catch (InvalidDataException e) {
            throw new RuntimeException("", e);
        }

        buffer.putByte(direction);

        // Freezing produces the immutable buffer that DataRecord.interpret reads with TEMPLATE.
        return buffer.freeze();
    }

    /**
     * Times record generation for the given ordering using a fixed seed, start time 0 and a 1 ms
     * step, so runs are repeatable.
     */
    private static void benchmarkDataRecordGenerator(final Ordering ordering) {
        ValidationUtils.checkNull(ordering);

        SplittableRandom random = new SplittableRandom(13241234L);
        long startTimeMillis = 0;
        long deltaTimeMillis = 1;
        int deviceCount = 1024;
        int recordCount = 100_000_000;

        LOGGER.info(String.format("generating %,d data records for %,d devices with \"%s\" ordering", recordCount, deviceCount, ordering));
        // Exporter ids come from 1024 random 16-character serials drawn from the same seeded
        // random, before the record generator is created.
        List<ExporterId> exporterIds = Generators.string("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 16).generateList(random, deviceCount)
            .stream().map(serial -> ExporterId.fromDeviceSerial(new DeviceSerial(serial)))
            .collect(Collectors.toList());

        Supplier<DataRecord> recordGenerator = getDataRecordGenerator(random, exporterIds,
            startTimeMillis, deltaTimeMillis, ordering);

        long startNanos = System.nanoTime();
        for (int i = 0; i < recordCount; i += 1) {
            DataRecord record = recordGenerator.get();
        }
        long elapsedNanos = System.nanoTime() - startNanos;
        double elapsedMillis = elapsedNanos / 1e6;
        // Rate is records times 1e9 divided by elapsed nanoseconds; e.g. 100,000,000 records in
        // 50e9 ns gives 2,000,000 records/s.
        long recordsPerSecond = (long)((double)recordCount * 1e9 / (double)elapsedNanos);

        LOGGER.info(String.format("generated %,d records in %,.1f ms at a rate of %,d records/s", recordCount, elapsedMillis, recordsPerSecond));
    }

    /**
     * Times packet generation with 10 records per batch; the reported rate counts records, not
     * packets.
     */
    private static void benchmarkPacketGenerator(final Ordering ordering) {
        ValidationUtils.checkNull(ordering);

        SplittableRandom random = new SplittableRandom(13241234L);
        long startTimeMillis = 0;
        long deltaTimeMillis = 1;
        int deviceCount = 1024;
        int recordsPerPacket = 10;
        int recordCount = 100_000_000;

        LOGGER.info(String.format("generating %,d data records for %,d devices with \"%s\" ordering", recordCount, deviceCount, ordering));

        // Band paths are resolved from random 16-character serials, one per device.
        List<BandPath<String, ExporterId>> bandPaths = Generators.string("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 16).generateList(random, deviceCount)
            .stream().map(serial -> RawFlowStoreSchemaManager.resolveInsertionPath(new DeviceSerial(serial)))
            .collect(Collectors.toList());

        Iterator<RawFlowPacket> packetGenerator = getPacketGenerator(random, bandPaths,
            startTimeMillis, deltaTimeMillis, recordsPerPacket, recordCount, ordering);

        long startNanos = System.nanoTime();
        int packetCount = 0;
        while (packetGenerator.hasNext()) {
            RawFlowPacket packet = packetGenerator.next();

            packetCount += 1;
        }
        long elapsedNanos = System.nanoTime() - startNanos;
        double elapsedMillis = elapsedNanos / 1e6;
        // Uses the same records-per-second formula as the record benchmark, so the two results can
        // be compared.
        long recordsPerSecond = (long)((double)recordCount * 1e9 / (double)(elapsedNanos));

        LOGGER.info(String.format("generated %,d packets with %,d records in %,.1f ms at a rate of %,d records/s", packetCount, recordCount, elapsedMillis, recordsPerSecond));
    }

    /**
     * Runs only the FLOWSTORE record benchmark; any Throwable is logged, and System.exit in
     * finally ends the JVM whether or not the run succeeded.
     */
    public static void main(final String... args) {
        try {
            benchmarkDataRecordGenerator(Ordering.FLOWSTORE);
        } catch (Throwable t) {
            LOGGER.error("", t);
        } finally {
            LOGGER.info("done");
            System.exit(0);
        }
    }
}
