/*
 * Lists each kind of alert identifier with its display name and an optional description. A display
 * name can be mapped back to its constant regardless of case. The IPSLA generator in this package
 * accepts only IPSLA_TEST and IPSLA_VOICE_JITTER_TEST.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.function.Function;

public enum AlertIdentifierType implements Labeled
{
    TEST_ALERT("Test Alert"),
    BGP_PEER_CHANGE("BGP Peer Connection Change"),
    INTERFACE_UTILIZATION("High WAN Interface Utilization"),
    INTERFACE_LOW_UTILIZATION("Low WAN Interface Utilization"),
    DEVICE_CPU("Device CPU Utilization"),
    SDWAN_PATH_CHANGE("Cisco IWAN Path Change"),
    DEVICE_DOWN("Device Reachability"),
    MEDIA_PACKET_LOSS_PERCENT("Voice/Video Performance - Packet Loss", "Monitor packet loss of RTP based Audio, Video applications"),
    MEDIA_JITTER_MIN("Media Jitter Min", "Monitor minimum jitter of RTP based Audio, Video applications"),
    MEDIA_JITTER_AVERAGE("Voice/Video Performance - Jitter Avg", "Monitor average jitter of RTP based Audio, Video applications"),
    NODE_DISCONNECT("LiveNX Node Connectivity"),
    VOICE_VIDEO("Voice, Video Applications Performance", "Monitor performance of RTP based Voice, Video applications. An alert will be triggered if either threshold is crossed"),
    VOICE_DSCP("Voice Traffic Classification and Marking", "Monitor presence of Voice traffic that is not marked with DSCP = EF"),
    PFRV3_THRESHOLD("Cisco IWAN Threshold Crossing"),
    DEVICE_MEM("Device Memory Utilization"),
    CRIT_TRAFFIC_RESPONSE_TIME("Critical Traffic Response Time", "Monitor response time of TCP based Critical Traffic, as classified by appropriate DSCP marking in the corresponding display filter"),
    MEDIA_JITTER_MAX("Voice/Video Performance - Jitter Max", "Monitor max jitter of RTP based Audio, Video applications"),
    INTERFACE_DOWN("Interface Reachability"),
    QOS_INTERFACE_DROP("QoS Interface Drop"),
    CUSTOM_OID("Custom OID"),
    QOS_CLASS_DROP("QoS Class Drop"),
    QOS_CLASS_DEFAULT("QoS Class Default Drop"),
    DISK_UTILIZATION("LiveNX Disk Utilization"),
    DEVICE_FLOW_STOP("Device Flow Stop", "LiveNX has not received a flow from a device for > 5 minutes"),
    NETWORK_AVC_DELAY("Application Performance - Network Delay"),
    NETWORK_AVC_APP_DELAY("Application Performance - App Delay"),
    NODE_CPU_UTILIZATION("LiveNX CPU Utilization"),
    NODE_MEMORY_UTILIZATION("LiveNX Memory Utilization"),
    INTERFACE_ERROR("Interface Errors (CRC, Frame, Overruns, Ignore, Abort)"),
    VIPTELA_BFD_SLA_CLASS("Cisco SD-WAN SLA Class Path Change", "Monitor Cisco SD-WAN SLA Class out-of-policy / in-policy events"),
    SDWAN_ALARM("Cisco SD-WAN Alarms from vManage"),
    IPSLA_TEST("IPSLA Test"),
    ROUTING_ADJACENCY("Routing Adjacency State Change", "An adjacency state change occurred for devices using EIGRP, OSPF, or ISIS protocols"),
    ROUTING_POLL_ERROR("Routing Polling Error", "A polling error was encountered with EIGRP, OSPF, or ISIS protocols"),
    SPANNING_TREE_TOPOLOGY("Spanning Tree Topology Change"),
    IPSLA_VOICE_JITTER_TEST("IPSLA Voice/Jitter Test"),
    SITE_SNMP_REACHABILITY("Site Reachability");

    /**
     * Built after all constants are constructed, from their display names lowercased. Each name
     * must stay unique, because it is the only key a lookup can use.
     */
    private static final ImmutableMap<String, AlertIdentifierType> NAME_TO_ENUM_MAP =
        Arrays.stream(values()).collect(
            ImmutableCollectors.toImmutableMap(e -> e.displayName.toLowerCase(), Function.identity()));

    /**
     * These fields are package-private and not final, so code in the same package could reassign
     * them. The lookup map is keyed on the values at class load and would not follow such a
     * change.
     */
    String displayName;
    String description;

    /**
     * Constants declared with a name only get an empty description rather than null.
     */
    AlertIdentifierType(final String displayName)
    {
        this(displayName, "");
    }

    AlertIdentifierType(final String displayName, final String description)
    {
        this.displayName = displayName;
        this.description = description;
    }

    /**
     * This is the label shown for the identifier and the key that getEnumFromName resolves.
     */
    @Override
    public String getDisplayName()
    {
        return this.displayName;
    }

    public String getDescription()
    {
        return this.description;
    }

    /**
     * Case-insensitive reverse of getDisplayName: "ipsla test" resolves to IPSLA_TEST. Matching is
     * on display names, not constant names, so "IPSLA_TEST" is not found, because its lowercased
     * form "ipsla_test" is not a key.
     */
    public static AlertIdentifierType getEnumFromName(final String displayName)
    {
        ValidationUtils.checkEmptyString(displayName);
        return NAME_TO_ENUM_MAP.get(displayName.toLowerCase());
    }
}
