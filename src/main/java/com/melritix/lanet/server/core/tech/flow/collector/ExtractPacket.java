/*
 * Turns a received datagram into a pair of sender address and RawFlowPacket, or returns null when
 * the sender cannot be mapped to a known exporter. A known sender gets a packet routed to a
 * per-exporter insertion path in the raw flow store. An unknown sender may trigger auto-discovery
 * and a one-time warning advisory, depending on the two disable flags. The set of unknown
 * addresses already seen is shared state across calls and only grows.
 */
package com.melritix.lanet.server.core.tech.flow.collector;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.node.distribution.flow.RawFlowStoreSchemaManager;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.DeliveryMode;
import com.melritix.lanet.server.core.devicediscovery.NodeAutoDiscoveryManager;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.netflow.collector.FlowPacketSourceMapper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Convert a packet received from the datagram listener into a RawFlowPacket for processing by the pipeline.
 */
public final class ExtractPacket implements Function<Packet, ImmutablePair<Ipv4Address, RawFlowPacket>> {

    private static final Logger LOGGER = LogManager.getLogger();

    private final FlowPacketSourceMapper flowPacketSourceMapper;
    private final AdvisoryForwarder advisoryForwarder;
    private final NodeAutoDiscoveryManager autoDiscoveryManager;
    private final boolean disableUnknownDeviceWarning;
    private final boolean disableAutoDiscover;

    /**
     * Holds the unknown source addresses already handled. An address is added only when warning or
     * discovery is enabled, and entries are never removed, so each address is acted on once.
     */
    private final Set<IpAddress> warnedUnknownDeviceSourceAddresses = new HashSet<>();

    /**
     * Only the mapper is null-checked. A null advisory forwarder or discovery manager just causes
     * the advisory or the discovery request to be skipped.
     */
    public ExtractPacket(FlowPacketSourceMapper flowPacketSourceMapper, AdvisoryForwarder advisoryForwarder,
                         NodeAutoDiscoveryManager autoDiscoveryManager, boolean disableUnknownDeviceWarning, boolean disableAutoDiscover) {
        ValidationUtils.checkNull(flowPacketSourceMapper);

        this.flowPacketSourceMapper = flowPacketSourceMapper;
        this.advisoryForwarder = advisoryForwarder;
        this.autoDiscoveryManager = autoDiscoveryManager;
        this.disableUnknownDeviceWarning = disableUnknownDeviceWarning;
        this.disableAutoDiscover = disableAutoDiscover;
    }

    @Nullable
    @Override
    public ImmutablePair<Ipv4Address, RawFlowPacket> apply(Packet packet) {
        Ipv4Address sourceAddress = packet.getSourceAddress();
        // The exporter is looked up by source address alone, so the source port has no effect on
        // which exporter is chosen.
        ExporterId exporterId = flowPacketSourceMapper.lookupSourceDevice(sourceAddress);
        if (exporterId != null) {
            // Put packets from this device in a queue specific to that device in RawFlowStore.
            RawFlowPacket rfp = new RawFlowPacket(RawFlowStoreSchemaManager.resolveInsertionPath(exporterId), packet.getSourcePort(), packet.getDestPort(),
                    0L, packet.getPayload());
            return new ImmutablePair<>(sourceAddress, rfp);
        } else {
            // Advise the user, once per source IP address, that we can't map this sourceAddress to a device.
            if (!disableUnknownDeviceWarning || !disableAutoDiscover) {
                // Example: with warnings disabled but discovery on, the first packet from an
                // address queues one discovery request and logs nothing. Later packets from that
                // address are ignored silently.
                if (warnedUnknownDeviceSourceAddresses.add(sourceAddress)) {
                    // Trigger a discovery for the source address if auto-discovery is enabled.
                    if (!disableAutoDiscover && autoDiscoveryManager != null) {
                        autoDiscoveryManager.addToDiscover(Collections.singletonList(sourceAddress));
                    }
                    if (!disableUnknownDeviceWarning) {
                        LOGGER.warn("received flow packet for unknown device: " + sourceAddress.format());
                        if (advisoryForwarder != null) {
                            String title = "Flow packet received from unknown device, " + sourceAddress.format();
                            String error = String.format(
                                    "The application received a Flow collector packet from the device %s.\n" +
                                            "\n" +
                                            "For Cisco devices, stop flow export by issuing the configuration command:\n" +
                                            "\n" +
                                            "no ip flow-export destination %s %d",
                                    sourceAddress.format(),
                                    "[LiveActionServer IP]",
                                    packet.getDestPort());

                            // The advisory text names the sender and the destination port the
                            // packet arrived on, and both appear in the suggested configuration
                            // command.
                            advisoryForwarder.forwardAdvisory(
                                    new AdvisoryParams(DeliveryMode.DURABLE, Long.MAX_VALUE, Severity.WARNING, title, error, null, null),
                                    AdvisoryForwarder.Type.ALL_USERS);
                        }
                    }
                }
            }
            // An unknown sender always yields null, whether or not a warning or discovery request
            // was issued.
            return null;
        }
    }

}
