/*
 * Command-line harness for parsing captured flow-export packets and for exercising the flow store
 * with them. Packets are loaded from a data file with FlowStoreWorkingUtils.loadRawData. They are
 * then decoded into templates, template records and data records through FlowPackets.interpret and
 * FlowPacket.processPacket, or written into a FlowStoreImpl and queried back as band paths, raw
 * packets, structure counts or per-record callbacks. Every store opened here is built by
 * makeFlowStoreConfig and closed in a finally block. Template caches are created per call or per
 * filter instance, so templates decoded from earlier packets are used to decode data records in
 * later packets of the same exporter and ports. The helpers also include UDP send and receive
 * loops, optionally run on their own threads, and main runs only the packet-counting pass over one
 * file.
 */
package com.melritix.lanet.server.core.tech.flow;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.concurrent.pipeline.Pipeline;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.io.buffer.util.BufferUtils;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.commons.util.OsUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.netflow.TcpFlagsValue;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.flexible.TemplateRecord;
import com.melritix.lanet.commons.core.tech.flow.filter.RecordFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.NetflowInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.time.TimeStampGenerator;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterIdResolver;
import com.melritix.lanet.server.core.tech.flow.data.FlowPacket;
import com.melritix.lanet.server.core.tech.flow.data.FlowPacketProcessor;
import com.melritix.lanet.server.core.tech.flow.data.FlowPackets;
import com.melritix.lanet.server.core.tech.flow.data.FlowStoreProcessor;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.flexible.ExporterTemplateCache;
import com.melritix.lanet.server.core.tech.flow.data.flexible.TemplateCache;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;
import com.melritix.lanet.server.core.tech.flow.store.impl.FlowStoreWorkingUtils;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreConfig;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreImpl;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowStoreMain {

    /**
     * The no-argument LogManager.getLogger() names the logger after the calling class,
     * FlowStoreMain.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Key fields for the store's options-record cache: the application id and the interface index
     * SNMP elements. Each is re-expressed as a NetFlow info element id with the same numeric field
     * id taken from its IPFIX id, so the cast requires both ids to be IPFIX ids.
     */
    private static final List<InfoElementId> OPTIONS_RECORD_CACHE_KEY_FIELDS = Arrays.asList(
            NetflowInfoElementId.create(((IpfixInfoElementId) SnmpInfoElements.APPLICATION_ID.getId()).getFieldId()),
            NetflowInfoElementId.create(((IpfixInfoElementId) SnmpInfoElements.INTERFACE_INDEX.getId()).getFieldId())
    );

    // default Netflow and sFlow ports
    private static final int NETFLOW_PORT = 2055;
    private static final int SFLOW_PORT = 6343;

    /**
     * Port values stamped onto the re-created packets in readWrite and toStore2, replacing each
     * captured packet's own source and destination ports with zero.
     */
    private static final int SOURCE_PORT = 0;
    private static final int DEST_PORT = 0;

    public static void main(String... args) throws Exception {
        // Console output at INFO with the full pattern, so every LOGGER.info call below is
        // printed.
        Log4jUtils.configureConsoleAppender(Level.INFO, Log4jPattern.FULL);

        File collectorDir;
        // The working directory depends on the OS. On any other OS collectorDir is null, and
        // File(null, child) then resolves the names below relative to the current directory.
        if (OsUtils.isLinuxOs()) {
            String userName = "devuser";
            collectorDir = new File("/home/" + userName + "/dev/collector");
        }
        else if (OsUtils.isWindowsOs()) {
            collectorDir = new File("c:\\dev\\collector");
        }
        else {
            collectorDir = null;
        }
        File storeDir = new File(collectorDir, "store_customerissue2");
        File dataFile = new File(collectorDir, "flows2.dat");

        LOGGER.info(dataFile);
        // getAbsoluteFile makes getParentFile non-null even for a bare relative name, so the
        // parent directories can always be created.
        dataFile.getAbsoluteFile().getParentFile().mkdirs();

        Ipv4Address ipAddr = new Ipv4Address("10.2.200.21");

        // Parses every packet in the data file and logs the totals of templates, template records
        // and data records.
        processPackets(dataFile);

        Set<StructureType> structureTypes = EnumSet.of(StructureType.RAW_FLOW_PACKET, StructureType.FLOW_RECORD, StructureType.OPTIONS_RECORD, StructureType.FLOW_TEMPLATE, StructureType.OPTIONS_TEMPLATE);

        // Ends the JVM with status 0, which also stops any non-daemon threads still running.
        System.exit(0);
    }

    /**
     * Formats an exporter id for log lines: a 4-byte id prints as an IPv4 address and any other
     * length as a device serial. If either conversion throws InvalidDataException, the id's own
     * toString is used instead.
     */
    private static String exporterIdToString(ExporterId exporterId) {
        try {
            if (exporterId.getData().length() == 4) {
                return exporterId.toIpv4Address().toString();
            }
            return exporterId.toDeviceSerial().toString();
        }
        catch (InvalidDataException ide) {
            return exporterId.toString();
        }
    }

    /**
     * Runs send on a new non-daemon thread. send loops until an exception, so the thread ends only
     * when sending fails, and that failure is logged here rather than propagated.
     */
    public static void sendInThread(final File file, final int port) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    send(file, port);
                }
                catch (Exception e) {
                    LOGGER.error("", e);
                }
            }
        }).start();
    }

    /**
     * Runs receive on a new non-daemon thread; like send, it ends only on an exception, which is
     * logged.
     */
    public static void receiveInThread(final int port) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    receive(port);
                }
                catch (Exception e) {
                    LOGGER.error("", e);
                }
            }
        }).start();
    }

    /**
     * Starts FlowStoreWorkingUtils.collect on its own thread with the given file, port, worker
     * count and address filter; any exception is logged and ends the thread.
     */
    public static void collectInThread(final File file, final int port, final int workers,
                                       final FlowStoreWorkingUtils.Filter<Ipv4Address> addressFilter) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FlowStoreWorkingUtils.collect(file, port, workers, addressFilter);
                }
                catch (Exception e) {
                    LOGGER.error("", e);
                }
            }
        }).start();
    }

    /**
     * For each exporter band path, streams the stored structures of the requested types through a
     * processor that logs one symbol per item. The symbols are '|' for a raw packet, '.' for a
     * flow record, '+' for an options record, and 'O' or 'X' for a flow or options template. count
     * counts packets plus records while packetCount counts only packets, so their difference is
     * the record count. Example: 3 packets and 40 records give count 43 and packetCount 3, and
     * "read 40 records" is logged.
     */
    private static void plotStructures(File dbDir, Set<StructureType> structureTypes) throws Exception {
        FlowStore flowStore = new FlowStoreImpl(makeFlowStoreConfig(dbDir));
        try {

        List<BandPath<String, ExporterId>> bandPaths = flowStore.queryBandPaths();

        for (BandPath<String, ExporterId> bandPath : bandPaths) {
            LOGGER.info("exporter: " + exporterIdToString(bandPath.getBand()));

            // The counters are AtomicInteger objects so the anonymous processor can change them
            // while the captured references stay final.
            final AtomicInteger count = new AtomicInteger();
            final AtomicInteger packetCount = new AtomicInteger();
            final int lineLength = 240;
            FlowStoreProcessor processor = new FlowStoreProcessor() {
                @Override
                public void processRawFlowPacket(RawFlowPacket packet) {
                    LOGGER.info('|');
                    count.incrementAndGet();
                    packetCount.incrementAndGet();
                }

                @Override
                public void processDataRecord(DataRecord dataRecord) {
                    // .=flow, +=options
                    LOGGER.info(dataRecord.isFlowRecord() ? '.' : '+');
                    count.incrementAndGet();
                }

                @Override
                public void processTemplateRecord(TemplateRecord templateRecord) {
                    // O=flow, X=options
                    LOGGER.info(templateRecord.isFlowTemplate() ? 'O' : 'X');
                }

                @Override
                public void processTemplate(Template template) {
                    LOGGER.info(template.isFlowTemplate() ? 'O' : 'X');
                }
            };

            // The query is limited to the current band path, so each "read" line reports the total
            // for one exporter.
            flowStore.processPackets(processor, new FlowStoreQueryParams().setBandPaths(bandPath)
                    .setStructureTypes(structureTypes));

            LOGGER.info(String.format("\nread %s records", count.get() - packetCount.get()));
        }
        }
        finally {
            // The store is closed even when a query or the processor throws.
            flowStore.close();
        }
    }

    /**
     * For each exporter, reads only flow records and flow templates and logs the TCP flags of each
     * flow record that carries the TCP flags element, rendered as text by NFResources. The element
     * id is looked up for the record's own template flow version, because that lookup takes the
     * version as input.
     */
    private static void debugBadData(File dbDir) throws Exception {
        FlowStore flowStore = new FlowStoreImpl(makeFlowStoreConfig(dbDir));
        try {
            List<BandPath<String, ExporterId>> bandPaths = flowStore.queryBandPaths();

            for (BandPath<String, ExporterId> bandPath : bandPaths) {
                LOGGER.info("exporter: " + exporterIdToString(bandPath.getBand()));

                final AtomicInteger count = new AtomicInteger();
                final AtomicInteger packetCount = new AtomicInteger();
                FlowStoreProcessor processor = new FlowStoreProcessor() {
                    @Override
                    public void processRawFlowPacket(RawFlowPacket packet) {
                    }

                    @Override
                    public void processDataRecord(DataRecord dataRecord) {
                        count.incrementAndGet();
                        if (dataRecord.isFlowRecord()) {
                            FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
                            // Checking for the element first means records without TCP flags are
                            // skipped instead of reaching readFieldValue.
                            if (dataRecord.hasInfoElementId(SnmpInfoElements.getInfoElementId(flowVersion, SnmpInfoElements.TCP_FLAGS.getId()))) {
                                try {
                                    // The flags arrive as an UnsignedByte, are widened to int and
                                    // then narrowed to short for TcpFlagsValue. Any 8-bit value
                                    // from 0 to 255 survives this unchanged; for example, 0x12
                                    // stays 18.
                                    int flags = ((UnsignedByte) dataRecord.readFieldValue(SnmpInfoElements.getInfoElement(flowVersion, SnmpInfoElements.TCP_FLAGS))).intValue();
                                    LOGGER.info("flags: " + NFResources.getTcpFlagsString(new TcpFlagsValue((short) flags)));
                                }
                                catch (InvalidDataException | NoSuchFieldException e) {
                                    LOGGER.error("", e);
                                }
                            }
                        }
                    }

                    @Override
                    public void processTemplateRecord(TemplateRecord templateRecord) {
                    }

                    @Override
                    public void processTemplate(Template template) {
                        if (template.isFlowTemplate()) {
                        }
                    }
                };

                flowStore.processPackets(processor, new FlowStoreQueryParams().setBandPaths(bandPath)
                        .setStructureTypes(StructureType.FLOW_RECORD, StructureType.FLOW_TEMPLATE));

                // The raw-packet callback does nothing and raw packets are not requested, so
                // packetCount stays 0 and the figure is the number of flow records.
                LOGGER.info(String.format("\nread %s records", count.get() - packetCount.get()));
            }
        }
        finally {
            flowStore.close();
        }
    }

    /**
     * Hex-dumps every raw packet stored for one band path within the given time range, numbering
     * the packets from 0 in iteration order.
     */
    private static void dumpPackets(File dbDir, BandPath<String, ExporterId> bandPath, long startTimeMillis,
                                    long endTimeMillis) throws Exception {
        LOGGER.info("packets for " + exporterIdToString(bandPath.getBand()));
        FlowStore flowStore = new FlowStoreImpl(makeFlowStoreConfig(dbDir));

        final int lineLength = 240;
        final ExporterTemplateCache templateCache = new ExporterTemplateCache();
        final Set<StructureType> structureTypes = EnumSet.allOf(StructureType.class);
        try {
            ResourceIterator<RawFlowPacket> rawPackets = flowStore.queryRawPackets(new FlowStoreQueryParams()
                    .setBandPaths(bandPath).setTimeRange(startTimeMillis, endTimeMillis));
            try {
                int i = 0;
                while (rawPackets.hasNext()) {
                    RawFlowPacket rawPacket = rawPackets.next();
                    LOGGER.info("packet " + i);
                    LOGGER.info(BufferUtils.hexDump(rawPacket.getPacketData()));
                    i++;
                }
            }
            finally {
                // The iterator is disposed in its own finally block, which by nesting runs before
                // the store is closed in the outer one.
                rawPackets.dispose();
            }
        }
        finally {
            flowStore.close();
        }
    }

    /**
     * Round-trip test. It empties dbDir, loads the packets and inserts the whole list ten times,
     * each copy shifted one more hour later. It then queries every band path and raw packet over
     * the full time range and counts them, logging the written and read totals side by side.
     * Example: 500 loaded packets give 5,000 written.
     */
    private static void readWrite(File inputFile, File dbDir) throws Exception {
        FileUtils.ensureDir(dbDir);
        // Fails when the old contents can't be removed, so counts never include data from an
        // earlier run.
        if (!FileUtils.deleteChildrenRecursively(dbDir)) {
            throw new IOException("failed to delete dir contents");
        }

        List<RawFlowPacket> flowPackets = FlowStoreWorkingUtils.loadRawData(inputFile);
        if (flowPackets.isEmpty()) {
            LOGGER.warn("no packets");
            // With an empty file the method returns before any store is opened.
            return;
        }

        int writePacketCount = 0;
        int readPacketCount = 0;

        LOGGER.info("writing to store");
        FlowStore flowStore = new FlowStoreImpl(makeFlowStoreConfig(dbDir));
        try {

        long timeOffset = 3600 * 1000L; // one hour
        for (int i = 0; i < 10; i++) {
            for (RawFlowPacket packet : flowPackets) {
                // Example: copy i = 3 of a packet captured at time T is stored at T + 3 ×
                // 3,600,000 ms, three hours later, so the ten copies fall into distinct hours.
                long packetTime = packet.getTimeMillis() + i * timeOffset;
                // Each stored packet keeps the original band path and payload but gets zeroed
                // ports and the shifted time.
                flowStore.insertPackets(new RawFlowPacket(packet.getBandPath(), SOURCE_PORT, DEST_PORT,
                        packetTime, packet.getPacketData()));
                writePacketCount++;
            }
        }

        LOGGER.info("reading from store");
        // Long.MIN_VALUE to Long.MAX_VALUE covers any timestamp, so the time range excludes
        // nothing.
        long startMillis = Long.MIN_VALUE;
        long endMillis = Long.MAX_VALUE;

        // The band paths found in the range feed the raw-packet query, so packets from every
        // exporter are read.
        List<BandPath<String, ExporterId>> bandPaths = flowStore.queryBandPaths(new FlowStoreQueryParams()
                .setTimeRange(startMillis, endMillis));
        ResourceIterator<RawFlowPacket> iter = flowStore.queryRawPackets(new FlowStoreQueryParams().setBandPaths(bandPaths)
                .setTimeRange(startMillis, endMillis));
        try {

        LOGGER.info("exporter ids: " + bandPaths);

        while (iter.hasNext()) {
            // Packets are only counted; their content is discarded.
            iter.next();
            readPacketCount++;
        }
        }
        finally {
            iter.dispose();
        }

        // %,d adds grouping separators, e.g. 5000 is written as "5,000" in an English locale.
        LOGGER.info(String.format("wrote %,d packets", writePacketCount));
        LOGGER.info(String.format("read %,d packets", readPacketCount));
        }
        finally {
            flowStore.close();
        }
    }

    /**
     * Shared settings for every store opened here: the given directory, the options-record cache
     * key fields, at most 3 segments written concurrently and 1 read at a time.
     */
    private static FlowStoreConfig makeFlowStoreConfig(File storeDir) {
        return new FlowStoreConfig(storeDir)
                .setOptionsRecordCacheKeyFields(OPTIONS_RECORD_CACHE_KEY_FIELDS)
                .setMaxConcurrentWriteSegments(3)
                .setMaxConcurrentReadSegments(1)
                ;
    }

    /**
     * Passes a null filter, which keeps every loaded packet.
     */
    private static void toStore2(File inputFile, File dbDir) throws Exception {
        toStore2(inputFile, dbDir, null);
    }

    /**
     * Loads the packets, drops those the filter rejects, empties dbDir and writes each remaining
     * packet once (iters is 1) with zeroed ports. It then asks the store for an approximate count
     * of templates and records, closes the store and logs the count and the rate. Timing starts
     * after loading and clearing, so it covers the inserts, the count query and the close.
     */
    private static void toStore2(File inputFile, File dbDir, FlowStoreWorkingUtils.Filter<RawFlowPacket> filter) throws Exception {
        List<RawFlowPacket> flowPackets = FlowStoreWorkingUtils.loadRawData(inputFile);
        LOGGER.info(String.format("loaded %,d packets", flowPackets.size()));

        if (filter != null) {
            // An explicit iterator lets rejected packets be removed during the walk without a
            // ConcurrentModificationException.
            Iterator<RawFlowPacket> iter = flowPackets.iterator();
            while (iter.hasNext()) {
                RawFlowPacket packet = iter.next();
                if (!filter.accept(packet)) {
                    iter.remove();
                }
            }
        }

        // The empty check comes after filtering, so a filter that rejects every packet also
        // returns before the store directory is touched.
        if (flowPackets.isEmpty()) {
            LOGGER.warn("no packets");
            return;
        }

        LOGGER.info("writing to store: " + dbDir);
        FileUtils.ensureDir(dbDir);
        if (!FileUtils.deleteChildrenRecursively(dbDir)) {
            throw new IOException("failed to delete dir contents");
        }

        FlowStoreConfig config = makeFlowStoreConfig(dbDir);
        LOGGER.info("compressor: " + config.getCompressor());
        LOGGER.info("max concurrent write segs: " + config.getMaxConcurrentWriteSegments());
        FlowStore flowStore = new FlowStoreImpl(config);

        long startMillis = System.currentTimeMillis();

        int iters = 1;
        LOGGER.info(String.format("writing %,d packets", iters * flowPackets.size()));

        // With iters at 1, i is always 0 and no offset is added; each further iteration would
        // shift its copies one more hour.
        long timeOffset = 60 * 60 * 1000L; // one hour
        for (int i = 0; i < iters; i++) {
            for (RawFlowPacket packet : flowPackets) {
                long packetTime = packet.getTimeMillis() + i * timeOffset;

                flowStore.insertPackets(new RawFlowPacket(packet.getBandPath(), SOURCE_PORT, DEST_PORT, packetTime,
                        packet.getPacketData()));
            }
        }

        // The count covers templates and records of both kinds but not raw packets, and it is
        // approximate.
        long recordCount = flowStore.queryApproximateStructureCount(new FlowStoreQueryParams().setStructureTypes(EnumSet
                .of(StructureType.FLOW_TEMPLATE, StructureType.FLOW_RECORD, StructureType.OPTIONS_TEMPLATE,
                        StructureType.OPTIONS_RECORD)));

        // The store is closed before the clock is read, so the close time is part of the elapsed
        // time.
        flowStore.close();

        long elapsedMillis = System.currentTimeMillis() - startMillis;

        // Multiplying by 1000 before dividing keeps integer precision. Example: 120,000 records in
        // 4,000 ms give 1000 × 120,000 / 4,000 = 30,000 records/s.
        long rateSeconds = 1000L * recordCount / elapsedMillis;

        LOGGER.info(String.format("wrote %,d records", recordCount));
        LOGGER.info(String.format("elapsed time: %.1fs; rate %,d records/s", elapsedMillis / 1000.0, rateSeconds));
    }

    /**
     * Parses every packet and tallies valid and invalid packets, total bytes, decoded flow
     * records, and per-version packet, byte and record counts for version ids 0 through 10. Only
     * the versions that were seen are logged. One TemplateCache is shared across the loop so
     * templates from earlier packets decode data records in later ones.
     */
    private static void stats(File file) throws Exception {
        List<RawFlowPacket> flowPackets = FlowStoreWorkingUtils.loadRawData(file);

        int MAX_VERSION_ID = 10;

        int validPacketCount = 0;
        int invalidPacketCount = 0;
        long byteCount = 0;
        int recordCount = 0;

        // The arrays are indexed directly by version id, so a size of MAX_VERSION_ID + 1 covers
        // ids 0 through 10.
        int[] versionPacketCounts = new int[MAX_VERSION_ID + 1];
        int[] versionByteCounts = new int[MAX_VERSION_ID + 1];
        int[] versionFlowRecordCounts = new int[MAX_VERSION_ID + 1];

        final TemplateCache templateCache = new TemplateCache();
        for (RawFlowPacket flowPacket : flowPackets) {
            ImmutableByteBuffer data = flowPacket.getPacketData();

            // Bytes are added before parsing, so invalid packets count toward byteCount but not
            // toward any version tally.
            byteCount += data.length();

            FlowPacket fp;
            try {
                fp = FlowPackets.interpret(data, PacketErrorHandler.getDefault());
                validPacketCount++;
            }
            catch (InvalidDataException ide) {
                invalidPacketCount++;
                continue;
            }

            // Templates are cached per band path plus source and destination port.
            ExporterTemplateCache exporterTemplateCache = templateCache.getExporterTemplateCache(
                    flowPacket.getBandPath(), flowPacket.getSourcePort(), flowPacket.getDestPort());
            // Only the number of decoded records is used.
            int records = fp.getFlowRecords(exporterTemplateCache, null, null, flowPacket.getBandPath(),
                    flowPacket.getTimeMillis(), PacketErrorHandler.getDefault()).size();

            recordCount += records;

            int version = fp.getVersionId();

            versionPacketCounts[version]++;
            versionByteCounts[version] += data.length();
            versionFlowRecordCounts[version] += records;
        }

        LOGGER.info(String.format("valid packets: %s", validPacketCount));
        LOGGER.info(String.format("invalid packets: %s", invalidPacketCount));
        LOGGER.info(String.format("bytes: %s", byteCount));
        LOGGER.info(String.format("records: %s", recordCount));
        // The average is computed in double; with zero packets it comes out as NaN instead of
        // throwing.
        LOGGER.info(String.format("%s packets with average size %.1f", flowPackets.size(), byteCount / (double) flowPackets.size()));

        // Each of the three loops uses the packet count as its test, so a version is listed in all
        // three sections or in none.
        for (int i = 0; i <= MAX_VERSION_ID; i++) {
            if (versionPacketCounts[i] > 0) {
                LOGGER.info(String.format("v%s packets: %s", i, versionPacketCounts[i]));
            }
        }
        for (int i = 0; i <= MAX_VERSION_ID; i++) {
            if (versionPacketCounts[i] > 0) {
                LOGGER.info(String.format("v%s bytes: %s", i, versionByteCounts[i]));
            }
        }
        for (int i = 0; i <= MAX_VERSION_ID; i++) {
            if (versionPacketCounts[i] > 0) {
                LOGGER.info(String.format("v%s flow records: %s", i, versionFlowRecordCounts[i]));
            }
        }
    }

    /**
     * Accepts a packet only if it holds at least one flow template record or flow record;
     * unparseable packets are rejected. Its TemplateCache lives as long as the filter, so
     * templates from earlier packets decode flow data in later ones. Decoding stops at the first
     * match by throwing Break.
     */
    private static class ExcludeOptionsOnlyPacketFilter implements FlowStoreWorkingUtils.Filter<RawFlowPacket> {

        private final TemplateCache templateCache = new TemplateCache();

        @Override
        public boolean accept(RawFlowPacket packet) {
            FlowPacket flowPacket;
            try {
                flowPacket = FlowPackets.interpret(packet.getPacketData(), PacketErrorHandler.getDefault());
            }
            catch (InvalidDataException ide) {
                return false;
            }
            long time = packet.getTimeMillis();
            BandPath<String, ExporterId> bandPath = packet.getBandPath();

            ExporterTemplateCache exporterTemplateCache = templateCache.getExporterTemplateCache(packet
                    .getBandPath(), packet.getSourcePort(), packet.getDestPort());

            // Only flow templates and flow records are requested, so a packet holding only options
            // content triggers no callback and stays rejected.
            Set<StructureType> structureTypes = EnumSet.of(StructureType.FLOW_TEMPLATE_RECORD, StructureType.FLOW_RECORD);

            // The result is kept in a MutableSingleton because the anonymous processor can only
            // capture effectively final locals.
            final MutableSingleton<Boolean> include = new MutableSingleton<>(false);

            try {
                flowPacket.processPacket(new FlowPacketProcessor() {
                    @Override
                    public void processDataRecord(DataRecord dataRecord) {
                        if (dataRecord.isFlowRecord()) {
                            include.set(true);
                            // Throwing Break leaves processPacket at once; it is caught below, so
                            // the rest of the packet is not decoded.
                            throw new Break();
                        }
                    }

                    @Override
                    public void processTemplateRecord(TemplateRecord templateRecord) {
                        if (templateRecord.isFlowTemplate()) {
                            include.set(true);
                            throw new Break();
                        }
                    }

                    @Override
                    public void processTemplate(Template template) {

                    }
                }, structureTypes, exporterTemplateCache, null, null, bandPath, time, PacketErrorHandler
                        .getDefault());
            }
            catch (Break b) {
                // do nothing
            }

            // Stays false unless a callback found flow content.
            return include.get();
        }
    }

    // thrown to stop packet processing early
    private static class Break extends RuntimeException {
    }

    /**
     * Rejects a packet that holds any options template record or options record, or that can't be
     * parsed, and accepts all others, including packets that yield no records. Only options
     * structures are requested, so flow content never triggers a callback.
     */
    private static class ExcludeAnyOptionsPacketFilter implements FlowStoreWorkingUtils.Filter<RawFlowPacket> {

        private final TemplateCache templateCache = new TemplateCache();

        @Override
        public boolean accept(RawFlowPacket packet) {
            FlowPacket flowPacket;
            try {
                flowPacket = FlowPackets.interpret(packet.getPacketData(), PacketErrorHandler.getDefault());
            }
            catch (InvalidDataException ide) {
                return false;
            }
            long time = packet.getTimeMillis();
            BandPath<String, ExporterId> bandPath = packet.getBandPath();

            ExporterTemplateCache exporterTemplateCache = templateCache.getExporterTemplateCache(packet
                    .getBandPath(), packet.getSourcePort(), packet.getDestPort());

            Set<StructureType> structureTypes = EnumSet.of(StructureType.OPTIONS_TEMPLATE_RECORD, StructureType.OPTIONS_RECORD);

            final MutableSingleton<Boolean> exclude = new MutableSingleton<>(false);

            try {
                flowPacket.processPacket(new FlowPacketProcessor() {
                    @Override
                    public void processDataRecord(DataRecord dataRecord) {
                        if (dataRecord.isOptionsRecord()) {
                            exclude.set(true);
                            throw new Break();
                        }
                    }

                    @Override
                    public void processTemplateRecord(TemplateRecord templateRecord) {
                        if (templateRecord.isOptionsTemplate()) {
                            exclude.set(true);
                            throw new Break();
                        }
                    }

                    @Override
                    public void processTemplate(Template template) {

                    }
                }, structureTypes, exporterTemplateCache, null, null, bandPath, time, PacketErrorHandler
                        .getDefault());
            }
            catch (Break b) {
                // do nothing
            }

            // Negated, so a packet with no options content is accepted.
            return !exclude.get();
        }
    }

    /**
     * Loads the packets, then loops sending randomly chosen payloads, with repeats, over UDP to
     * localhost on the given port. Every 10,000 sends it logs the average rate since the start.
     * The loop ends only through an exception, and the socket is closed in finally.
     */
    public static void send(File file, int port) throws Exception {
        InetAddress recipientAddress = InetAddress.getByName("localhost");
        LOGGER.info("sending to: " + recipientAddress);

        DatagramSocket socket = new DatagramSocket();
        try {

        // This 64 KiB buffer only satisfies the constructor; setData replaces it with each payload
        // before sending.
        byte[] buffer = new byte[65536];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        packet.setAddress(recipientAddress);
        packet.setPort(port);

        List<RawFlowPacket> flowPackets = FlowStoreWorkingUtils.loadRawData(file);

        Random random = new Random();

        int count = flowPackets.size();

        int sendCount = 0;
        long startNanos = System.nanoTime();
        while (true) {
            // With an empty file, count is 0 and Random.nextInt throws IllegalArgumentException,
            // which ends the loop.
            RawFlowPacket flow = flowPackets.get(random.nextInt(count));

            byte[] data = flow.getPacketData().toByteArray();

            packet.setData(data, 0, data.length);
            socket.send(packet);

            sendCount++;

            if (sendCount % 10000 == 0) {
                long elapsedNanos = System.nanoTime() - startNanos;
                // Rate is sends × 10^9 / elapsed nanoseconds, in packets per second. Example:
                // 10,000 sends in 2 × 10^9 ns log 5000.000.
                double rateSeconds = ((double) sendCount) * 1000 * 1000 * 1000 / elapsedNanos;
                LOGGER.info(String.format("sent %s flows; rate = %.3fs", sendCount, rateSeconds));
            }
        }
        }
        finally {
            socket.close();
        }
    }

    /**
     * Binds the given UDP port and loops receiving datagrams, counting each one and logging the
     * average rate every 10,000. A sender address that is not IPv4 is logged as an error, but the
     * datagram is still counted. Payloads are not kept.
     */
    public static void receive(int port) throws Exception {
        DatagramSocket socket = new DatagramSocket(port);
        try {
        socket.setReuseAddress(true);
        // Raises the OS receive buffer to at least 64 KiB but never lowers a larger one.
        if (socket.getReceiveBufferSize() < 65536) {
            socket.setReceiveBufferSize(65536);
        }
        LOGGER.info("listening on port: " + port);

        // A 65,536-byte buffer exceeds the largest possible UDP payload, so datagrams are not
        // truncated.
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);

        long count = 0;
        long startNanos = System.nanoTime();
        while (true) {
            socket.receive(packet);
            long receiveTimeMillis = System.currentTimeMillis();
            byte[] address = packet.getAddress().getAddress();
            // IPv4 addresses are 4 bytes; an IPv6 sender yields 16 and is reported here.
            if (address.length != 4) {
                LOGGER.error(String.format("invalid address (%s bytes)", address.length));
            }

            count++;

            if (count % 10000 == 0) {
                long elapsedNanos = System.nanoTime() - startNanos;
                double rateSeconds = ((double) count) * 1000 * 1000 * 1000 / elapsedNanos;
                LOGGER.info(String.format("received %s flows; rate = %.3fs", count, rateSeconds));
            }
        }
        }
        finally {
            socket.close();
        }
    }

    /**
     * For every StructureType value, logs the store's approximate count across all exporter band
     * paths.
     */
    private static void countStructures(File dbDir) throws Exception {
        FlowStore flowStore = new FlowStoreImpl(makeFlowStoreConfig(dbDir));
        try {
            List<BandPath<String, ExporterId>> bandPaths = flowStore.queryBandPaths();

            for (StructureType structureType : StructureType.values()) {
                long count = flowStore.queryApproximateStructureCount(new FlowStoreQueryParams().setBandPaths(
                        bandPaths).setStructureTypes(structureType));
                LOGGER.info(String.format("count for %s: %s", structureType, count));
            }
        }
        finally {
            flowStore.close();
        }
    }

    /**
     * Parses each packet in file order and routes all six requested structure types to one
     * counting processor. A single TemplateCache is used throughout, so templates from earlier
     * packets decode later data records for the same exporter and ports. Invalid packets are
     * logged and skipped, and the final counts are logged through the processor's toString.
     */
    private static void processPackets(File dataFile) throws Exception {
        List<RawFlowPacket> rawPackets = FlowStoreWorkingUtils.loadRawData(dataFile);

        // A local class keeps the three counters as fields that the toString summary can print.
        class MyFlowPacketProcessor implements FlowPacketProcessor {
            private int templateRecordCount;
            private int templateCount;
            private int dataRecordCount;

            @Override
            public void processTemplateRecord(TemplateRecord templateRecord) {
                templateRecordCount++;
            }

            @Override
            public void processTemplate(Template template) {
                templateCount++;
            }

            @Override
            public void processDataRecord(DataRecord dataRecord) {
                dataRecordCount++;
            }

            @Override
            public String toString() {
                return "MyFlowPacketProcessor[" +
                        "templateRecordCount=" + templateRecordCount +
                        ",templateCount=" + templateCount +
                        ",dataRecordCount=" + dataRecordCount +
                        "]";
            }
        }

        FlowPacketProcessor processor = new MyFlowPacketProcessor();

        Set<StructureType> dataTypes = EnumSet.of(StructureType.FLOW_TEMPLATE_RECORD,
                StructureType.FLOW_TEMPLATE, StructureType.FLOW_RECORD,
                StructureType.OPTIONS_TEMPLATE_RECORD, StructureType.OPTIONS_TEMPLATE, StructureType.OPTIONS_RECORD);

        TemplateCache templateCache = new TemplateCache();

        TemplateFilter templateFilter = null;
        RecordFilter recordFilter = null;

        for (RawFlowPacket rawPacket : rawPackets) {
            try {
                FlowPacket packet = FlowPackets.interpret(rawPacket.getPacketData(), PacketErrorHandler
                        .getDefault());
                ExporterTemplateCache exporterTemplateCache = templateCache.getExporterTemplateCache(rawPacket
                        .getBandPath(), rawPacket.getSourcePort(), rawPacket.getDestPort());

                packet.processPacket(processor, dataTypes, exporterTemplateCache, templateFilter,
                        recordFilter, rawPacket.getBandPath(), rawPacket.getTimeMillis(), PacketErrorHandler
                                .getDefault());
            }
            catch (InvalidDataException ide) {
                // An InvalidDataException from interpreting or processing a packet skips only that
                // packet.
                LOGGER.warn("skipping invalid packet", ide);
            }
        }

        // Logs the counts via toString, e.g.
        // "MyFlowPacketProcessor[templateRecordCount=2,templateCount=2,dataRecordCount=150]".
        LOGGER.info(processor);
    }

    /**
     * Builds an exporter resolver that maps an IPv4 address to an ExporterId, a wall-clock
     * timestamp generator, and a pipeline whose single stage parses each raw packet. It then logs
     * the default NetFlow and sFlow ports.
     */
    public static void runReceiver() throws Exception {
        ExporterIdResolver exporterResolver = new ExporterIdResolver() {
            @Override
            public ExporterId resolve(Ipv4Address address) {
                return ExporterId.fromIpv4Address(address);
            }
        };

        TimeStampGenerator timeStampGen = new TimeStampGenerator() {
            @Override
            public long getCurrentTime() {
                return System.currentTimeMillis();
            }
        };

        Pipeline.<RawFlowPacket>start()
                .map(new Function<RawFlowPacket, Void>() {
                    // The counter belongs to the stage object, so it accumulates over every packet
                    // passing through, and only successful parses add to it; the 100th, 200th and
                    // later multiples of 100 are logged.
                    private int parsedCount = 0;

                    @Override
                    public Void apply(RawFlowPacket rawPacket) {
                        try {
                            FlowPackets.interpret(rawPacket.getPacketData(), PacketErrorHandler.getDefault());
                            parsedCount++;
                            if (parsedCount % 100 == 0) {
                                LOGGER.info(String.format("received %s packets", parsedCount));
                            }
                        }
                        catch (Exception e) {
                            LOGGER.warn("failed to parse packet", e);
                        }
                        // A Void stage must return null.
                        return null;
                    }
                }).create();

        LOGGER.info("receiving netflow packets on port " + NETFLOW_PORT);
        LOGGER.info("receiving sflow packets on port " + SFLOW_PORT);

    }

    /**
     * Formats a data record on one line, listing each template field in template order as
     * id=value, separated by commas, with scope fields prefixed by '*'. Example:
     * DataRecord[*A=1,B=2]. Field data that can't be found is shown as "<no such field>".
     */
    private static String toString(DataRecord record) {
        StringBuilder buf = new StringBuilder();

        buf.append("DataRecord[");

        boolean first = true;

        for (BareTemplate.Field field : record.getTemplate().getFields()) {
            // The first flag puts commas only between fields, never before the first one.
            if (first) {
                first = false;
            }
            else {
                buf.append(',');
            }

            if (field.isScope()) {
                buf.append("*");
            }

            String fieldName = field.getInfoElementId().toString();
            String fieldValue;
            try {
                // The value is read by the field's index within the record's template.
                fieldValue = record.getFieldData(field.getIndex()).toString();
            }
            catch (NoSuchFieldException nsfe) {
                fieldValue = "<no such field>";
            }

            buf.append(fieldName).append('=').append(fieldValue);
        }

        buf.append("]");
        return buf.toString();
    }
}
