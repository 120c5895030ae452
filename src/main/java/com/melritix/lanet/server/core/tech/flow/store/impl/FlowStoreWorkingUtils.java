/*
 * Records UDP flow-export datagrams into a versioned raw binary file, reads such files (or a
 * zipped copy on the classpath) back into RawFlowPacket lists, and reshapes those lists. The
 * loaders check a magic-number and version header, then read marker-prefixed records until the
 * stream ends cleanly. The culling helpers interpret every packet with FlowPackets, using a fresh
 * TemplateCache per stage. They drop empty packets, template-heavy or record-free exporter/version
 * pairs, and packets carrying options data, while filterPackets keeps a single flow version.
 * distributePacketsAcrossExporters then clones the surviving packets under randomly generated
 * exporter IDs placed on fixed-depth node paths, and main chains these steps for exporter counts
 * from 1 to 128.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.lang.MutableInteger;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.FlowPacket;
import com.melritix.lanet.server.core.tech.flow.data.FlowPackets;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.flexible.ExporterTemplateCache;
import com.melritix.lanet.server.core.tech.flow.data.flexible.TemplateCache;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.StructureCount;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.collections15.Factory;
import org.apache.commons.collections15.map.LazyMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FlowStoreWorkingUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Suffixes appended to the file-name patterns below; Pattern.quote makes the dot literal
     * rather than a regex wildcard.
     */
    private static final String DATA_FILE_SUFFIX = ".dat";
    private static final String INDEX_FILE_SUFFIX = ".idx";

    private static final int SOURCE_PORT = 0;
    private static final int DEST_PORT = 0;

    /**
     * Each pattern accepts exactly eight lowercase hexadecimal digits followed by its suffix and
     * captures the digits as group 1; for example 00a1b2c3.idx gives group 1 = 00a1b2c3, while
     * uppercase hex or a longer prefix fails a whole-string match.
     */
    public static final Pattern INDEX_FILE_PATTERN = Pattern.compile("([0-9a-f]{8})" + Pattern.quote(INDEX_FILE_SUFFIX));
    public static final Pattern DATA_FILE_PATTERN = Pattern.compile("([0-9a-f]{8})" + Pattern.quote(DATA_FILE_SUFFIX));

    /**
     * Written as the first int of every raw data file; loadRawData rejects any stream whose first
     * four bytes, read big-endian, differ.
     */
    private static final int RAWDATAFILE_MAGIC_NUMBER = 135100144;
    /**
     * Precedes each record so that a reader landing on any other byte knows the stream is
     * misaligned or corrupt; it is compared as a signed byte, where 0xFF is -1.
     */
    private static final byte RAWDATAFILE_START_OF_RECORD = (byte) 0xFF;

    /**
     * Used as the receive buffer size and as the floor for the socket buffer; 65536 bytes covers
     * the largest UDP payload, so a received datagram is never truncated.
     */
    public static final int MAX_PACKET_SIZE = 65536;

    /**
     * Generated exporter IDs are 11 characters drawn from uppercase letters and digits, giving
     * 36^11 possibilities, so clashes among the at most 128 IDs one main run requests are unlikely
     * but are still caught by the exporter count check in distributePacketsAcrossExporters.
     */
    private static final int EXPORTER_ID_LENGTH = 11;
    private static final String EXPORTER_ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * Shared by every call to distributePacketsAcrossExporters; the lock on the inner generator
     * serializes calls, so concurrent callers never use the random string supplier at the same
     * time, and each string is wrapped as a DeviceSerial-based ExporterId.
     */
    private static final Supplier<ExporterId> EXPORTER_ID_GENERATOR = new Supplier<ExporterId>() {
        private final Supplier<String> generator = StringUtils.createRandomGenerator(EXPORTER_ID_CHARS, EXPORTER_ID_LENGTH);

        @Override
        public ExporterId get() {
            synchronized (generator) {
                return ExporterId.fromDeviceSerial(new DeviceSerial(generator.get()));
            }
        }
    };

    private FlowStoreWorkingUtils() {
    }

    /**
     * Opens the file and hands a buffered stream to the stream overload, which closes it; the
     * finally block also closes the underlying FileInputStream, so the handle is released even if
     * the header or a record fails to parse.
     */
    public static List<RawFlowPacket> loadRawData(File file) throws IOException, InvalidDataException {
        if (file == null) throw new IllegalArgumentException("file is null");
        FileInputStream fin = new FileInputStream(file);
        try {
            BufferedInputStream bin = new BufferedInputStream(fin);
            return loadRawData(bin);
        } finally {
            IoUtils.tryClose(fin);
        }
    }

    /**
     * Reads the 8-byte header (magic int, then format version int) and dispatches to the
     * per-version record reader until that reader reports a clean end of stream. The stream is
     * closed on every path, including the InvalidDataException raised for a wrong magic number or
     * for a version other than 1 or 2; a stream cut off inside a record surfaces as an IOException
     * from DataInputStream.
     */
    public static List<RawFlowPacket> loadRawData(InputStream in) throws IOException, InvalidDataException {
        if (in == null) throw new IllegalArgumentException("in is null");
        try {
            DataInputStream din = new DataInputStream(in);

            int magicIn = din.readInt();
            if (magicIn != RAWDATAFILE_MAGIC_NUMBER) {
                throw new InvalidDataException("invalid file (expected magic number)");
            }

            int versionIn = din.readInt();

            RawFlowPacket packet;

            List<RawFlowPacket> flows = new ArrayList<>();

            // Version 1 records lack the two port fields; version 2 is the layout that collect
            // writes.
            switch (versionIn) {
                case 1:
                    while ((packet = loadRawDataPacketV1(din)) != null) {
                        flows.add(packet);
                    }
                    break;
                case 2:
                    while ((packet = loadRawDataPacketV2(din)) != null) {
                        flows.add(packet);
                    }
                    break;
                default:
                    throw new InvalidDataException(String.format("invalid file version: %s", versionIn));
            }

            LOGGER.info(String.format("loaded %s flow packets", flows.size()));

            return flows;
        } finally {
            IoUtils.tryClose(in);
        }
    }

    /**
     * Reads one version 1 record: marker byte, unused 8-byte id, 8-byte time in milliseconds,
     * 4-byte IPv4 exporter address, 4-byte payload length, then the payload. Returns null only
     * when the stream ends exactly where the next marker would be; an end of stream anywhere later
     * throws.
     */
    private static RawFlowPacket loadRawDataPacketV1(DataInputStream din) throws IOException, InvalidDataException {
        int recordStart = din.read();
        if (recordStart == -1) {
            return null;
        } else {
            byte recordStartBytes = (byte) recordStart;
            if (recordStartBytes != RAWDATAFILE_START_OF_RECORD) {
                throw new InvalidDataException(String.format("invalid file (expected start of record; was %s)", recordStartBytes));
            }
        }

        // record id, not used
        din.readLong();

        long time = din.readLong();

        byte[] address = new byte[4];
        din.readFully(address);

        int length = din.readInt();

        // The exporter is keyed by its 4-byte source address at the root path, with no
        // intermediate node elements.
        final BandPath<String, ExporterId> bandPath = new BandPath(Path.root(), new ExporterId(address));

        byte[] flowData = new byte[length];
        din.readFully(flowData, 0, length);

        // Version 1 stored no ports, so both are reported as 0.
        final int sourcePort = 0;
        final int destPort = 0;

        return new RawFlowPacket(bandPath, sourcePort, destPort, time, flowData);
    }

    /**
     * Same layout as version 1, but with two unsigned 16-bit ports between the id and the time, in
     * the order collect writes them: sender port first, then the local listening port.
     */
    private static RawFlowPacket loadRawDataPacketV2(DataInputStream din) throws IOException, InvalidDataException {
        int recordStart = din.read();
        if (recordStart == -1) {
            return null;
        } else {
            byte recordStartBytes = (byte) recordStart;
            if (recordStartBytes != RAWDATAFILE_START_OF_RECORD) {
                throw new InvalidDataException(String.format("invalid file (expected start of record; was %s)", recordStartBytes));
            }
        }

        // record id, not used
        din.readLong();
        // readUnsignedShort undoes the writeShort in collect, so ports above 32767 come back
        // positive, e.g. 50000 rather than -15536.
        int sourcePort = din.readUnsignedShort();
        int destPort = din.readUnsignedShort();
        long time = din.readLong();

        byte[] address = new byte[4];
        din.readFully(address);

        int length = din.readInt();

        final BandPath<String, ExporterId> bandPath = new BandPath(Path.root(), new ExporterId(address));

        byte[] flowData = new byte[length];
        din.readFully(flowData, 0, length);

        return new RawFlowPacket(bandPath, sourcePort, destPort, time, flowData);
    }

    /**
     * Listens on the given UDP port and appends each accepted IPv4 datagram to a new version 2 raw
     * file until packets records have been written; it blocks in receive indefinitely if fewer
     * arrive. A null addressFilter accepts every sender. Because the count is checked after each
     * write, a packets value of 0 or less still records one datagram before stopping.
     */
    public static void collect(File file, int port, int packets, Filter<Ipv4Address> addressFilter) throws Exception {
        final DatagramSocket socket = new DatagramSocket(port);
        try {
        socket.setReuseAddress(true);
        // Raises the OS receive buffer only when it is below one maximal datagram, so a larger
        // default is never lowered.
        if (socket.getReceiveBufferSize() < MAX_PACKET_SIZE) {
            socket.setReceiveBufferSize(MAX_PACKET_SIZE);
        }

        LOGGER.info("listening on port: " + port);

        final DatagramPacket packet = new DatagramPacket(new byte[MAX_PACKET_SIZE], MAX_PACKET_SIZE);

        // Refuses to overwrite an existing capture; the socket is already open at this point, so
        // the outer finally closes it on this path.
        if (file.exists()) {
            throw new Exception("file already exists");
        }

        final FileOutputStream fout = new FileOutputStream(file);
        fout.getFD();

        final BufferedOutputStream bout = new BufferedOutputStream(fout);
        final DataOutputStream dout = new DataOutputStream(bout);
        try {

        int fileVersion = 2;

        LOGGER.info("writing to file: " + file);

        // The header must match what loadRawData expects: the magic number, then version 2,
        // because the records below carry port fields.
        dout.writeInt(RAWDATAFILE_MAGIC_NUMBER);
        dout.writeInt(fileVersion);

        long nextId = 1;
        long count = 0;

        while (true) {
            socket.receive(packet);

            final int sourcePort = packet.getPort();
            final long time = System.currentTimeMillis();

            // Only 4-byte (IPv4) sender addresses fit the fixed-width address field; other senders
            // are logged and dropped without consuming a record id.
            byte[] address = packet.getAddress().getAddress();
            if (address.length != 4) {
                LOGGER.error(String.format("invalid address (%s bytes)", address.length));
                continue;
            }

            if ((addressFilter == null) || addressFilter.accept(new Ipv4Address(address))) {
                long id = nextId++;

                // The field order here defines the version 2 record layout read by
                // loadRawDataPacketV2, so changing either side alone breaks loading; writeShort
                // keeps only the low 16 bits of each port.
                dout.writeByte(RAWDATAFILE_START_OF_RECORD);
                dout.writeLong(id);
                dout.writeShort(sourcePort);
                dout.writeShort(port);
                dout.writeLong(time);
                dout.write(address);
                dout.writeInt(packet.getLength());
                // Writes only getLength bytes starting at getOffset, which is the size of the
                // datagram just received, not the whole 65536-byte buffer.
                dout.write(packet.getData(), packet.getOffset(), packet.getLength());

                count++;
                // Flushing after every tenth record, e.g. after records 10, 20 and 30, bounds how
                // much buffered data is lost if the process is killed before the final close.
                if (count % 10 == 0) {
                    dout.flush();
                    LOGGER.info(String.format("wrote %s packets", count));
                }

                if (count >= packets) {
                    break;
                }
            }
        }

        } finally {
            // Closing the DataOutputStream flushes and closes the buffered and file streams
            // beneath it.
            dout.close();
        }
        } finally {
            socket.close();
        }
    }

    /**
     * Keeps, in input order, only the packets whose interpreted header reports the requested flow
     * version; packets that fail to interpret are counted and dropped rather than aborting the
     * pass. The error handler is looked up per packet from its band path, so each exporter can get
     * its own error reporting.
     */
    public static List<RawFlowPacket> filterPackets(List<RawFlowPacket> packets, FlowVersion flowVersion, ExporterPacketErrorHandler errorHandler) {
        if (packets == null) throw new IllegalArgumentException("packets is null");
        if (flowVersion == null) throw new IllegalArgumentException("flowVersion is null");
        if (errorHandler == null) throw new IllegalArgumentException("errorHandler is null");

        final List<RawFlowPacket> filtered = new ArrayList<>(packets.size());

        int invalidCount = 0;

        for (final RawFlowPacket packet : packets) {
            try {
                BandPath<String, ExporterId> bandPath = packet.getBandPath();
                FlowPacket fp = FlowPackets.interpret(packet.getPacketData(), errorHandler.getErrorHandler(bandPath));
                if (fp.getFlowVersion().equals(flowVersion)) {
                    filtered.add(packet);
                }
            } catch (InvalidDataException ide) {
                invalidCount++;
            }
        }

        if (invalidCount > 0) {
            LOGGER.info(String.format("ignoring %,d invalid packets", invalidCount));
        }

        return filtered;
    }

    /**
     * Fabricates exactly exporterCount distinct exporters from the packets' own exporters. Source
     * exporters are visited repeatedly in HashSet order, and each visit mints a random ExporterId
     * on a path of nodeDepth elements until exporterCount visits are done; every input packet is
     * then copied once for each visit of its exporter. With 3 source exporters and exporterCount
     * 8, the three get 3, 3 and 2 copies of their packets. A RuntimeException is thrown unless the
     * result holds exactly exporterCount exporters.
     */
    public static List<RawFlowPacket> distributePacketsAcrossExporters(List<RawFlowPacket> packets, int nodeDepth, int exporterCount) {
        if (packets == null) throw new IllegalArgumentException("packets is null");
        if (nodeDepth < 0) throw new IllegalArgumentException("nodeDepth must be non-negative; was: " + nodeDepth);
        if (exporterCount < 1) throw new IllegalArgumentException("exporterCount must be greater than zero; was: " + exporterCount);
        if (packets.isEmpty()) throw new IllegalArgumentException("packets must be non-empty");

        final Set<ExporterId> exporterIds = new HashSet<>();
        for (final RawFlowPacket packet : packets) {
            exporterIds.add(packet.getExporterId());
        }

        // Branching factor per path level: the largest whole number whose (nodeDepth + 1)th power
        // does not exceed exporterCount. For 128 exporters at depth 2 this is 5 (125 <= 128 <
        // 216); for exporterCount 1 it is 1, so every path is all zeros, and since exporterCount
        // >= 1 the modulo below never divides by zero.
        final int childNodeCount = integerRoot(exporterCount, nodeDepth + 1);

        // Keyed by source exporter and round, so one source exporter maps to a different generated
        // band path on each pass.
        final Map<ImmutablePair<ExporterId, Integer>, BandPath<String, ExporterId>> exporterIdMap = new HashMap<>();
        int round = 0;
        int nodeId = 0;
        int count = 0;

        while (count < exporterCount) {
            for (final ExporterId exporterId : exporterIds) {
                final ExporterId newExporterId = EXPORTER_ID_GENERATOR.get();

                final List<String> pathElements = new ArrayList<>();

                // Writes nodeId in base childNodeCount, least significant digit first, keeping
                // only nodeDepth digits, and the reverse then puts the most significant digit
                // first. With base 2 and depth 2, nodeId 5 yields digits 1, 0 and the path
                // elements NODE_IDENTIFIER_0 then NODE_IDENTIFIER_1; ids beyond base^depth wrap
                // onto earlier paths, while the random ExporterId still keeps the exporters apart.
                int nid = nodeId;
                for (int j = 0; j < nodeDepth; j++) {
                    int elementId = (nid % childNodeCount);
                    nid = nid / childNodeCount;
                    pathElements.add(String.format("NODE_IDENTIFIER_%s", elementId));
                }

                Collections.reverse(pathElements);

                exporterIdMap.put(new ImmutablePair(exporterId, (Integer) round), new BandPath(Path.of(pathElements), newExporterId));

                count++;
                nodeId++;

                // Stops mid-pass once enough exporters exist, so later source exporters in
                // iteration order get one fewer visit.
                if (count >= exporterCount) {
                    break;
                }
            }

            round++;
            round++;
        }

        final List<RawFlowPacket> selected = new ArrayList<>(exporterCount);

        // Copies follow input packet order; each copy keeps the source packet's time and flow
        // message but takes the generated band path. Round values with no entry for this exporter
        // return null and are skipped.
        for (final RawFlowPacket packet : packets) {
            ExporterId exporterId = packet.getExporterId();
            for (int i = 0; i < round; i++) {
                BandPath<String, ExporterId> bandPath = exporterIdMap.get(new ImmutablePair<>(exporterId, i));
                if (bandPath != null) {
                    selected.add(new RawFlowPacket(bandPath, packet.getTimeMillis(), packet.getFlowMessage()));
                    nodeId++;
                }
            }
        }

        // The distinct generated IDs must number exactly exporterCount; two random IDs that
        // collide would lower the count and trigger the exception.
        int actualExporterCount = countExporterIds(selected);

        if (actualExporterCount != exporterCount) {
            throw new RuntimeException(String.format("packet selection failed; needed %s exporters but got %s", exporterCount, actualExporterCount));
        }

        return selected;
    }

    /**
     * Computes the floor of the degree-th root of value. The floating-point estimate can land just
     * below a whole root, and the loop corrects it upward: if Math.pow(64, 1.0 / 3) comes out as
     * 3.999..., it truncates to 3, and because 4^3 = 64 <= 64 the loop raises it to 4.
     */
    private static int integerRoot(int value, int degree) {
        int root = (int) Math.pow(value, 1.0 / degree);
        while (Math.pow(root + 1, degree) <= value) {
            root++;
        }
        return root;
    }

    /**
     * Counts distinct exporters across the given packets, using the set to collapse repeated IDs.
     */
    private static int countExporterIds(List<RawFlowPacket> packets) {
        final Set<ExporterId> exporterIds = new HashSet<>();
        for (RawFlowPacket packet : packets) {
            exporterIds.add(packet.getExporterId());
        }
        return exporterIds.size();
    }

    /**
     * Resolves the name with Class.getResourceAsStream, so a name without a leading slash is
     * looked up relative to this class's package. Names ending in .zip, in any letter case, are
     * unpacked first. Every failure, including an absent resource, is rethrown as an unchecked
     * RuntimeException with the cause attached.
     */
    public static List<RawFlowPacket> loadFlowPacketsFromResource(String resource) {
        if (resource == null) throw new IllegalArgumentException("resource is null");

        try {
            InputStream in = FlowStoreWorkingUtils.class.getResourceAsStream(resource);

            if (in == null) {
                throw new RuntimeException("missing resource: " + resource);
            }

            if (StringUtils.endsWithIgnoreCase(resource, ".zip")) {
                return loadZippedFlowPackets(in);
            } else {
                return loadFlowPackets(in);
            }
        } catch (Exception e) {
            throw new RuntimeException("", e);
        }
    }

    /**
     * Returns, for each information element, the fraction of decoded data records that contain it.
     * An empty packet list, or one that decodes to no records, gives an empty map, and
     * interpretation errors propagate as InvalidDataException instead of being skipped.
     */
    public static Map<InfoElementId, Double> getFieldFrequencies(List<RawFlowPacket> packets, PacketErrorHandler packetErrorHandler) throws InvalidDataException {
        if (packets == null) throw new IllegalArgumentException("packets is null");
        if (packetErrorHandler == null) throw new IllegalArgumentException("packetErrorHandler is null");

        if (packets.isEmpty()) {
            return new HashMap<>();
        }

        final ExporterTemplateCache templateCache = new ExporterTemplateCache();

        // first pass only fills the template cache
        for (final RawFlowPacket rawPacket : packets) {
            final FlowPacket packet = FlowPackets.interpret(rawPacket.getPacketData(), packetErrorHandler);
            // Only the side effect on templateCache is wanted here, so each record is iterated and
            // discarded; because the cache persists into the counting pass, data whose template
            // arrives in a later packet can still be decoded there.
            for (final DataRecord record : packet.getFlowRecords(templateCache, null, null, rawPacket.getBandPath(), 0L, packetErrorHandler)) {
            }
        }

        final Map<InfoElementId, Integer> countMap = new HashMap<>();
        int recordCount = 0;

        for (final RawFlowPacket rawPacket : packets) {
            final FlowPacket packet = FlowPackets.interpret(rawPacket.getPacketData(), packetErrorHandler);
            for (final DataRecord record : packet.getFlowRecords(templateCache, null, null, rawPacket.getBandPath(), 0L, packetErrorHandler)) {
                recordCount++;

                for (final InfoElementId iei : record.getInfoElementIds()) {
                    Integer count = countMap.get(iei);
                    count = (count != null) ? (count + 1) : 1;
                    countMap.put(iei, count);
                }
            }
        }

        if (recordCount == 0) {
            return new HashMap<>();
        }

        // Integer counts become fractions of recordCount; e.g. an element found in 3 of 4 records
        // maps to 0.75.
        final Map<InfoElementId, Double> freqMap = new HashMap<>();

        for (Map.Entry<InfoElementId, Integer> entry : countMap.entrySet()) {
            freqMap.put(entry.getKey(), ((double) entry.getValue()) / recordCount);
        }

        return freqMap;
    }

    /**
     * Reads only the first entry of the archive, buffers it fully in memory and parses it as a raw
     * data file; any further entries are ignored, and an archive with no entries fails with a
     * RuntimeException.
     */
    private static List<RawFlowPacket> loadZippedFlowPackets(InputStream in) throws IOException, InvalidDataException {
        final ZipInputStream zin = new ZipInputStream(in);
        try {
            ZipEntry entry = zin.getNextEntry();
            if (entry == null) {
                throw new RuntimeException("archive contains no data");
            }
            final ByteArrayOutputStream bout = new ByteArrayOutputStream();
            IoUtils.copyStream(zin, bout);
            ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
            return loadFlowPackets(bin);
        } finally {
            IoUtils.tryClose(zin);
        }
    }

    /**
     * Delegates to loadRawData, which also closes the stream.
     */
    private static List<RawFlowPacket> loadFlowPackets(InputStream in) throws IOException, InvalidDataException {
        return loadRawData(in);
    }

    /**
     * Applies four filters in a fixed order and logs how many packets each removes: empty packets,
     * then exporter/version pairs with fewer than 5 records per template, then packets carrying
     * options templates or records, then exporter/version pairs left with no records. Each stage
     * builds its own TemplateCache from only the packets that survived the earlier stages, so a
     * template in a dropped packet is not available for decoding later.
     */
    public static List<RawFlowPacket> cullFlowPackets(List<RawFlowPacket> packets, PacketErrorHandler packetErrorHandler) {
        // filter out packets which contain unsupported or no flow data

        if (packets == null) throw new IllegalArgumentException("packets is null");
        if (packetErrorHandler == null) throw new IllegalArgumentException("packetErrorHandler is null");

        // Threshold for removeExporterVersionsWithExcessiveTemplates: an exporter/version pair
        // needs at least five records for each template it sent.
        final double minRecordToTemplateRatio = 5;

        int packetCount = packets.size();

        LOGGER.info(String.format("starting with %,d packets", packets.size()));

        packets = removeEmptyPackets(packets, packetErrorHandler);
        if (packets.size() != packetCount) {
            LOGGER.info(String.format("ignoring %,d apparently empty packets", (packetCount - packets.size())));
        }
        // packetCount is reset after each stage, so each log line reports only what the stage just
        // run removed.
        packetCount = packets.size();

        packets = removeExporterVersionsWithExcessiveTemplates(packets, minRecordToTemplateRatio, packetErrorHandler);
        if (packets.size() != packetCount) {
            LOGGER.info(String.format("ignoring %,d packets for exporters with excessive templates", (packetCount - packets.size())));
        }
        packetCount = packets.size();

        packets = removePacketsWithOptions(packets, packetErrorHandler);
        if (packets.size() != packetCount) {
            LOGGER.info(String.format("ignoring %,d packets with options templates/records", (packetCount - packets.size())));
        }
        packetCount = packets.size();

        packets = removeExporterVersionsWithNoData(packets, packetErrorHandler);
        if (packets.size() != packetCount) {
            LOGGER.info(String.format("ignoring %,d packets for exporters with no data", (packetCount - packets.size())));
        }

        LOGGER.info(String.format("using %,d packets", packets.size()));

        return packets;
    }

    /**
     * Keeps only packets whose structure count shows no options templates and no options records;
     * invalid packets are logged and dropped. The template cache is shared across all packets, so
     * templates seen earlier for the same band path are available when counting later packets.
     */
    private static List<RawFlowPacket> removePacketsWithOptions(List<RawFlowPacket> packets, PacketErrorHandler packetErrorHandler) {
        if (packetErrorHandler == null) throw new IllegalArgumentException("packetErrorHandler is null");

        final List<RawFlowPacket> filtered = new ArrayList<>(packets.size());

        final TemplateCache templateCache = new TemplateCache();

        for (final RawFlowPacket rfp : packets) {
            final ExporterId exporterId = rfp.getExporterId();

            try {
                FlowPacket packet = FlowPackets.interpret(rfp.getPacketData(), packetErrorHandler);

                StructureCount count = packet.getStructureCount(templateCache.getExporterTemplateCache(rfp.getBandPath(), 0, 0), exporterId, packetErrorHandler);

                if ((count.getOptionsTemplateCount() == 0) && (count.getOptionsRecordCount() == 0)) {
                    filtered.add(rfp);
                }
            } catch (InvalidDataException ide) {
                LOGGER.warn("ignoring invalid packet");
            }
        }

        return filtered;
    }

    /**
     * Drops packets whose total structure count is zero, as well as packets that fail to interpret
     * or count.
     */
    private static List<RawFlowPacket> removeEmptyPackets(List<RawFlowPacket> packets, PacketErrorHandler packetErrorHandler) {
        if (packetErrorHandler == null) throw new IllegalArgumentException("packetErrorHandler is null");

        final List<RawFlowPacket> filtered = new ArrayList<>();

        final TemplateCache templateCache = new TemplateCache();

        for (final RawFlowPacket rfp : packets) {
            final ExporterId exporterId = rfp.getExporterId();

            try {
                FlowPacket packet = FlowPackets.interpret(rfp.getPacketData(), packetErrorHandler);

                StructureCount count = packet.getStructureCount(templateCache.getExporterTemplateCache(rfp.getBandPath(), 0, 0), exporterId, packetErrorHandler);

                if (count.getTotalCount() > 0) {
                    filtered.add(rfp);
                }
            } catch (InvalidDataException ide) {
                LOGGER.warn("ignoring invalid packet");
            }
        }

        return filtered;
    }

    /**
     * Works in two passes. The first collects every exporter/version pair for which any packet
     * holds at least one flow or options record; the second keeps every packet of those pairs,
     * including template-only packets, and drops the rest. A pair must be judged over all its
     * packets before any of them can be kept, which is why the list is read twice.
     */
    private static List<RawFlowPacket> removeExporterVersionsWithNoData(List<RawFlowPacket> packets, PacketErrorHandler packetErrorHandler) {
        if (packetErrorHandler == null) throw new IllegalArgumentException("packetErrorHandler is null");

        final Set<ImmutablePair<ExporterId, FlowVersion>> nonEmptyExporterVersions = new HashSet<>();

        final TemplateCache templateCache = new TemplateCache();

        for (final RawFlowPacket rfp : packets) {
            final ExporterId exporterId = rfp.getExporterId();

            try {
                FlowPacket packet = FlowPackets.interpret(rfp.getPacketData(), packetErrorHandler);

                final StructureCount count = packet.getStructureCount(templateCache.getExporterTemplateCache(rfp.getBandPath(), 0, 0), exporterId, packetErrorHandler);

                if (count.getFlowRecordCount() > 0 || count.getOptionsRecordCount() > 0) {
                    nonEmptyExporterVersions.add(new ImmutablePair(exporterId, packet.getFlowVersion()));
                }
            } catch (InvalidDataException ide) {
                LOGGER.warn("ignoring invalid packet");
            }
        }

        final List<RawFlowPacket> filtered = new ArrayList<>(packets.size());

        for (final RawFlowPacket rfp : packets) {
            final ExporterId exporterId = rfp.getExporterId();

            try {
                FlowPacket packet = FlowPackets.interpret(rfp.getPacketData(), packetErrorHandler);
                if (nonEmptyExporterVersions.contains(new ImmutablePair(exporterId, packet.getFlowVersion()))) {
                    filtered.add(rfp);
                }
            } catch (InvalidDataException ide) {
                LOGGER.warn("ignoring invalid packet");
            }
        }

        return filtered;
    }

    /**
     * Totals the packet count and structure counts per exporter/version pair, then keeps a packet
     * when its pair sent no templates at all or averaged at least minRecordToTemplateRatio records
     * per template. With the ratio 5, a pair with 10 records and 2 templates is kept, while one
     * with 12 records and 3 templates (ratio 4) is dropped entirely.
     */
    private static List<RawFlowPacket> removeExporterVersionsWithExcessiveTemplates(List<RawFlowPacket> packets, double minRecordToTemplateRatio, PacketErrorHandler packetErrorHandler) {
        if (packetErrorHandler == null) throw new IllegalArgumentException("packetErrorHandler is null");

        // LazyMap creates a zeroed pair on the first get of a key, so accumulating needs no
        // presence check; the MutableInteger counts packets and the StructureCount sums their
        // structures.
        final Map<ImmutablePair<ExporterId, FlowVersion>, ImmutablePair<MutableInteger, StructureCount>> countMap =
                LazyMap.decorate(new HashMap<>(), (Factory<ImmutablePair<MutableInteger, StructureCount>>) () -> new ImmutablePair(new MutableInteger(), new StructureCount()));

        final TemplateCache templateCache = new TemplateCache();

        for (final RawFlowPacket rfp : packets) {
            final ExporterId exporterId = rfp.getExporterId();

            try {
                FlowPacket packet = FlowPackets.interpret(rfp.getPacketData(), packetErrorHandler);

                final StructureCount count = packet.getStructureCount(templateCache.getExporterTemplateCache(rfp.getBandPath(), 0, 0), exporterId, packetErrorHandler);

                final ImmutablePair<MutableInteger, StructureCount> pair = countMap.get(new ImmutablePair(exporterId, packet.getFlowVersion()));

                pair.getFirst().increment();
                pair.getSecond().add(count);
            } catch (InvalidDataException ide) {
                LOGGER.warn("ignoring invalid packet");
            }
        }

        final List<RawFlowPacket> filtered = new ArrayList<>(packets.size());

        for (final RawFlowPacket rfp : packets) {
            final ExporterId exporterId = rfp.getExporterId();

            try {
                final FlowPacket packet = FlowPackets.interpret(rfp.getPacketData(), packetErrorHandler);

                // A pair never counted in the first pass, such as one whose structure count failed
                // there, gets a fresh empty StructureCount from the lazy map, so its templateCount
                // is 0 and its packet is kept.
                final ImmutablePair<MutableInteger, StructureCount> pair = countMap.get(new ImmutablePair(exporterId, packet.getFlowVersion()));

                StructureCount count = pair.getSecond();

                int templateCount = count.getFlowTemplateCount() + count.getOptionsTemplateCount();
                int recordCount = count.getFlowRecordCount() + count.getOptionsRecordCount();

                // The zero-template test comes first, so the ratio is computed only with a nonzero
                // divisor.
                if ((templateCount == 0) || ((((double) recordCount) / templateCount) >= minRecordToTemplateRatio)) {
                    filtered.add(rfp);
                }
            } catch (InvalidDataException ide) {
                LOGGER.warn("ignoring invalid packet");
            }
        }

        return filtered;
    }

    /**
     * For each requested version, logs one line per exporter with its packet count and its summed
     * flow templates, flow records, options templates and options records, in that column order. A
     * fresh TemplateCache per version means templates from packets of other versions are never
     * used, and packets that fail to interpret are logged and skipped.
     */
    public static void showPacketSummary(List<RawFlowPacket> packets, List<FlowVersion> versions, PacketErrorHandler packetErrorHandler) {
        if (packetErrorHandler == null) throw new IllegalArgumentException("packetErrorHandler is null");

        for (final FlowVersion version : versions) {
            final Map<ImmutablePair<ExporterId, FlowVersion>, ImmutablePair<MutableInteger, StructureCount>> nonEmptyExporterVersionMap =
                    LazyMap.decorate(new HashMap<>(), (Factory<ImmutablePair<MutableInteger, StructureCount>>) () -> new ImmutablePair(new MutableInteger(), new StructureCount()));

            final TemplateCache templateCache = new TemplateCache();

            for (final RawFlowPacket rfp : packets) {
                final ExporterId exporterId = rfp.getExporterId();

                try {
                    FlowPacket packet = FlowPackets.interpret(rfp.getPacketData(), packetErrorHandler);

                    if (packet.getFlowVersion() == version) {
                        final StructureCount count = packet.getStructureCount(templateCache.getExporterTemplateCache(rfp.getBandPath(), 0, 0), exporterId, packetErrorHandler);

                        final ImmutablePair<MutableInteger, StructureCount> pair = nonEmptyExporterVersionMap.get(new ImmutablePair(exporterId, packet.getFlowVersion()));

                        pair.getFirst().increment();
                        pair.getSecond().add(count);
                    }
                } catch (InvalidDataException ide) {
                    LOGGER.warn("ignoring invalid packet");
                }
            }

            LOGGER.info("packet summary for " + version);

            for (Map.Entry<ImmutablePair<ExporterId, FlowVersion>, ImmutablePair<MutableInteger, StructureCount>> entry : nonEmptyExporterVersionMap.entrySet()) {
                int packetCount = entry.getValue().getFirst().get();
                StructureCount count = entry.getValue().getSecond();

                // Fixed field widths (4 for packets, 10 for each count) keep the lines for
                // different exporters aligned in the log.
                LOGGER.info(String.format(
                        "%s contains %,4d packets with %,10d %,10d %,10d %,10d",
                        entry.getKey().getFirst(),
                        packetCount,
                        count.getFlowTemplateCount(),
                        count.getFlowRecordCount(),
                        count.getOptionsTemplateCount(),
                        count.getOptionsRecordCount()));
            }
        }
    }

    /**
     * Chains the steps end to end on a bundled capture: load, cull, keep NetFlow v9 packets and
     * log a summary. Then, for each exporter count from 1 doubling up to 128, it fabricates
     * exporters at node depth 2, logs each distinct band path once and totals the structure
     * counts. It stops with a RuntimeException if culling and filtering leave no packets, since
     * distributePacketsAcrossExporters rejects an empty list.
     */
    public static void main(String... args) {
        Log4jUtils.configureConsoleAppender();

        List<RawFlowPacket> packets = FlowStoreWorkingUtils.loadFlowPacketsFromResource("flows2.zip");

        packets = cullFlowPackets(packets, PacketErrorHandler.getDefault());

        packets = FlowStoreWorkingUtils.filterPackets(packets, FlowVersion.NETFLOW_V9, ExporterPacketErrorHandler.getDefault());

        FlowStoreWorkingUtils.showPacketSummary(packets, Arrays.asList(FlowVersion.NETFLOW_V9), PacketErrorHandler.getDefault());

        if (packets.isEmpty()) {
            throw new RuntimeException("no packets!");
        }

        final int nodeDepth = 2;

        // i doubles on each pass, 1, 2, 4, 8, 16, 32, 64, 128, giving eight runs in all.
        for (int i = 1; i <= 128; i *= 2) {
            List<RawFlowPacket> exporterPackets = FlowStoreWorkingUtils.distributePacketsAcrossExporters(packets, nodeDepth, i);

            LOGGER.info(String.format("using %s exporters with %s packets", i, exporterPackets.size()));

            // Copies made for one generated exporter share a band path, so the set limits the log
            // to one line per generated exporter.
            Set<BandPath<String, ExporterId>> seenPath = new HashSet<>();
            for (RawFlowPacket packet : exporterPackets) {
                if (seenPath.add(packet.getBandPath())) {
                    LOGGER.info(String.format("  %s", packet.getBandPath()));
                }
            }

            // A fresh cache per run keeps templates from one exporter count from carrying into the
            // next.
            final TemplateCache templateCache = new TemplateCache();

            StructureCount total = new StructureCount();

            for (final RawFlowPacket rfp : exporterPackets) {
                final BandPath<String, ExporterId> bandPath = rfp.getBandPath();

                try {
                    FlowPacket packet = FlowPackets.interpret(rfp.getPacketData(), PacketErrorHandler.getDefault());

                    StructureCount count = packet.getStructureCount(templateCache.getExporterTemplateCache(rfp.getBandPath(), 0, 0), bandPath.getBand(), null);

                    total.add(count);
                } catch (InvalidDataException ide) {
                    LOGGER.error("", ide);
                }
            }
        }
    }

    /**
     * Minimal predicate that collect uses to choose which sender addresses are recorded.
     */
    public interface Filter<T> {
        boolean accept(T item);
    }

    /**
     * Accepts exactly one IPv4 address, compared with equals; passing an instance to collect
     * records a single exporter.
     */
    public static class AddressFilter implements Filter<Ipv4Address> {
        private final Ipv4Address address;

        /**
         * Parses the text with Ipv4Address, then applies the same null check through the other
         * constructor.
         */
        public AddressFilter(String address) {
            this(new Ipv4Address(address));
        }

        public AddressFilter(Ipv4Address address) {
            if (address == null) throw new IllegalArgumentException("address is null");
            this.address = address;
        }

        @Override
        public boolean accept(Ipv4Address address) {
            return this.address.equals(address);
        }
    }
}
