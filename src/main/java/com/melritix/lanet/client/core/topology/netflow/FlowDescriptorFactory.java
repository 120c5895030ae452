/*
 * Builds FlowDescriptor attribute maps, keyed by InfoElementId, from raw address and port values,
 * from SystemFlow objects or from NetFlowEntry records. Every builder funnels its source,
 * destination, protocol and port values through populateMapWithBasic5Tuple, and ports are passed
 * only for TCP and UDP. The path-analysis variants first classify the flow as NetFlow, Medianet or
 * AVC, return null for anything else, and add one technology-specific attribute.
 * getFlexSearchString goes the other way, turning a descriptor into a flex-search filter string
 * via the static info-element table and the flow naming tree. The only state is two static
 * constants built at class load.
 */
package com.melritix.lanet.client.core.topology.netflow;

import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.netflow.model.flow.AvcSystemFlow;
import com.melritix.lanet.client.core.topology.netflow.model.flow.MedianetSystemFlow;
import com.melritix.lanet.client.core.topology.netflow.model.flow.NetFlowSystemFlow;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.flexsearch.filter.values.FlexFilterElementValueConversionUtils;
import com.melritix.lanet.commons.core.flexsearch.naming.FlexNamingTrees;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeEntryMatcher;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.netflow.FlowDescriptor;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.HashMap;
import java.util.Map;

public class FlowDescriptorFactory {

    /**
     * Lookup table used by getFlexSearchString to find the InfoElement for each attribute key.
     */
    private static final Map<InfoElementId, InfoElement<?>> INFO_ELEMENTS_MAP = SnmpInfoElements.getInfoElementMap();
    /**
     * Classifies NetFlowEntry records by technology; it is given all known type definitions plus
     * the UNKNOWN type's definition.
     */
    private static final FlowTechnologyTypeEntryMatcher ENTRY_MATCHER = new FlowTechnologyTypeEntryMatcher(
            FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(), FlowTechnologyType.UNKNOWN.getDefinition());

    private FlowDescriptorFactory() {
        // static utility class
    }

    /**
     * Puts the basic 5-tuple into the given map; null protocol or ports are skipped.
     *
     * @param flowAttributeMap must not be null
     */
    public static void populateMapWithBasic5Tuple(Map<InfoElementId, Object> flowAttributeMap,
                                                  IpAddress sourceIp, IpAddress destIp,
                                                  Integer protocolNumber,
                                                  Integer sourcePort, Integer destPort) {
        // The address keys are always written, even for null addresses; the protocol and port keys
        // are written only when their values are non-null.
        ValidationUtils.checkNull(flowAttributeMap);

        //these can be null
        if (sourceIp != null && sourceIp.getVersion() != IpAddress.IpAddressVersion.IPV4) {
            // Any non-null address whose version is not IPV4 is cast to Ipv6Address and filed
            // under the IPv6 key.
            flowAttributeMap.put(SnmpInfoElements.IPV6_SRC_ADDR.getId(), (Ipv6Address) sourceIp);
        } else {
            // This branch is also reached for a null address, so null is stored as the value under
            // the IPv4 key; for example, sourceIp == null puts IPV4_SRC_ADDR → null.
            flowAttributeMap.put(SnmpInfoElements.IPV4_SRC_ADDR.getId(), (Ipv4Address) sourceIp);
        }
        if (destIp != null && destIp.getVersion() != IpAddress.IpAddressVersion.IPV4) {
            flowAttributeMap.put(SnmpInfoElements.IPV6_DST_ADDR.getId(), (Ipv6Address) destIp);
        } else {
            flowAttributeMap.put(SnmpInfoElements.IPV4_DST_ADDR.getId(), (Ipv4Address) destIp);
        }

        // byteValue keeps only the low 8 bits of the protocol number; TCP's 6 stays 6.
        if (protocolNumber != null) {
            flowAttributeMap.put(SnmpInfoElements.PROTOCOL.getId(), new UnsignedByte(protocolNumber.byteValue()));
        }
        // shortValue keeps only the low 16 bits, so 443 stays 443, while 65535 becomes the short
        // -1 before it is wrapped in UnsignedShort.
        if (sourcePort != null) {
            flowAttributeMap.put(SnmpInfoElements.L4_SRC_PORT.getId(), new UnsignedShort(sourcePort.shortValue()));
        }
        if (destPort != null) {
            flowAttributeMap.put(SnmpInfoElements.L4_DST_PORT.getId(), new UnsignedShort(destPort.shortValue()));
        }
    }

    /**
     * @return FlowDescriptor with the basic 5-tuple (protocol, source/destination address, source/destination port)
     */
    public static FlowDescriptor getBasicSystemFlowDescriptor(IpAddress sourceIp, IpAddress destIp, int protocolNumber,
                                                              Integer sourcePort, Integer destPort) {
        // protocolNumber is a primitive int here, so the protocol key is always written; the ports
        // are passed through exactly as given.
        Map<InfoElementId, Object> flowAttributeMap = new HashMap<>();
        populateMapWithBasic5Tuple(flowAttributeMap, sourceIp, destIp, protocolNumber, sourcePort, destPort);
        return new FlowDescriptor(flowAttributeMap);
    }

    /**
     * @return FlowDescriptor with the basic 5-tuple (protocol, source/destination address, source/destination port)
     */
    public static FlowDescriptor getBasicSystemFlowDescriptor(SystemFlow systemFlow) {
        ValidationUtils.checkNull(systemFlow);

        // A missing address bean yields a null address, which ends up as a null value under the
        // IPv4 key.
        IpAddress sourceIp = systemFlow.getSourceIpAddressBean()           != null ? systemFlow.getSourceIpAddressBean().getIpAddress() : null;
        IpAddress destIp =   systemFlow.getDestinationIpAddressBean()      != null ? systemFlow.getDestinationIpAddressBean().getIpAddress() : null;
        int protocolIndex = systemFlow.getProtocolIndex();
        Integer sourcePort = null;
        Integer destPort = null;

        //only set ports if TCP or UDP
        if (protocolIndex == StandardIpProtocol.TCP.getValue() || protocolIndex == StandardIpProtocol.UDP.getValue()) {
            // Ports are kept only when positive, so a port of 0 becomes null and its key is
            // skipped; an ICMP flow gets no port keys at all.
            sourcePort = systemFlow.getSrcPort() > 0  ? systemFlow.getSrcPort() : null;
            destPort   = systemFlow.getDestPort() > 0 ? systemFlow.getDestPort() : null;
        }

        Map<InfoElementId, Object> flowAttributeMap = new HashMap<>();
        populateMapWithBasic5Tuple(flowAttributeMap, sourceIp, destIp, protocolIndex, sourcePort, destPort);
        return new FlowDescriptor(flowAttributeMap);
    }

    /**
     * @return FlowDescriptor with the basic 5-tuple (protocol, source/destination address, source/destination port)
     */
    public static FlowDescriptor getBasicSystemFlowDescriptor(NetFlowEntry netFlowEntry) {
        ValidationUtils.checkNull(netFlowEntry);

        IpAddress sourceIp   = netFlowEntry.getSrcIPAddress() != null ? netFlowEntry.getSrcIPAddress().getObjectValue() : null;
        IpAddress destIp     = netFlowEntry.getDstIPAddress() != null ? netFlowEntry.getDstIPAddress().getObjectValue() : null;
        // The protocol may be null here; the null check below must run before the comparisons
        // unbox it.
        Integer protocolIndex = netFlowEntry.getProtocol() != null ? netFlowEntry.getProtocol().getRawValue() : null;
        Integer sourcePort = null;
        Integer destPort = null;

        //only set ports if TCP or UDP
        if (protocolIndex != null && (protocolIndex == StandardIpProtocol.TCP.getValue() || protocolIndex == StandardIpProtocol.UDP.getValue())) {
            // Unlike the SystemFlow overload, there is no positivity test here, so a raw port of 0
            // is passed through and stored.
            sourcePort = netFlowEntry.getSrcPort() != null && netFlowEntry.getSrcPort().getRawValue() != null ? netFlowEntry.getSrcPort().getRawValue() : null;
            destPort   = netFlowEntry.getDstPort() != null && netFlowEntry.getDstPort().getRawValue() != null ? netFlowEntry.getDstPort().getRawValue() : null;
        }

        Map<InfoElementId, Object> flowAttributeMap = new HashMap<>();
        populateMapWithBasic5Tuple(flowAttributeMap, sourceIp, destIp, protocolIndex, sourcePort, destPort);
        return new FlowDescriptor(flowAttributeMap);
    }


    /**
     * @return FlowDescriptor with the basic 5-tuple plus rtp_ssrc when given
     */
    public static FlowDescriptor getBasicMedianetSystemFlowDescriptor(IpAddress sourceIp, IpAddress destIp, int protocolNumber,
                                                                      Integer sourcePort, Integer destPort, Long ssrc) {
        Map<InfoElementId, Object> flowAttributeMap = new HashMap<>();

        populateMapWithBasic5Tuple(flowAttributeMap, sourceIp, destIp, protocolNumber, sourcePort, destPort);
        // intValue keeps the low 32 bits of the SSRC, so 4294967295L becomes the int -1 before it
        // is wrapped in UnsignedInteger.
        if (ssrc != null) {
            flowAttributeMap.put(SnmpInfoElements.RTP_SSRC.getId(), new UnsignedInteger(ssrc.intValue()));
        }
        return new FlowDescriptor(flowAttributeMap);
    }


    /**
     * Builds the basic 5-tuple and adds per technology:
     *      Medianet           rtp.ssrc
     *      AVC                art.counts.retransmissions = 0
     *      NetFlow            nothing more
     * Other flow types return null.
     */
    public static FlowDescriptor getPathAnalysisFlowDescriptor(NetFlowEntry netFlowEntry) {
        ValidationUtils.checkNull(netFlowEntry);

        // The technology type decides both whether a descriptor is built at all and which extra
        // attribute it gets.
        final FlowTechnologyTypeDefinition flowTechType = ENTRY_MATCHER.getType(netFlowEntry);
        final boolean isMedianetFlow = FlowTechnologyType.MEDIANET.equals(flowTechType.getTechnologyType());
        final boolean isBasicFlow = FlowTechnologyType.NETFLOW.equals(flowTechType.getTechnologyType());
        final boolean isAvcFlow = FlowTechnologyType.AVC.equals(flowTechType.getTechnologyType());

        // Any technology other than NetFlow, Medianet or AVC, including the UNKNOWN type, yields
        // null rather than a descriptor.
        if (!isBasicFlow && !isMedianetFlow && !isAvcFlow) {
            return null;
        }

        IpAddress sourceIp      = netFlowEntry.getSrcIPAddress() != null ? netFlowEntry.getSrcIPAddress().getObjectValue() : null;
        IpAddress destIp        = netFlowEntry.getDstIPAddress() != null ? netFlowEntry.getDstIPAddress().getObjectValue() : null;
        Integer protocolIndex   = netFlowEntry.getProtocol() == null ? null : netFlowEntry.getProtocol().getRawValue();
        Integer sourcePort      = null;
        Integer destPort        = null;

        //only set ports if TCP or UDP
        if (protocolIndex != null) {
            if (protocolIndex == StandardIpProtocol.TCP.getValue() || protocolIndex == StandardIpProtocol.UDP.getValue()) {
                // Each port must be non-null and positive to be kept; a missing or zero port is
                // left out of the map.
                sourcePort = netFlowEntry.getSrcPort() != null && netFlowEntry.getSrcPort().getRawValue() != null && netFlowEntry.getSrcPort().getRawValue() > 0 ? netFlowEntry.getSrcPort().getRawValue() : null;
                destPort   = netFlowEntry.getDstPort() != null && netFlowEntry.getDstPort().getRawValue() != null && netFlowEntry.getDstPort().getRawValue() > 0 ? netFlowEntry.getDstPort().getRawValue() : null;
            }
        }

        Map<InfoElementId, Object> flowAttributeMap = new HashMap<>();
        populateMapWithBasic5Tuple(flowAttributeMap, sourceIp, destIp, protocolIndex, sourcePort, destPort);

        if (isMedianetFlow) {
            final Long ssrc = netFlowEntry.getRtpSsrc() != null ? netFlowEntry.getRtpSsrc().getRawValue() : null;
            final UnsignedInteger ssrcUInt = ssrc != null ? new UnsignedInteger(ssrc.intValue()) : null;

            // For Medianet, the RTP_SSRC key is always added, with a null value when the entry
            // carries no SSRC.
            flowAttributeMap.put(SnmpInfoElements.RTP_SSRC.getId(), ssrcUInt);
        } else if (isAvcFlow) {
            // AVC descriptors always carry a retransmission count of 0 alongside the 5-tuple.
            flowAttributeMap.put(SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId(), new UnsignedInteger(0));
        }

        return new FlowDescriptor(flowAttributeMap);
    }

    /**
     * Builds the basic 5-tuple and adds per flow class:
     *      Medianet           rtp.ssrc
     *      AVC                art.counts.retransmissions = 0
     *      NetFlow            nothing more
     * Other flow classes return null.
     */
    public static FlowDescriptor getPathAnalysisFlowDescriptor(SystemFlow systemFlow) {
        ValidationUtils.checkNull(systemFlow);

        // The instanceof tests run in order (AVC, then Medianet, then NetFlow), and the first
        // match decides the branch.
        if (systemFlow instanceof AvcSystemFlow) {
            IpAddress sourceIp = systemFlow.getSourceIpAddressBean()           != null ? systemFlow.getSourceIpAddressBean().getIpAddress() : null;
            IpAddress destIp   = systemFlow.getDestinationIpAddressBean()      != null ? systemFlow.getDestinationIpAddressBean().getIpAddress() : null;
            int protocolIndex  = systemFlow.getProtocolIndex();
            Integer sourcePort = null;
            Integer destPort   = null;

            //only set ports if TCP or UDP
            if (protocolIndex == StandardIpProtocol.TCP.getValue() || protocolIndex == StandardIpProtocol.UDP.getValue()) {
                // Same port rule as the basic SystemFlow overload: only positive TCP/UDP ports are
                // kept.
                sourcePort = systemFlow.getSrcPort() > 0  ? systemFlow.getSrcPort() : null;
                destPort   = systemFlow.getDestPort() > 0 ? systemFlow.getDestPort() : null;
            }

            Map<InfoElementId, Object> flowAttributeMap = new HashMap<>();
            populateMapWithBasic5Tuple(flowAttributeMap, sourceIp, destIp, protocolIndex, sourcePort, destPort);

            // The AVC branch adds the same zero retransmission count as the NetFlowEntry overload.
            flowAttributeMap.put(SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId(), new UnsignedInteger(0));

            return new FlowDescriptor(flowAttributeMap);
        } else if (systemFlow instanceof MedianetSystemFlow) {
            IpAddress sourceIp = systemFlow.getSourceIpAddressBean()           != null ? systemFlow.getSourceIpAddressBean().getIpAddress() : null;
            IpAddress destIp   = systemFlow.getDestinationIpAddressBean()      != null ? systemFlow.getDestinationIpAddressBean().getIpAddress() : null;
            int protocolIndex  = systemFlow.getProtocolIndex();
            Integer sourcePort = null;
            Integer destPort   = null;

            //only set ports if TCP or UDP
            if (protocolIndex == StandardIpProtocol.TCP.getValue() || protocolIndex == StandardIpProtocol.UDP.getValue()) {
                sourcePort = systemFlow.getSrcPort() > 0  ? systemFlow.getSrcPort() : null;
                destPort   = systemFlow.getDestPort() > 0 ? systemFlow.getDestPort() : null;
            }

            Map<InfoElementId, Object> flowAttributeMap = new HashMap<>();
            populateMapWithBasic5Tuple(flowAttributeMap, sourceIp, destIp, protocolIndex, sourcePort, destPort);

            final MedianetSystemFlow medianetFlow = (MedianetSystemFlow) systemFlow;
            final Long ssrc = medianetFlow.getRtpSsrc();
            // An SSRC that is present is narrowed to its low 32 bits; a missing SSRC still leaves
            // the RTP_SSRC key present, with a null value.
            final UnsignedInteger ssrcUInt = ssrc != null ? new UnsignedInteger(ssrc.intValue()) : null;

            flowAttributeMap.put(SnmpInfoElements.RTP_SSRC.getId(), ssrcUInt);

            return new FlowDescriptor(flowAttributeMap);
        } else if (systemFlow instanceof NetFlowSystemFlow) {
            // Plain NetFlow flows need nothing beyond the basic 5-tuple, so this branch reuses
            // that builder.
            return getBasicSystemFlowDescriptor(systemFlow);
        } else {
            // Any other SystemFlow subtype returns null, matching the NetFlowEntry overload's
            // handling of unsupported technologies.
            return null;
        }
    }

    /**
     * The method's type parameter only lines up each attribute value with its InfoElement for the
     * string conversion; clauses are emitted in the attributes map's iteration order.
     */
    public static <T> String getFlexSearchString(FlowDescriptor flowDescriptor) {
        String s = "";
        Map<InfoElementId, Object> attributesMap = flowDescriptor.getAttributesMap();
        boolean first = true;
        for (Map.Entry<InfoElementId, Object> e : attributesMap.entrySet()) {
            InfoElementId key = e.getKey();
            InfoElement<T> infoElement = (InfoElement<T>) INFO_ELEMENTS_MAP.get(key);
            // The first key missing from the info-element table stops the loop and returns only
            // the clauses built before it.
            if (infoElement == null) {
                return s;
            }
            String preferredPath = FlexNamingTrees.FLOW.getPreferredPathForInfoElement(key);
            T o = (T) e.getValue();
            // Entries with a null value, such as a null address, or with no preferred naming path
            // add no clause.
            if ((o != null) && (preferredPath != null)) {
                // The flag adds the separator only between written clauses, so skipped entries
                // never leave a dangling " & ".
                if (!first) {
                    s = s + " & ";
                }
                String stringValue = FlexFilterElementValueConversionUtils.getStringValue(infoElement, o);
                // Each clause has the form "path = value", so two kept attributes produce "p1 = v1
                // & p2 = v2".
                s = s + preferredPath + " = " + stringValue;
                first = false;
            }
        }
        return s;
    }
}
