/*
 * Runs FlowCollectorManagerImpl on real UDP sockets on the loopback interface. Each test writes
 * the collector ports into a temp application.properties through nodeSettings. It builds the
 * collector with a processor that queues received packets and a forwarder that queues advisories.
 * Because the receiver binds on its own thread and UDP drops datagrams sent before that, the tests
 * resend and poll with timeouts. The first test decodes the received bytes itself, the second
 * holds the NetFlow port first, and the third makes the processor throw once. Each test starts the
 * collector and stops it in finally.
 */
package com.melritix.lanet.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.node.container.NodeSettingsImpl;
import com.melritix.lanet.node.distribution.flow.RawFlowStoreSchemaManager;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.tech.flow.collector.FlowCollectorManagerImpl;
import com.melritix.lanet.server.core.tech.flow.collector.Packet;
import com.melritix.lanet.server.core.tech.flow.data.FlowPacket;
import com.melritix.lanet.server.core.tech.flow.data.FlowPackets;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.flexible.ExporterTemplateCache;
import com.melritix.lanet.server.core.tech.flow.processor.ReceivedPacketProcessor;
import com.melritix.lanet.server.main.SdfOptionsImpl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The node's flow collector, set up from the node settings, receives NetFlow v9 on the loopback
 * interface; the received packet decodes into flow records.
 */
class NodeFlowCollectorTest {

    /**
     * SOURCE_ID goes into the packet header. TEMPLATE_ID is used both as the template's id and as
     * the data flowset's id, which is how the decoder ties the record to its layout; NetFlow v9
     * reserves ids below 256 for flowset types.
     */
    private static final int SOURCE_ID = 42;
    private static final int TEMPLATE_ID = 256;

    // Flow record contents (documentation address ranges), not endpoints.
    private static final Ipv4Address FLOW_SOURCE = new Ipv4Address("192.0.2.10");
    private static final Ipv4Address FLOW_DESTINATION = new Ipv4Address("198.51.100.20");

    @TempDir
    Path tempDir;

    @Test
    void decodesNetflowV9PacketSentToCollectorOnLoopback() throws Exception {
        // The NetFlow and sFlow ports are two separate ports, each found by binding to port 0.
        final int netflowPort = freeUdpPort();
        final BlockingQueue<Packet> received = new LinkedBlockingQueue<>();
        final FlowCollectorManagerImpl collector = new FlowCollectorManagerImpl(
                recordingProcessor(received), new RecordingAdvisoryForwarder(), nodeSettings(netflowPort, freeUdpPort()));

        collector.startCollector();
        try {
            // The receiver binds on its own thread: resend until it is listening (UDP drops before that).
            Packet packet = null;
            // Makes up to 20 attempts with a 500 ms poll each, about 10 s in all; each attempt
            // sends a fresh packet because one sent before the bind is lost.
            for (int i = 0; i < 20 && packet == null; i++) {
                sendToLoopback(netflowV9Packet(), netflowPort);
                packet = received.poll(500, TimeUnit.MILLISECONDS);
            }
            assertNotNull(packet, "no packet reached the collector");
            // Confirms that the packet arrived on the configured NetFlow port.
            assertEquals(netflowPort, packet.getDestPort());

            final PacketErrorHandler errorHandler = PacketErrorHandler.getDefault();
            // The test decodes the payload itself; the recording processor only queues the raw
            // packets.
            final FlowPacket flowPacket = FlowPackets.interpret(packet.getPayload(), errorHandler);
            // An empty ExporterTemplateCache is enough because the packet carries its template
            // ahead of the data flowset. The insertion path comes from the exporter id of the
            // packet's source address.
            final List<DataRecord> records = new ArrayList<>(flowPacket.getFlowRecords(
                    new ExporterTemplateCache(), null, null,
                    RawFlowStoreSchemaManager.resolveInsertionPath(ExporterId.fromIpv4Address(packet.getSourceAddress())),
                    System.currentTimeMillis(), errorHandler));

            // One data flowset with one record yields exactly one DataRecord.
            assertEquals(1, records.size());
            final DataRecord record = records.get(0);
            assertEquals(FLOW_SOURCE, record.readFieldValue(SnmpInfoElementsV9.IPV4_SRC_ADDR));
            assertEquals(FLOW_DESTINATION, record.readFieldValue(SnmpInfoElementsV9.IPV4_DST_ADDR));
            // 51000 was written as (short) 51000, which is negative as a Java short but has the
            // same two bytes, 0xC738; reading them unsigned gives 51000 again.
            assertEquals(51000, record.readFieldValue(SnmpInfoElementsV9.L4_SRC_PORT).intValue());
            assertEquals(443, record.readFieldValue(SnmpInfoElementsV9.L4_DST_PORT).intValue());
            assertEquals(6, record.readFieldValue(SnmpInfoElementsV9.PROTOCOL).intValue());
        } finally {
            collector.stopCollector();
        }
    }

    @Test
    void advisesWhenTheNetflowPortIsTaken() throws Exception {
        final RecordingAdvisoryForwarder advisoryForwarder = new RecordingAdvisoryForwarder();
        // The socket holds the port for the whole block, so the collector's bind on that port
        // fails while the test runs.
        try (DatagramSocket occupied = new DatagramSocket(0)) {
            final FlowCollectorManagerImpl collector = new FlowCollectorManagerImpl(
                    recordingProcessor(new LinkedBlockingQueue<>()), advisoryForwarder,
                    nodeSettings(occupied.getLocalPort(), freeUdpPort()));
            collector.startCollector();
            try {
                // Waits up to 10 s because the bind, and so its failure, happens on the
                // collector's thread.
                final AdvisoryParams advisory = advisoryForwarder.advisories.poll(10, TimeUnit.SECONDS);
                assertNotNull(advisory, "no advisory for the taken port");
                assertEquals("Unable to bind to port.", advisory.getMessage());
                assertEquals(String.format("Port %s for \"NetFlow\" is currently in use by another process.", occupied.getLocalPort()),
                        advisory.getPayload());
                // No second advisory arrives within a second after the first.
                assertNull(advisoryForwarder.advisories.poll(1, TimeUnit.SECONDS));
            } finally {
                collector.stopCollector();
            }
        }
    }

    @Test
    void keepsReceivingAfterTheProcessorFailsOnAPacket() throws Exception {
        final int netflowPort = freeUdpPort();
        final BlockingQueue<Packet> received = new LinkedBlockingQueue<>();
        // compareAndSet turns true only on the first call, so only the first packet throws and
        // every later one is queued.
        final AtomicBoolean failedOnce = new AtomicBoolean();
        final FlowCollectorManagerImpl collector = new FlowCollectorManagerImpl(new ReceivedPacketProcessor() {
            @Override
            public void receivePacketBlockIfFull(Packet packet) {
                if (failedOnce.compareAndSet(false, true)) {
                    throw new IllegalStateException("processing failed");
                }
                received.add(packet);
            }

            @Override
            public void close() {
            }
        }, new RecordingAdvisoryForwarder(), nodeSettings(netflowPort, freeUdpPort()));

        collector.startCollector();
        try {
            Packet packet = null;
            // The packet that reached the processor first was lost to the throw; the loop keeps
            // sending, so a non-null result shows the collector kept receiving after the failure.
            for (int i = 0; i < 20 && packet == null; i++) {
                sendToLoopback(netflowV9Packet(), netflowPort);
                packet = received.poll(500, TimeUnit.MILLISECONDS);
            }
            assertNotNull(packet, "no packet was received after the processor failed once");
        } finally {
            collector.stopCollector();
        }
    }

    /**
     * The node reads its collector ports from application.properties of the config dir.
     */
    private NodeSettingsImpl nodeSettings(int netflowPort, int sflowPort) throws Exception {
        final File configDir = tempDir.resolve("config").toFile();
        final File dataDir = tempDir.resolve("data").toFile();
        configDir.mkdirs();
        dataDir.mkdirs();
        // Writes both ports as key=value lines; the sFlow port gets its own free port so the two
        // collectors do not clash.
        try (Writer writer = new FileWriter(new File(configDir, "application.properties"))) {
            writer.write(NodeSettingsImpl.NETFLOW_COLLECTOR_PORT_PROPERTY + "=" + netflowPort + "\n");
            writer.write(NodeSettingsImpl.SFLOW_COLLECTOR_PORT_PROPERTY + "=" + sflowPort + "\n");
        }
        // This must run before NodeSettingsImpl is built, because the settings take the collector
        // ports from these properties.
        ApplicationProperties.initialize(configDir, dataDir);
        return new NodeSettingsImpl(SdfOptionsImpl.getDefaultOptions(), false);
    }

    private static ReceivedPacketProcessor recordingProcessor(BlockingQueue<Packet> received) {
        // Hands each packet to the caller's queue; close empties that queue.
        return new ReceivedPacketProcessor() {
            @Override
            public void receivePacketBlockIfFull(Packet packet) {
                received.add(packet);
            }

            @Override
            public void close() {
                received.clear();
            }
        };
    }

    /**
     * Port 0 lets the system pick a free port; the socket is closed on return so the collector can
     * bind that port.
     */
    private static int freeUdpPort() throws IOException {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Sends one datagram from an unbound socket, which gets a system-chosen source port.
     */
    private static void sendToLoopback(byte[] data, int port) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
        }
    }

    /**
     * Header, a template flowset with template 256 (source and destination IPv4 address and port,
     * protocol) and a data flowset with one record, padded to four bytes.
     */
    private static byte[] netflowV9Packet() throws Exception {
        // 68 bytes in all: a 20-byte header, a 28-byte template flowset and a 20-byte data
        // flowset; the buffer is filled exactly, so array() is the whole packet.
        final ByteBuffer buffer = ByteBuffer.allocate(20 + 28 + 20);
        // The header holds version 9, a count of 2 (one template record and one data record),
        // uptime 60000, the current Unix seconds, sequence 1 and the source id.
        buffer.putShort((short) 9).putShort((short) 2).putInt(60000)
                .putInt((int) (System.currentTimeMillis() / 1000)).putInt(1).putInt(SOURCE_ID);

        // Flowset id 0 marks a template flowset. Its length, 28, is 4 bytes of flowset header plus
        // 4 bytes of template header (id and field count 5) plus 5 × 4 bytes of field specifiers.
        buffer.putShort((short) 0).putShort((short) 28).putShort((short) TEMPLATE_ID).putShort((short) 5);
        // Each pair is a field type followed by a length in bytes. The lengths 4, 4, 2, 2, 1
        // follow the order of the data record below: two addresses, two ports, one protocol byte.
        buffer.putShort((short) 8).putShort((short) 4);
        buffer.putShort((short) 12).putShort((short) 4);
        buffer.putShort((short) 7).putShort((short) 2);
        buffer.putShort((short) 11).putShort((short) 2);
        buffer.putShort((short) 4).putShort((short) 1);

        // The data flowset's id is the template id. Its length, 20, is a 4-byte header, 17 record
        // bytes and 3 bytes of padding.
        buffer.putShort((short) TEMPLATE_ID).putShort((short) 20);
        buffer.put(InetAddress.getByName(FLOW_SOURCE.format()).getAddress());
        buffer.put(InetAddress.getByName(FLOW_DESTINATION.format()).getAddress());
        buffer.putShort((short) 51000).putShort((short) 443).put((byte) 6);
        // Three zero bytes pad the 17 record bytes up to 20, a multiple of four.
        buffer.put(new byte[3]);
        return buffer.array();
    }

    /**
     * Every forwardAdvisory overload puts its params on one queue, so a test can wait for an
     * advisory whichever overload the collector calls.
     */
    private static final class RecordingAdvisoryForwarder implements AdvisoryForwarder {
        final BlockingQueue<AdvisoryParams> advisories = new LinkedBlockingQueue<>();

        @Override
        public void forwardAdvisory(AdvisoryParams params, Type type) {
            advisories.add(params);
        }

        @Override
        public void forwardAdvisory(AdvisoryParams params, Type type, String... parameters) {
            advisories.add(params);
        }

        @Override
        public void forwardAdvisory(AdvisoryParams params, Type type, NodeId nodeId, Role... roles) {
            advisories.add(params);
        }
    }
}
