/*
 * Resolves, once at class load, the NetFlow v9 form of a fixed set of SNMP-related info elements,
 * so processors can share these typed constants instead of calling getInfoElement with
 * FlowVersion.NETFLOW_V9 each time. Each constant is the result of SnmpInfoElements.getInfoElement
 * for the v9 version and the SnmpInfoElements key of the same name without its _V9 or _v9 suffix.
 * Its generic parameter fixes the Java type that readers of that element get back. The class holds
 * no other state and declares no methods.
 */
package com.melritix.lanet.commons.core.tech.flow.processor;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.getInfoElement;

/**
 * Used to have a central location for handling info element stuff.
 *
 */
public class ProcessesorSnmpInfoElements {
    /**
     * Static fields initialise in the order written when the class is first used, so an exception
     * from any getInfoElement call surfaces as an ExceptionInInitializerError and makes the whole
     * class unusable, not just one constant.
     */
    public static final InfoElement<Ipv6Address> IPV6_DST_ADDR_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IPV6_DST_ADDR);
    public static final InfoElement<Ipv6Address> IPV6_SRC_ADDR_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IPV6_SRC_ADDR);
    /**
     * The address constants are split by generic type: IPv6 elements yield Ipv6Address and IPv4
     * ones yield Ipv4Address, so a caller must pick the constant for the address family it
     * expects.
     */
    public static final InfoElement<Ipv4Address> IPV4_DST_ADDR_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IPV4_DST_ADDR);
    public static final InfoElement<Ipv4Address> IPV4_SRC_ADDR_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IPV4_SRC_ADDR);

    /**
     * Port elements, including the server transport port, are typed UnsignedShort, unlike the
     * interface and SNMP indexes further down, which are UnsignedInteger.
     */
    public static final InfoElement<UnsignedShort> L4_DST_PORT_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.L4_DST_PORT);
    public static final InfoElement<UnsignedShort> SERVER_TRANSPORT_PORT_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.SERVER_TRANSPORT_PORT);
    public static final InfoElement<UnsignedShort> L4_SRC_PORT_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.L4_SRC_PORT);
    /**
     * The application id is kept as a raw ByteBuffer while the name beside it is a String; nothing
     * here interprets the id's bytes.
     */
    public static final InfoElement<ByteBuffer> APPLICATION_ID_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.APPLICATION_ID);
    public static final InfoElement<String> APPLICATION_NAME_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.APPLICATION_NAME);
    /**
     * The new-connections counter has two v9 constants, each bound to its own SnmpInfoElements
     * key, so a reader that wants both variants has to query each constant.
     */
    public static final InfoElement<UnsignedInteger> ART_COUNT_NEW_CONNECTIONS_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS);
    public static final InfoElement<UnsignedInteger> ART_COUNT_NEW_CONNECTIONS_ASR_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS_ASR);
    public static final InfoElement<UnsignedInteger> ART_NETWORK_TIME_SUM_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.ART_NETWORK_TIME_SUM);
    public static final InfoElement<UnsignedInteger> ART_COUNT_RETRANSMISSIONS_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.ART_COUNT_RETRANSMISSIONS);
    /**
     * Both ACL identifiers stay as ByteBuffer, like APPLICATION_ID_V9 and VENDOR4_V9, so callers
     * handle their byte layout themselves.
     */
    public static final InfoElement<ByteBuffer> INGRESS_ACL_ID_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.INGRESS_ACL_ID);
    public static final InfoElement<ByteBuffer> EGRESS_ACL_ID_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.EGRESS_ACL_ID);
    /**
     * The two firewall event elements differ in width: the extended event is UnsignedShort and the
     * plain event is UnsignedByte.
     */
    public static final InfoElement<UnsignedShort> FW_EXT_EVENT_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.FW_EXT_EVENT);
    public static final InfoElement<UnsignedByte> FW_EVENT_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.FW_EVENT);

    /**
     * The timing and jitter values below are all typed UnsignedInteger; the constants record no
     * unit, so any scaling is up to the code that reads them.
     */
    public static final InfoElement<UnsignedInteger> ROUND_TRIP_TIME_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.ROUND_TRIP_TIME);
    public static final InfoElement<UnsignedInteger> INTERARRIVAL_JITTER_MIN_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.INTERARRIVAL_JITTER_MIN);
    public static final InfoElement<UnsignedInteger> INTERARRIVAL_JITTER_MAX_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.INTERARRIVAL_JITTER_MAX);
    public static final InfoElement<UnsignedInteger> INTERARRIVAL_JITTER_MEAN_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.INTERARRIVAL_JITTER_MEAN);

    public static final InfoElement<UnsignedInteger> MEAN_MEDIA_BIT_RATE_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.MEAN_MEDIA_BIT_RATE);
    public static final InfoElement<UnsignedInteger> MEDIA_PACKET_RATE_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.MEDIA_PACKET_RATE);
    public static final InfoElement<UnsignedInteger> FRACTION_LOST_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.FRACTION_LOST);
    public static final InfoElement<UnsignedInteger> LOSS_EVENT_COUNT_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.LOSS_EVENT_COUNT);
    public static final InfoElement<UnsignedInteger> PACKET_DROPS_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.PACKET_DROPS);

    /**
     * PFR_REASON_ID_V9 is UnsignedInteger whereas PFR_STATUS_V9 is UnsignedShort; IPV4_BR_ADDR_V9
     * reuses the Ipv4Address type of the flow addresses.
     */
    public static final InfoElement<UnsignedInteger> PFR_REASON_ID_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.PFR_REASON_ID);
    public static final InfoElement<UnsignedShort> PFR_STATUS_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.PFR_STATUS);
    public static final InfoElement<Ipv4Address> IPV4_BR_ADDR_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IPV4_BR_ADDR);
    /**
     * The only UnsignedLong constant in the set.
     */
    public static final InfoElement<UnsignedLong> TIME_ABS_MONITOR_START_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.TIME_ABS_MONITOR_START);

    /**
     * Both site ids are typed Ipv4Address rather than a numeric type.
     */
    public static final InfoElement<Ipv4Address> DESTINATION_SITE_ID_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.DESTINATION_SITE_ID);
    /**
     * Spelled with a lowercase suffix, unlike every other constant here; references must use this
     * exact name.
     */
    public static final InfoElement<Ipv4Address> SOURCE_SITE_ID_v9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.SOURCE_SITE_ID);
    public static final InfoElement<UnsignedInteger> TRNS_CNT_BYTES_LOST_RATE_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE);

    public static final InfoElement<UnsignedInteger> ONE_WAY_DELAY_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.ONE_WAY_DELAY);
    public static final InfoElement<UnsignedInteger> RTP_INTER_ARRIVAL_JITTER_MEAN_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN);
    /**
     * VENDOR4_V9 is another raw ByteBuffer element.
     */
    public static final InfoElement<ByteBuffer> VENDOR4_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.VENDOR4);
    public static final InfoElement<UnsignedInteger> FW_DST_VRF_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.FW_DST_VRF);

    /**
     * The second String-typed constant beside APPLICATION_NAME_V9; of the rest, the DSCP value is
     * UnsignedByte and the interface index, output SNMP and RTP SSRC values are UnsignedInteger.
     */
    public static final InfoElement<String> INTERFACE_DESCRIPTION_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.INTERFACE_DESCRIPTION);
    public static final InfoElement<UnsignedByte> DSCP_IPV6_TRAFFIC_CLASS_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS);
    public static final InfoElement<UnsignedInteger> INTERFACE_INDEX_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.INTERFACE_INDEX);
    public static final InfoElement<UnsignedInteger> OUTPUT_SNMP_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUTPUT_SNMP);
    public static final InfoElement<UnsignedInteger> RTP_SSRC_V9 = getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.RTP_SSRC);
}
