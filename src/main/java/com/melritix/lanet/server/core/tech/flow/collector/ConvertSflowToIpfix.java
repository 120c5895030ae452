/*
 * Converts sFlow datagrams that arrive on one configured port into IPFIX-format packets, and
 * passes every other packet through unchanged. apply checks the destination port, then looks up or
 * creates an SFlowParser keyed by source port, destination port and exporter. It maps each
 * converted buffer back into a pair with the original sender address. Parsers are cached in a
 * plain HashMap for the life of the instance and reused across calls, so they carry state from one
 * packet to the next.
 */
package com.melritix.lanet.server.core.tech.flow.collector;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.server.core.tech.flow.data.sflow.SFlowParser;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Processes incoming sFlow data and returns sFlow-converted-to-IPFIX data.
 * <p/>
 * IMPORTANT: This is an impure function (it modifies the state). It also cannot be used concurrently.
 * (It must only be used in a single Pipeline.)
 */
@NotThreadSafe
public final class ConvertSflowToIpfix implements Function<ImmutablePair<Ipv4Address, RawFlowPacket>,
        List<ImmutablePair<Ipv4Address, RawFlowPacket>>> {

    private static final Logger LOGGER = LogManager.getLogger();

    private final int destPort;
    /**
     * Holds one parser per distinct source port, destination port and exporter. Nothing here
     * removes entries, so the map grows with each new combination seen.
     */
    private final Map<ParserKey, SFlowParser> parserMap = new HashMap<>();

    public ConvertSflowToIpfix(int destPort) {
        this.destPort = destPort;
    }

    @Override
    public List<ImmutablePair<Ipv4Address, RawFlowPacket>> apply(ImmutablePair<Ipv4Address, RawFlowPacket> pair) {
        // we accept all packets but only convert those on the sFlow port
        if (pair.getSecond().getDestPort() != destPort) {
            // Non-sFlow packets come back as a one-element list holding the same pair. The output
            // size is therefore one here, zero on failure, or the number of buffers the parser
            // produced.
            return Arrays.asList(pair); // pass through unmodified packet
        }

        try {
            RawFlowPacket packet = pair.getSecond();
            // Reusing the parser for the same key keeps a stream from one exporter and port pair
            // on one parser instance across packets.
            SFlowParser parser = getParser(packet.getSourcePort(), packet.getDestPort(), packet.getExporterId());
            List<ImmutableByteBuffer> convertedPacketData = parser.convert(packet.getPacketData());
            return convertedPacketData.stream()
                    .map(data -> new ImmutablePair<>(pair.getFirst(), packet.setPacketData(data)))
                    .collect(ImmutableCollectors.toImmutableList());
        } catch (Exception e) {
            // Any failure is logged and the packet is dropped by returning an empty list instead
            // of propagating. This includes a null exporter id rejected by the ParserKey
            // constructor.
            LOGGER.error("failed to extract sflow data from packet", e);
            return CollectionUtils.emptyImmutableList();
        }
    }

    private SFlowParser getParser(int sourcePort, int destPort, ExporterId exporterId) {
        return parserMap.computeIfAbsent(new ParserKey(sourcePort, destPort, exporterId), (key) -> new SFlowParser());
    }

    private static class ParserKey {
        private final int sourcePort;
        private final int destPort;
        private final ExporterId exporterId;

        public ParserKey(int sourcePort, int destPort, ExporterId exporterId) {
            if (exporterId == null) {
                throw new IllegalArgumentException("exporterId is null");
            }
            this.sourcePort = sourcePort;
            this.destPort = destPort;
            this.exporterId = exporterId;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ParserKey)) {
                return false;
            }
            ParserKey pk = (ParserKey) o;
            return this.sourcePort == pk.sourcePort &&
                    this.destPort == pk.destPort &&
                    this.exporterId.equals(pk.exporterId);
        }

        @Override
        public int hashCode() {
            // Combines the same three fields that equals compares, so equal keys hash alike. For
            // example, ports 5 and 3 give 5 ^ 3 = 6, which is then XORed with the exporter's hash.
            return this.sourcePort ^ this.destPort ^ this.exporterId.hashCode();
        }
    }
}
