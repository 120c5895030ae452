/*
 * Builds the dotted-path naming trees that map names such as "flow.ip.src" to info elements, each
 * with an example value. One method builds the flow tree, another the alert tree, and each call
 * creates a fresh tree through a builder. The flow method works in three steps. It first adds the
 * explicit paths, then a private helper adds alternate names for elements that are already mapped.
 * Last, a scan of all flow-tagged identifier elements gives any element still without a path a
 * leaf named after itself.
 */
package com.melritix.lanet.commons.core.flexsearch.naming;

import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.*;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementSemantics;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

/**
 * Holds only static members and keeps no state between calls, so every call to a tree method
 * starts from an empty tree.
 */
public class FlexNamingTreeFactory {
    /**
     * The separator used between segments of every path in these trees, as in "flow.ip.src", which
     * has three segments.
     */
    public static final String DELIM = ".";
    /**
     * Regex form of the separator, for splitting with String.split, which takes a regular
     * expression. An unescaped "." matches any character: "flow.ip.src".split(".") gives an empty
     * array, while splitting with this constant gives ["flow", "ip", "src"].
     */
    static final String DELIM_REGEX = "\\.";

    /**
     * Placeholder example for elements that have no realistic sample value. Most explicit entries,
     * the alias entries and every auto-added leaf use it.
     */
    private static final String DEFAULT_EXAMPLE_VALUE  = "[value]";

    /**
     * The call order inside this method matters: explicit entries, then aliases, then the
     * auto-fill loop. The loop only adds elements for which the tree reports no preferred path
     * yet.
     */
    static FlexNamingTree getFlexFlowNamingTree() {
        // The root name matches the first segment of every explicit path below, and each of them
        // starts with "flow.".
        final FlexNamingTree flowTree = new FlexNamingTree("flow");
        final FlexNamingTreeBuilder flowBuilder = new FlexNamingTreeBuilder(flowTree);

        // Devices
        flowBuilder.addChild("flow.device", DEVICE_SYSTEM_NAME, "Cisco1811", true);
        // The four-argument form takes the path, the element, the example shown for it and a flag.
        // Every entry in this method passes true, except one MPLS entry further down. The alias
        // helper uses the three-argument form without the flag.
        flowBuilder.addChild("flow.deviceSerial", DEVICE_SERIAL, DEFAULT_EXAMPLE_VALUE, true);

        flowBuilder.addChild("flow.direction", DIRECTION, "Ingress", true);

        // Interfaces
        flowBuilder.addChild("flow.ifidx", LIVEACTION_INTERFACE_COMBINED, DEFAULT_EXAMPLE_VALUE, true);
        // A parent path holds a combined element and its ".in"/".out" children hold the
        // directional ones. The same parent/child layout repeats for as, tos, mask, port, ip.site
        // and country, each with ".src"/".dst" children.
        flowBuilder.addChild("flow.ifidx.in", INTERFACE_INDEX, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.ifidx.out", OUTPUT_SNMP, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.interface", INTERFACE_NAME, "FastEthernet0", true);
        flowBuilder.addChild("flow.interface.in", APN_INTERFACE_NAME_INGRESS, "FastEthernet0", true);
        flowBuilder.addChild("flow.interface.out", APN_INTERFACE_NAME_EGRESS, "FastEthernet0", true);

        // Flow information
        flowBuilder.addChild("flow.id", FLOW_ID, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.packageID", PACKAGE_ID, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.timeout.active", FLOW_ACTIVE_TIMEOUT, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.engineId", ENGINE_ID, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.engineType", ENGINE_TYPE, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.etherType", ETHERTYPE, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.fragmentOffset", FRAGMENT_OFFSET, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.igmpType", MUL_IGMP_TYPE, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.meteringProcessID", METERING_PROCESS_ID, DEFAULT_EXAMPLE_VALUE, true);

        // A named example value, "EF", is given here instead of the placeholder. Entries that have
        // meaningful samples do the same.
        flowBuilder.addChild("flow.dscp", DSCP_IPV6_TRAFFIC_CLASS, "EF", true);

        // Routing information
        flowBuilder.addChild("flow.as", LIVEACTION_AS_COMBINED, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.as.src", SRC_AS, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.as.dst", DST_AS, DEFAULT_EXAMPLE_VALUE, true);

        flowBuilder.addChild("flow.tos", LIVEACTION_TOS, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.tos.src", SRC_TOS, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.tos.dst", DST_TOS, DEFAULT_EXAMPLE_VALUE, true);

        flowBuilder.addChild("flow.protocol", PROTOCOL, "UDP", true);

        flowBuilder.addChild("flow.sampler.id", FLOW_SAMPLER_ID, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.sampler.mode", FLOW_SAMPLER_MODE, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.sampler.randomInterval", FLOW_SAMPLER_RANDOM_INTERVAL, DEFAULT_EXAMPLE_VALUE,
                true);
        flowBuilder.addChild("flow.sampler.interval", SAMPLING_INTERVAL, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.sampler.algorithm", SAMPLING_ALGORITHM, DEFAULT_EXAMPLE_VALUE,
                true);

        // IP V4 information
        flowBuilder.addChild("flow.ip", LIVEACTION_IP_ADDRESS_COMBINED, "172.16.1.0", true);
        // "flow.ip" is bound a second time, to a different element. The same happens for
        // "flow.ip.src" and "flow.ip.dst" just below and for "flow.avc.host" later. Which binding
        // the tree keeps, or whether it keeps both, is decided by the builder.
        flowBuilder.addChild("flow.ip", LIVEACTION_IPV4_ADDR_COMBINED, "172.16.1.0", true);

        flowBuilder.addChild("flow.ip.src", IPV4_SRC_ADDR, "172.16.1.1", true);
        flowBuilder.addChild("flow.ip.dst", IPV4_DST_ADDR, "172.16.1.2", true);

        flowBuilder.addChild("flow.ip.src", LIVEACTION_SRC_IP_ADDRESS, "172.16.1.1", true);
        flowBuilder.addChild("flow.ip.dst", LIVEACTION_DST_IP_ADDRESS, "172.16.1.2", true);

        flowBuilder.addChild("flow.ip.src.prefix", IPV4_SRC_PREFIX, "172.16.0.0", true);
        flowBuilder.addChild("flow.ip.dst.prefix", IPV4_DST_PREFIX, "172.16.0.0", true);
        flowBuilder.addChild("flow.ip.nextHop", IPV4_NEXT_HOP, "172.16.131.1", true);
        flowBuilder.addChild("flow.ip.fragmentID", IPV4_IDENT, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.ip.version", IP_PROTOCOL_VERSION, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.ip.site", LIVEACTION_SITE_COMBINED, "HNL", true);
        flowBuilder.addChild("flow.ip.site.src", LIVEACTION_SOURCE_SITE, "HNL", true);
        flowBuilder.addChild("flow.ip.site.dst", LIVEACTION_DESTINATION_SITE, "HNL", true);
        // The only call here with five arguments: an extra string follows the example. Its path
        // sits directly under the root, not under flow.ip.site like the entries around it.
        flowBuilder.addChild("flow.sp", LIVEACTION_SERVICE_PROVIDER, "MPLS", "Service Provider", true);
        // The mapping examples use CIDR notation ("/24"), unlike the plain addresses of the site
        // entries above.
        flowBuilder.addChild("flow.ip.site.src.mapping", LIVEACTION_SOURCE_SITE_IP_MAPPING_ENTITY,
                "172.17.101.0/24", true);
        flowBuilder.addChild("flow.ip.site.dst.mapping", LIVEACTION_DESTINATION_SITE_IP_MAPPING_ENTITY,
                "172.17.101.0/24", true);

        // Vlan information
        flowBuilder.addChild("flow.vlan.src", SRC_VLAN, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.vlan.dst", DST_VLAN, DEFAULT_EXAMPLE_VALUE, true);

        // IP V4 associations
        flowBuilder.addChild("flow.bgpNextHop", BGP_IPV4_NEXT_HOP, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.bgpNextHopIpv6", BGP_IPV6_NEXT_HOP, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.icmp.type", ICMP_IPV4_TYPE, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.icmp.code", ICMP_IPV4_CODE, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.icmp.typeCode", ICMP_TYPE, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.tcp.portSrc", TCP_SRC_PORT, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.tcp.portDst", TCP_DST_PORT, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.udp.portSrc", UDP_SRC_PORT, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.udp.portDst", UDP_DST_PORT, DEFAULT_EXAMPLE_VALUE, true);

        flowBuilder.addChild("flow.postDscp", POST_IP_DSCP, DEFAULT_EXAMPLE_VALUE, true);

        flowBuilder.addChild("flow.mask", LIVEACTION_MASK_COMBINED, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.mask.src", SRC_MASK, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.mask.dst", DST_MASK, DEFAULT_EXAMPLE_VALUE, true);

        flowBuilder.addChild("flow.port", LIVEACTION_L4_PORT_COMBINED, "6123", true);
        flowBuilder.addChild("flow.port.src", L4_SRC_PORT, "5003", true);
        flowBuilder.addChild("flow.port.dst", L4_DST_PORT, "5004", true);

        // Layer 2 information
        flowBuilder.addChild("flow.mac.srcIn", IN_SRC_MAC, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.mac.srcOut", OUT_SRC_MAC, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.mac.dstIn", IN_DST_MAC, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.mac.dstOut", OUT_DST_MAC, DEFAULT_EXAMPLE_VALUE, true);

        // IP V6 information
        flowBuilder.addChild("flow.ipv6", APN_IPV6_ADDR_COMBINED, "FF80::AEA0:16FF:FE77:F546", true);
        flowBuilder.addChild("flow.ipv6.src", IPV6_SRC_ADDR, "FF80::AEA0:16FF:FE77:F546", true);
        flowBuilder.addChild("flow.ipv6.dst", IPV6_DST_ADDR, "FF02::1", true);
        flowBuilder.addChild("flow.ipv6.nextHop", IPV6_NEXT_HOP, "FF02::5", true);
        flowBuilder.addChild("flow.ipv6.label", IPV6_FLOW_LABEL, DEFAULT_EXAMPLE_VALUE, true);

        flowBuilder.addChild("flow.ipv6.icmpType", ICMP_IPV6_TYPE, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.ipv6.icmpCode", ICMP_IPV6_CODE, DEFAULT_EXAMPLE_VALUE, true);

        // Nat information
        flowBuilder.addChild("flow.nat.poolID", NAT_POOL_ID, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nat.srcIp", FW_XLATE_SRC_ADDR_IPV4, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nat.srcPort", FW_XLATE_SRC_PORT, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nat.dstIp", FW_XLATE_DST_ADDR_IPV4, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nat.dstPort", FW_XLATE_DST_PORT, DEFAULT_EXAMPLE_VALUE, true);

        // MPLS information
        flowBuilder.addChild("flow.mplsLabel.topType", MPLS_TOP_LABEL_TYPE, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.mplsLabel.topIpAddress", MPLS_TOP_LABEL_IP_ADDR, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.mplsLabel.topStackSection", MPLS_LABEL_1, DEFAULT_EXAMPLE_VALUE, true);
        // This path and flow.mplsLabel.topStackSection above both point at MPLS_LABEL_1. This one
        // leaves out the trailing flag, so it goes through the same three-argument overload as the
        // alias entries.
        flowBuilder.addChild("flow.mplsLabel.stack.section1", MPLS_LABEL_1, DEFAULT_EXAMPLE_VALUE);
        flowBuilder.addChild("flow.mplsLabel.stack.section2", MPLS_LABEL_2, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.mplsLabel.stack.section3", MPLS_LABEL_3, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.mplsLabel.stack.section4", MPLS_LABEL_4, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.mplsLabel.stack.section5", MPLS_LABEL_5, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.mplsLabel.stack.section6", MPLS_LABEL_6, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.mplsLabel.stack.section7", MPLS_LABEL_7, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.mplsLabel.stack.section8", MPLS_LABEL_8, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.mplsLabel.stack.section9", MPLS_LABEL_9, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.mplsLabel.stack.section10", MPLS_LABEL_10, DEFAULT_EXAMPLE_VALUE, true);

        // NPROBE flow information
        flowBuilder.addChild("flow.nprobe.appLatencySec", NPROBE_APPL_LATENCY_SEC, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nprobe.appLatencyUsec", NPROBE_APPL_LATENCY_USEC, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nprobe.clientNwDelaySec", NPROBE_CLIENT_NW_DELAY_SEC, DEFAULT_EXAMPLE_VALUE,
                true);
        flowBuilder.addChild("flow.nprobe.clientNwDelayUsec", NPROBE_CLIENT_NW_DELAY_USEC, DEFAULT_EXAMPLE_VALUE,
                true);
        flowBuilder.addChild("flow.nprobe.dstIpCity", NPROBE_DST_IP_CITY, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nprobe.dstIpCountry", NPROBE_DST_IP_COUNTRY, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nprobe.flowProtoPort", NPROBE_FLOW_PROTO_PORT, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nprobe.fragments", NPROBE_FRAGMENTS, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nprobe.l7Proto", NPROBE_L7_PROTO, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nprobe.l7ProtoName", NPROBE_L7_PROTO_NAME, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nprobe.longestFlowPkt", NPROBE_LONGEST_FLOW_PKT, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nprobe.ooorderInPkts", NPROBE_OOORDER_IN_PKTS, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nprobe.ooorderOutPkts", NPROBE_OOORDER_OUT_PKTS, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nprobe.retransmittedInPkts", NPROBE_RETRANSMITTED_IN_PKTS, DEFAULT_EXAMPLE_VALUE,
                true);
        flowBuilder.addChild("flow.nprobe.retransmittedOutPkts", NPROBE_RETRANSMITTED_OUT_PKTS, DEFAULT_EXAMPLE_VALUE,
                true);
        flowBuilder.addChild("flow.nprobe.serverNwDelaySec", NPROBE_SERVER_NW_DELAY_SEC, DEFAULT_EXAMPLE_VALUE,
                true);
        flowBuilder.addChild("flow.nprobe.serverNwDelayUsec", NPROBE_SERVER_NW_DELAY_USEC, DEFAULT_EXAMPLE_VALUE,
                true);
        flowBuilder.addChild("flow.nprobe.shortestFlowPkt", NPROBE_SHORTEST_FLOW_PKT, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nprobe.srcIpCity", NPROBE_SRC_IP_CITY, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nprobe.srcIpCountry", NPROBE_SRC_IP_COUNTRY, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nprobe.untunneledIpv4DstAddr", NPROBE_UNTUNNELED_IPV4_DST_ADDR,
                DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nprobe.untunneledIpv4DstPort", NPROBE_UNTUNNELED_IPV4_DST_PORT,
                DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nprobe.untunneledIpv4SrcAddr", NPROBE_UNTUNNELED_IPV4_SRC_ADDR,
                DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nprobe.untunneledIpv4SrcPort", NPROBE_UNTUNNELED_IPV4_SRC_PORT,
                DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nprobe.untunneledProtocol", NPROBE_UNTUNNELED_PROTOCOL, DEFAULT_EXAMPLE_VALUE,
                true);

        // IXIA information
        flowBuilder.addChild("flow.ixia.appID", IXIA_APP_ID_L7, "128", true);
        flowBuilder.addChild("flow.ixia.app", IXIA_APP_NAME_L7, "amazon", true);
        flowBuilder.addChild("flow.ixia.srcCountryCode", IXIA_SRC_IP_COUNTRY_CODE, "AU", true);
        flowBuilder.addChild("flow.ixia.srcCountry", IXIA_SRC_IP_COUNTRY_NAME, "Australia",
                true);
        flowBuilder.addChild("flow.ixia.srcRegionCode", IXIA_SRC_IP_REGION_CODE, "44", true);
        flowBuilder.addChild("flow.ixia.srcRegion", IXIA_SRC_IP_REGION_NAME, "Guangdong", true);
        flowBuilder.addChild("flow.ixia.srcCity", IXIA_SRC_IP_CITY_NAME, "Guangzhou", true);
        flowBuilder.addChild("flow.ixia.dstCountryCode", IXIA_DST_IP_COUNTRY_CODE, "JP", true);
        flowBuilder.addChild("flow.ixia.dstCountry", IXIA_DST_IP_COUNTRY_NAME, "Japan", true);
        flowBuilder.addChild("flow.ixia.dstRegionCode", IXIA_DST_IP_REGION_CODE, "13", true);
        flowBuilder.addChild("flow.ixia.dstRegion", IXIA_DST_IP_REGION_NAME, "Guangdong", true);
        flowBuilder.addChild("flow.ixia.dstCity", IXIA_DST_IP_CITY_NAME, "Tokyo", true);
        flowBuilder.addChild("flow.ixia.deviceOSID", IXIA_OS_DEVICE_ID, "9", true);
        flowBuilder.addChild("flow.ixia.deviceOS", IXIA_OS_DEVICE_NAME, "iPad", true);
        flowBuilder.addChild("flow.ixia.browserID", IXIA_BROWSER_ID, "2", true);
        flowBuilder.addChild("flow.ixia.browser", IXIA_BROWSER_NAME, "Chrome", true);

        flowBuilder.addChild("flow.xlate.ipSrc", XLATE_SRC_ADDR_IPV4, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.xlate.ipDst", XLATE_DST_ADDR_IPV4, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.xlate.portSrc", XLATE_SRC_PORT, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.xlate.portDst", XLATE_DST_PORT, DEFAULT_EXAMPLE_VALUE, true);

        // Application information
        flowBuilder.addChild("flow.app", APPLICATION_NAME, "ms-lync", true);
        flowBuilder.addChild("flow.app.custom", LIVEACTION_APPLICATION_CUSTOM, "my-app", true);
        flowBuilder.addChild("flow.app.nbar", LIVEACTION_APPLICATION_NBAR, "ms-lync", true);
        flowBuilder.addChild("flow.app.nbarID", APPLICATION_ID, true);
        flowBuilder.addChild("flow.app.iana", LIVEACTION_APPLICATION_IANA, "snmp", true);

        flowBuilder.addChild("flow.appgroup", LIVEACTION_DSCP_APPLICATION_GROUP, "voice-and-video",
                true);

        // The example here is an empty string rather than the placeholder.
        flowBuilder.addChild("flow.app.port", LIVEACTION_PORT_APPLICATION, "", true);

        flowBuilder.addChild("flow.avc.host", AVC_HOST, "www.netvendor.example", true);
        flowBuilder.addChild("flow.avc.host", LIVEACTION_HTTP_HOST, "www.netvendor.example", true);
        flowBuilder.addChild("flow.avc.uri", AVC_URI, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.avc.qosClassHier", POLICY_QOS_CLASSIFICATION_HIERARCHY, DEFAULT_EXAMPLE_VALUE,
                true);
        flowBuilder.addChild("flow.avc.waasMode", WAAS_CONNECTION_MODE, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.avc.waasOptimSegment", WAAS_OPTIMIZATION_SEGMENT, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.avc.waasOptimPassThroughReason", WAAS_OPTIMIZATION_PASS_THROUGH_REASON,
                DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.avc.clientIp", AVC_IPV4_CLIENT_ADDRESS, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.avc.clientPort", CLIENT_TRANSPORT_PORT, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.avc.serverIp", AVC_IPV4_SERVER_ADDRESS, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.avc.serverPort", SERVER_TRANSPORT_PORT, DEFAULT_EXAMPLE_VALUE, true);

        flowBuilder.addChild("flow.c3pl.class.cceId", C3PL_CLASS_CCE_ID, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.c3pl.class.name", C3PL_CLASS_NAME, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.c3pl.class.type", C3PL_CLASS_TYPE, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.c3pl.policy.cceid", C3PL_POLICY_CCE_ID, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.c3pl.policy.name", C3PL_POLICY_NAME, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.c3pl.policy.type", C3PL_POLICY_TYPE, DEFAULT_EXAMPLE_VALUE, true);

        // CTS
        flowBuilder.addChild("flow.cts.groupTagDst", CTS_DST_GROUP_TAG, DEFAULT_EXAMPLE_VALUE,
                true);
        flowBuilder.addChild("flow.cts.groupTagSrc", CTS_SRC_GROUP_TAG, DEFAULT_EXAMPLE_VALUE,
                true);
        flowBuilder.addChild("flow.cts.groupTagNameDst", CTS_DST_GROUP_TAG_NAME, DEFAULT_EXAMPLE_VALUE,
                true);
        flowBuilder.addChild("flow.cts.groupTagNameSrc", CTS_SRC_GROUP_TAG_NAME, DEFAULT_EXAMPLE_VALUE,
                true);

        // Medianet information
        flowBuilder.addChild("flow.medianet.rtpSsrc", RTP_SSRC, "6000", true);
        flowBuilder.addChild("flow.medianet.event", MEDIA_EVENT, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.medianet.eventStop", MEDIA_EVENT_STOP, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.medianet.monitorEventError", MONITOR_EVENT_ERROR, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.medianet.packetLossCount", PACKET_LOSS_COUNT, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.medianet.packetLossPercent", FRACTION_LOST, DEFAULT_EXAMPLE_VALUE, true);

        // NSEL information
        flowBuilder.addChild("flow.nsel.fwEvent", FW_EVENT, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nsel.fwExtEvent", FW_EXT_EVENT, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nsel.aclIngressID", INGRESS_ACL_ID, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nsel.aclEgressID", EGRESS_ACL_ID, true);
        flowBuilder.addChild("flow.nsel.fwConfiguredValue", FW_CONFIGURED_VALUE, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nsel.fwErmExtEvent", FW_ERM_EXT_EVENT, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nsel.fwErmExtEventDesc", FW_ERM_EXT_EVENT_DESC, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nsel.fwEventLevel", FW_EVENT_LEVEL, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nsel.fwEventLevelID", FW_EVENT_LEVEL_ID, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nsel.fwZonePairID", FW_ZONEPAIR_ID, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.nsel.fwZonePairName", FW_ZONEPAIR_NAME, DEFAULT_EXAMPLE_VALUE, true);

        flowBuilder.addChild("flow.hsel.fwEventHsl", FW_HSL_EVENT, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.hsel.fwExtEventHsl", FW_HSL_EXT_EVENT, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.hsel.fwExtEventHslDescr", FW_HSL_EXT_EVENT_DESC, DEFAULT_EXAMPLE_VALUE, true);

        // Performance Routing information
        flowBuilder.addChild("flow.pfr.borderIp", IPV4_BR_ADDR, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.pfr.reasonID", PFR_REASON_ID, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.pfr.bgpCommunity", PFR_BGP_COMMUNITY, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.pfr.bgpPrepend", PFR_BGP_PREPEND, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.pfr.status", PFR_STATUS, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.pfr.flowID", VENDOR7, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.pfr.dstSiteID", DESTINATION_SITE_ID, "10.202.1.2", true);
        flowBuilder.addChild("flow.pfr.srcSiteID", SOURCE_SITE_ID, "203.0.113.7", true);
        flowBuilder.addChild("flow.pfr.sp", INTERFACE_DESCRIPTION, "ISP1", true);

        // Wireless information
        flowBuilder.addChild("flow.wireless.ssid", WIRELESS_SSID, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.wireless.accessMac", WIRELESS_AP_MAC_ADDRESS, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.wireless.clientMac", WIRELESS_CLIENT_MAC_ADDRESS, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.wireless.clientIp", WIRELESS_CLIENT_IP_ADDRESS, DEFAULT_EXAMPLE_VALUE, true);

        flowBuilder.addChild("flow.wireless.user", LIVEACTION_WIRELESS_USERNAME, DEFAULT_EXAMPLE_VALUE, true);

        // The example string itself contains the double-quote characters, unlike the two-letter
        // code used for the source-country child.
        flowBuilder.addChild("flow.country", LIVEACTION_COUNTRY_COMBINED, "\"UNITED STATES\"", true);

        flowBuilder.addChild("flow.country.src", LIVEACTION_SRC_COUNTRY, "US", true);

        flowBuilder.addChild("flow.country.dst", LIVEACTION_DST_COUNTRY, "\"UNITED STATES\"", true);

        flowBuilder.addChild("flow.filterMatch", LIVEACTION_FILTER_MATCH_NAME, "Web", true);

        flowBuilder.addChild("flow.trafficClass", APPLICATION_TRAFFIC_CLASS, "multimedia-conferencing", true);

        flowBuilder.addChild("flow.businessRelevance", APPLICATION_BUSINESS_RELEVANCE, "business-relevant", true);

        flowBuilder.addChild("flow.user.sid", LIVEACTION_USERID_FILTER_SID, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.user.fullName", LIVEACTION_USERID_FILTER_FULL_NAME, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.user.startTime", LIVEACTION_USERID_FILTER_START_TIME, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.user.endTime", LIVEACTION_USERID_FILTER_END_TIME, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.user.accountName", LIVEACTION_USERID_FILTER_ACCOUNT_NAME, DEFAULT_EXAMPLE_VALUE, true);

        flowBuilder.addChild("flow.viptelaDpiApplication", VIPTELA_DPI_APPLICATION, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.viptelaDpiApplicationFamily", VIPTELA_DPI_APPLICATION_FAMILY, DEFAULT_EXAMPLE_VALUE, true);

        flowBuilder.addChild("flow.vxlan.sgt", VXLAN_SGT, DEFAULT_EXAMPLE_VALUE, true);
        flowBuilder.addChild("flow.vxlan.vni", LIVEACTION_VXLAN_VNI, DEFAULT_EXAMPLE_VALUE, true);

        flowBuilder.addChild("flow.vrf", LIVEACTION_VXX_ID, true);

        // Must run before the loop below. The loop skips only elements that already have a
        // preferred path, so moving it earlier could give explicitly mapped identifiers an extra
        // self-named leaf.
        makeFlexFlowNamingTreeAliases(flowBuilder);

        // Identifiers that were not added to the tree programmatically will be added automatically as leaf nodes.
        for (final InfoElement<?> ie : SnmpInfoElements.getInfoElementsTaggedMap(SnmpInfoElements.InfoElementTag.FLOW)
                .values()) {
            // Elements with any other semantics are never auto-added, even if they have no path in
            // the tree.
            if (InfoElementSemantics.IDENTIFIER.equals(ie.getSemantics())) {
                final String path = flowBuilder.getTree().getPreferredPathForInfoElement(ie);
                // Both tests must pass. For example, an identifier element with no path and a name
                // lacking the tested prefix is added, while one whose name starts with that prefix
                // is skipped even though it has no path.
                if ( (path == null) && !ie.getName().startsWith("liveaction")) {
                    // The path is the element's own name, used as is without the "flow." prefix.
                    // The example is the placeholder, and the three-argument form is used with no
                    // flag.
                    flowBuilder.addChild(ie.getName(), ie, DEFAULT_EXAMPLE_VALUE);
                }
            }
        }

        // The same tree object the builder has been filling, now holding the explicit, alias and
        // auto-added entries.
        return flowTree;
    }

    /**
     * Builds a separate tree rooted at "alert" with just two flagged entries and no alias or
     * auto-fill step.
     */
    static FlexNamingTree getFlexAlertNamingTree() {
        final FlexNamingTree alertTree = new FlexNamingTree("alert");
        final FlexNamingTreeBuilder alertBuilder = new FlexNamingTreeBuilder(alertTree);

        alertBuilder.addChild("alert.type", ALERT_TYPE, "Device CPU Utilization", true);
        // The example is a single string that happens to contain a comma, not two examples.
        alertBuilder.addChild("alert.category", ALERT_CATEGORY, "Device, Interface",  true);

        return alertTree;
    }

    /**
     * Adds second names for elements that already have paths in the flow tree, all through the
     * three-argument form without the flag. For example, IPV4_SRC_ADDR is reachable as both
     * "flow.ip.src" and "flow.srcIp" once this runs.
     */
    private static void makeFlexFlowNamingTreeAliases(FlexNamingTreeBuilder flowBuilder) {
        // Checks the builder before any entry is added, so a null argument is caught here rather
        // than partway through.
        ValidationUtils.checkNull(flowBuilder);

        // The three "flow.ifindex" paths spell out the abbreviated "flow.ifidx" paths and bind the
        // same elements.
        flowBuilder.addChild("flow.ifindex", LIVEACTION_INTERFACE_COMBINED, DEFAULT_EXAMPLE_VALUE);

        flowBuilder.addChild("flow.ifindex.in", INTERFACE_INDEX, DEFAULT_EXAMPLE_VALUE);

        flowBuilder.addChild("flow.ifindex.out", OUTPUT_SNMP, DEFAULT_EXAMPLE_VALUE);

        // INTERFACE_INDEX ends up under three names: flow.ifidx.in, flow.ifindex.in and flow.inIf.
        // OUTPUT_SNMP has the matching three on the output side.
        flowBuilder.addChild("flow.inIf", INTERFACE_INDEX, DEFAULT_EXAMPLE_VALUE);
        flowBuilder.addChild("flow.outIf", OUTPUT_SNMP, DEFAULT_EXAMPLE_VALUE);
        // A flat name for AVC_HOST, which the main tree binds at "flow.avc.host".
        flowBuilder.addChild("flow.avcHost", AVC_HOST, "www.netvendor.example");

        // Alternate paths for the two ACL elements that the main tree places under "flow.nsel".
        flowBuilder.addChild("flow.acl.ingressID", INGRESS_ACL_ID, DEFAULT_EXAMPLE_VALUE);
        flowBuilder.addChild("flow.acl.egressID", EGRESS_ACL_ID, DEFAULT_EXAMPLE_VALUE);

        // The examples repeat those of the matching main-tree entries, so both names show the same
        // sample value.
        flowBuilder.addChild("flow.srcIp", IPV4_SRC_ADDR, "172.16.1.1");
        flowBuilder.addChild("flow.dstIp", IPV4_DST_ADDR, "172.16.1.2");

        flowBuilder.addChild("flow.srcIpv6", IPV6_SRC_ADDR, "FF80::AEA0:16FF:FE77:F546");
        flowBuilder.addChild("flow.dstIpv6", IPV6_DST_ADDR, "FF02::1");

        // The flat src/dst names from here to the port entries mirror the nested ".src"/".dst"
        // children of the main tree. For example, "flow.srcTos" and "flow.tos.src" both bind
        // SRC_TOS.
        flowBuilder.addChild("flow.srcTos", SRC_TOS, DEFAULT_EXAMPLE_VALUE);
        flowBuilder.addChild("flow.dstTos", DST_TOS, DEFAULT_EXAMPLE_VALUE);

        flowBuilder.addChild("flow.srcAs", SRC_AS, DEFAULT_EXAMPLE_VALUE);
        flowBuilder.addChild("flow.dstAs", DST_AS, DEFAULT_EXAMPLE_VALUE);

        flowBuilder.addChild("flow.srcMask", SRC_MASK, DEFAULT_EXAMPLE_VALUE);
        flowBuilder.addChild("flow.dstMask", DST_MASK, DEFAULT_EXAMPLE_VALUE);

        // The MAC aliases put the direction first ("srcMacIn"), while the main tree uses
        // "flow.mac.srcIn" for the same IN_SRC_MAC element.
        flowBuilder.addChild("flow.srcMacIn", IN_SRC_MAC, DEFAULT_EXAMPLE_VALUE);

        flowBuilder.addChild("flow.srcMacOut", OUT_SRC_MAC, DEFAULT_EXAMPLE_VALUE);

        flowBuilder.addChild("flow.dstMacIn", IN_DST_MAC, DEFAULT_EXAMPLE_VALUE);

        flowBuilder.addChild("flow.dstMacOut", OUT_DST_MAC, DEFAULT_EXAMPLE_VALUE);

        flowBuilder.addChild("flow.srcPort", L4_SRC_PORT, "5003");
        flowBuilder.addChild("flow.dstPort", L4_DST_PORT, "5004");

        // Shortcut for the element the main tree places at "flow.medianet.rtpSsrc", with the same
        // "6000" example.
        flowBuilder.addChild("flow.rtpSsrc", RTP_SSRC, "6000");

        flowBuilder.addChild("flow.fwEvent", FW_EVENT, "");
        // These three firewall-event aliases drop the "nsel"/"hsel" group segment used by the
        // main-tree paths.
        flowBuilder.addChild("flow.fwExtEvent", FW_EXT_EVENT, DEFAULT_EXAMPLE_VALUE);
        flowBuilder.addChild("flow.fwEventHsl", FW_HSL_EVENT, DEFAULT_EXAMPLE_VALUE);
        flowBuilder.addChild("flow.fwExtEventHsl", FW_HSL_EXT_EVENT, DEFAULT_EXAMPLE_VALUE);

        // Country aliases reuse the main-tree examples: a two-letter code for the source and the
        // quoted full name for the destination.
        flowBuilder.addChild("flow.srcCountry", LIVEACTION_SRC_COUNTRY, "US");

        flowBuilder.addChild("flow.dstCountry", LIVEACTION_DST_COUNTRY, "\"UNITED STATES\"");
    }
}
