/*
 * Drives a FlowRecordExporter with one NetFlow v9 flow per packet, decoded by the product's own
 * packet parser, and captures each file the exporter hands on in a recording upload manager
 * instead of uploading it. The first test exports a flow in one five-minute partition and then one
 * in the next, expects the first partition's checksum and parquet file to have been handed on in
 * that order, and reads the parquet rows back to check the flow's fields. The second test seeds
 * the output directory before building the exporter and checks what construction alone hands on or
 * deletes. Every collaborator besides the upload manager is a stub that finds nothing.
 */
package com.melritix.lanet.analyticsnode.flowcollector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.lanet.analyticsnode.flowcollector.partition.TimePartitionScheme;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.customapp.AdaptiveCustomApplicationResolver;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManagerImpl;
import com.melritix.lanet.commons.core.customapp.UpdatingCustomApplicationResolver;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoCache;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoCacheListener;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManagerImpl;
import com.melritix.lanet.commons.core.site.resolver.SiteAddressLookup;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.wan.WanInterfaceResolver;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.node.distribution.flow.RawFlowStoreSchemaManager;
import com.melritix.lanet.node.services.manager.NodeDisabledDynamicCustomApplicationManager;
import com.melritix.lanet.server.core.tech.flow.data.FlowPackets;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.flexible.ExporterTemplateCache;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.parquet.column.page.PageReadStore;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.convert.GroupRecordConverter;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.util.HadoopInputFile;
import org.apache.parquet.io.ColumnIOFactory;
import org.apache.parquet.io.RecordReader;
import org.apache.parquet.schema.MessageType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The analytics node writes the flow records it receives into one parquet file per five-minute
 * partition and hands each finished file to the upload manager.
 */
class FlowRecordExporterTest {

    private static final TimePartitionScheme PARTITIONS = TimePartitionScheme.PARTITION_BY_5_MINUTES;
    /**
     * Must match the scheme's partition length: 5 × 60 × 1000 = 300000 ms. FIRST_PARTITION_TIME is
     * 300000 × 5666667 = 1700000100000 ms, whose seconds value 1700000100 still fits the int cast
     * in receivedFlows.
     */
    private static final long PARTITION_MILLIS = 5 * 60 * 1000L;
    // Start of a five-minute partition.
    private static final long FIRST_PARTITION_TIME = PARTITION_MILLIS * 5_666_667L;

    // Flow record contents (documentation address ranges), not endpoints.
    private static final Ipv4Address EXPORTER = new Ipv4Address("203.0.113.1");
    private static final Ipv4Address FLOW_SOURCE = new Ipv4Address("192.0.2.10");
    private static final Ipv4Address FLOW_DESTINATION = new Ipv4Address("198.51.100.20");

    /**
     * JUnit makes a fresh directory for each test, so the files seeded by the second test never
     * reach the first test's exporter.
     */
    @TempDir
    Path tempDir;

    @Test
    void writesReceivedFlowsIntoParquetFile() throws Exception {
        final RecordingUploadManager uploadManager = new RecordingUploadManager();
        // The flows subdirectory does not exist yet when this exporter is built.
        final FlowRecordExporter exporter = newExporter(uploadManager, tempDir.resolve("flows").toFile());

        // One second into the first partition; this exact value is expected back in the ts column.
        for (DataRecord record : receivedFlows(FIRST_PARTITION_TIME + 1000)) {
            exporter.export(record);
        }
        // The first record of the next partition closes the file of the first one.
        for (DataRecord record : receivedFlows(FIRST_PARTITION_TIME + PARTITION_MILLIS)) {
            exporter.export(record);
        }

        // The data file is named after the first partition as the scheme formats it, plus
        // .parquet; its checksum file has the same name with a leading dot and a .crc suffix, and
        // must be handed on first.
        final String dataFileName = PARTITIONS.format(PARTITIONS.getPartition(FIRST_PARTITION_TIME)) + ".parquet";
        assertEquals(Arrays.asList("." + dataFileName + ".crc", dataFileName), uploadManager.fileNames());

        // Index 1 is the data file, because the checksum file is handed on ahead of it.
        final List<Group> written = readParquet(uploadManager.files.get(1));
        // Exactly one row: the packet carries one flow, and the next partition's flow belongs to a
        // file that has not been handed on.
        assertEquals(1, written.size());
        final Group flow = written.get(0);
        assertEquals(FLOW_SOURCE.format(), flow.getString("src_ip_addr", 0));
        assertEquals(FLOW_DESTINATION.format(), flow.getString("dst_ip_addr", 0));
        // The port was written as the short -14536 (51000 − 65536); reading back 51000 shows it is
        // decoded as an unsigned 16-bit value.
        assertEquals(51000, flow.getInteger("src_port", 0));
        assertEquals(443, flow.getInteger("dst_port", 0));
        assertEquals(FIRST_PARTITION_TIME + 1000, flow.getLong("ts", 0));
    }

    @Test
    void handsFilesLeftByAnEarlierRunToTheUploadManagerFirst() throws Exception {
        final File outputDir = tempDir.resolve("flows").toFile();
        Files.createDirectories(outputDir.toPath());
        // A data file with its checksum, as an earlier run would leave them, and an empty data
        // file.
        final File leftOver = new File(outputDir, "left-over.parquet");
        final File leftOverChecksum = new File(outputDir, ".left-over.parquet.crc");
        final File empty = new File(outputDir, "empty.parquet");
        Files.write(leftOver.toPath(), new byte[] {1});
        Files.write(leftOverChecksum.toPath(), new byte[] {2});
        Files.write(empty.toPath(), new byte[0]);

        final RecordingUploadManager uploadManager = new RecordingUploadManager();
        // Only constructs the exporter and exports nothing, so whatever is handed on or deleted
        // comes from construction.
        newExporter(uploadManager, outputDir);

        // The checksum goes ahead of its data file; an empty file is deleted instead of uploaded.
        assertEquals(Arrays.asList(leftOverChecksum.getName(), leftOver.getName()), uploadManager.fileNames());
        assertFalse(empty.exists());
    }

    /**
     * Every lookup collaborator is a stub that finds nothing (null, the unknown country or false),
     * and the application lookup is a lambda returning null for any id, so only the upload manager
     * and output directory differ between tests.
     */
    private static FlowRecordExporter newExporter(RecordingUploadManager uploadManager, File outputDir) throws Exception {
        return new FlowRecordExporter(uploadManager,
                outputDir,
                new UnknownCountryLookup(),
                new EmptyInterfaceInfoCache(),
                new UpdatingCustomApplicationResolver(new CustomApplicationsManagerImpl(), AdaptiveCustomApplicationResolver::new),
                appId -> null,
                new NodeDisabledDynamicCustomApplicationManager(),
                new PortAssignmentsManagerImpl(),
                new NbarApplicationNameCache(),
                new NoSiteResolver(),
                new NoWanInterfaceResolver());
    }

    /**
     * One NetFlow v9 flow as the node hands it on: decoded from a packet of the exporter at the
     * given time.
     */
    private static List<DataRecord> receivedFlows(long timeMillis) throws Exception {
        // 68 bytes: a 20-byte NetFlow v9 header, a 28-byte template flowset and a 20-byte data
        // flowset.
        final ByteBuffer buffer = ByteBuffer.allocate(20 + 28 + 20);
        // Header: version 9, count 2 (the template record and the data record), system uptime
        // 60000, the export time in whole seconds, sequence 1 and source id 7.
        buffer.putShort((short) 9).putShort((short) 2).putInt(60000)
                .putInt((int) (timeMillis / 1000)).putInt(1).putInt(7);
        // Template flowset (id 0), 28 bytes: 4 for its own header, 4 for template id 256 and field
        // count 5, and 4 for each of the five field entries.
        buffer.putShort((short) 0).putShort((short) 28).putShort((short) 256).putShort((short) 5);
        // Field entries as type and length: 8 source IPv4 address, 12 destination IPv4 address, 7
        // source port, 11 destination port, 4 protocol.
        buffer.putShort((short) 8).putShort((short) 4);
        buffer.putShort((short) 12).putShort((short) 4);
        buffer.putShort((short) 7).putShort((short) 2);
        buffer.putShort((short) 11).putShort((short) 2);
        buffer.putShort((short) 4).putShort((short) 1);
        // Data flowset for template 256, 20 bytes: its 4-byte header, 17 bytes of values in
        // template order, and 3 padding bytes.
        buffer.putShort((short) 256).putShort((short) 20);
        // The address strings are IP literals, so getByName parses them without a name lookup.
        buffer.put(InetAddress.getByName(FLOW_SOURCE.format()).getAddress());
        buffer.put(InetAddress.getByName(FLOW_DESTINATION.format()).getAddress());
        // Protocol 6 is TCP.
        buffer.putShort((short) 51000).putShort((short) 443).put((byte) 6);
        // Pads the flowset to a multiple of four bytes, which also fills the buffer exactly to its
        // end.
        buffer.put(new byte[3]);

        final byte[] packet = buffer.array();
        final PacketErrorHandler errorHandler = PacketErrorHandler.getDefault();
        // Decodes the packet and turns its flowsets into records tagged with the exporter's
        // insertion path and the given time; the template cache is created per call, and the
        // packet itself carries the template its data flowset names.
        return new ArrayList<>(FlowPackets.interpret(ByteBufferUtils.toImmutableByteBuffer(packet, 0, packet.length), errorHandler)
                .getFlowRecords(new ExporterTemplateCache(), null, null,
                        RawFlowStoreSchemaManager.resolveInsertionPath(ExporterId.fromIpv4Address(EXPORTER)),
                        timeMillis, errorHandler));
    }

    /**
     * Reads the rows back with parquet's own record assembly.
     */
    private static List<Group> readParquet(File file) throws Exception {
        final List<Group> rows = new ArrayList<>();
        try (ParquetFileReader reader = ParquetFileReader.open(
                HadoopInputFile.fromPath(new org.apache.hadoop.fs.Path(file.toString()), new Configuration()))) {
            // The schema comes from the file footer, so the reader needs none of its own.
            final MessageType schema = reader.getFooter().getFileMetaData().getSchema();
            for (PageReadStore rowGroup = reader.readNextRowGroup(); rowGroup != null; rowGroup = reader.readNextRowGroup()) {
                // A record reader is bound to one row group, so a new one is built for each group.
                final RecordReader<Group> records = new ColumnIOFactory().getColumnIO(schema)
                        .getRecordReader(rowGroup, new GroupRecordConverter(schema));
                // Reads as many records as the row group holds.
                for (long i = 0; i < rowGroup.getRowCount(); i++) {
                    rows.add(records.read());
                }
            }
        }
        return rows;
    }

    /**
     * Keeps the files it is handed, so the test can read them.
     */
    private static final class RecordingUploadManager implements UploadManager {
        /**
         * Files in the order they were handed on; the tests compare this order.
         */
        final List<File> files = new ArrayList<>();
        boolean closed;

        @Override
        public void setUploadUri(URI uri) {
            // Throws if the exporter ever calls it.
            throw new UnsupportedOperationException();
        }

        @Override
        public void setCredentials(UsernamePasswordCredentials credentials) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void requestUploadAndDelete(File zipFile) {
            // Only records the file: nothing is uploaded or deleted, so the test can still read it
            // from disk.
            files.add(zipFile);
        }

        @Override
        public void close() {
            closed = true;
        }

        /**
         * Names only, in handing-on order, so assertions do not depend on the temporary directory
         * path.
         */
        List<String> fileNames() {
            final List<String> names = new ArrayList<>();
            files.forEach(file -> names.add(file.getName()));
            return names;
        }
    }

    /**
     * Finds no country for any address or code: null from the plain lookups and UNKNOWN_COUNTRY
     * from the ones that fall back.
     */
    private static final class UnknownCountryLookup implements CountryLookup {
        @Override
        public LiveActionCountry getCountry(IpAddress address) {
            return null;
        }

        @Override
        public LiveActionCountry getCountryOrUnknown(IpAddress address) {
            return UNKNOWN_COUNTRY;
        }

        @Override
        public LiveActionCountry getCountryForCode(String code) {
            return null;
        }

        @Override
        public LiveActionCountry getCountryOrUnknownForCode(String code) {
            return UNKNOWN_COUNTRY;
        }
    }

    /**
     * Knows no interfaces: each lookup returns null.
     */
    private static final class EmptyInterfaceInfoCache implements InterfaceInfoCache {
        @Override
        public InterfaceInfo lookup(DeviceSerial serial, int ifIndex) {
            return null;
        }

        @Override
        public InterfaceInfo lookup(DeviceSerial serial, String interfaceName) {
            return null;
        }

        @Override
        public Integer lookupIfIndex(DeviceSerial serial, String interfaceName) {
            return null;
        }

        /**
         * Registered listeners are kept but never called, since this cache never changes.
         */
        final List<InterfaceInfoCacheListener> listeners = new ArrayList<>();

        @Override
        public void addInterfaceInfoCacheListener(InterfaceInfoCacheListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeInterfaceInfoCacheListener(InterfaceInfoCacheListener listener) {
            listeners.remove(listener);
        }
    }

    /**
     * Resolves no site for any address.
     */
    private static final class NoSiteResolver implements SiteResolver {
        @Override
        public SiteAddressLookup resolveSourceSite(Ipv4Address sourceAddress, DeviceSerial exporter) {
            return null;
        }

        @Override
        public SiteAddressLookup resolveDestSite(Ipv4Address destAddress, Ipv4Address nextHopAddress) {
            return null;
        }
    }

    /**
     * Treats every interface as neither WAN nor XCon.
     */
    private static final class NoWanInterfaceResolver implements WanInterfaceResolver {
        @Override
        public boolean isWanInterface(DeviceSerial wanDeviceSerial, int ifIndex) {
            return false;
        }

        @Override
        public boolean isXConInterface(DeviceSerial wanDeviceSerial, int ifIndex) {
            return false;
        }
    }
}
