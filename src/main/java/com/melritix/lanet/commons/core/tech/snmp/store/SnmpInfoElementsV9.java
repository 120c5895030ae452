/*
 * Resolves a fixed set of flow-record info elements for FlowVersion.NETFLOW_V9 when the class is
 * initialized, and publishes each one as a typed constant. Every field calls
 * SnmpInfoElements.getInfoElement with that version and a key held in SnmpInfoElements, so the
 * keys live there and this class only binds them to one version. The JVM runs these initializers
 * top to bottom on first use of the class. If any lookup throws, class initialization fails and no
 * constant here can be read. The generic parameter on each field is the value type callers get for
 * that element.
 */
package com.melritix.lanet.commons.core.tech.snmp.store;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.lan.MacAddress;

/**
 * Info elements of this flow version
 */
public class SnmpInfoElementsV9 {

    /**
     * Static initializers run in declaration order, so a field here that read another field of
     * this class would see null if it were declared above the field it reads.
     */
    public final static InfoElement<UnsignedByte> PROTOCOL = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.PROTOCOL);
    /**
     * Source and destination ports share one value type, so code that swaps a flow's direction can
     * move values between the two elements without conversion.
     */
    public final static InfoElement<UnsignedShort> L4_SRC_PORT = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.L4_SRC_PORT);
    public final static InfoElement<UnsignedShort> L4_DST_PORT = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.L4_DST_PORT);
    /**
     * A ByteBuffer-typed element carries raw bytes, and nothing here decodes them; the other
     * ByteBuffer elements are AVC_HOST and EXPORTER_ID.
     */
    public final static InfoElement<ByteBuffer> APPLICATION_ID = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.APPLICATION_ID);
    public final static InfoElement<UnsignedByte> IP_PROTOCOL_VERSION = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IP_PROTOCOL_VERSION);

    /**
     * IPv4 and IPv6 addresses are separate elements with distinct value types, so a reader must
     * try each family to find a record's endpoints; next hops split the same way.
     */
    public final static InfoElement<Ipv4Address> IPV4_SRC_ADDR = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IPV4_SRC_ADDR);
    public final static InfoElement<Ipv4Address> IPV4_DST_ADDR = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IPV4_DST_ADDR);
    public final static InfoElement<Ipv6Address> IPV6_SRC_ADDR = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IPV6_SRC_ADDR);
    public final static InfoElement<Ipv6Address> IPV6_DST_ADDR = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IPV6_DST_ADDR);
    /**
     * These client and server addresses are typed Ipv4Address only, and this class declares no
     * IPv6 counterpart for them.
     */
    public final static InfoElement<Ipv4Address> AVC_IPV4_CLIENT_ADDRESS = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.AVC_IPV4_CLIENT_ADDRESS);
    public final static InfoElement<Ipv4Address> AVC_IPV4_SERVER_ADDRESS = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.AVC_IPV4_SERVER_ADDRESS);

    /**
     * The modifier order public static final here, against final static elsewhere, has no effect
     * in Java.
     */
    public static final InfoElement<ByteBuffer> AVC_HOST = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.AVC_HOST);

    public final static InfoElement<UnsignedByte> DST_TOS = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.DST_TOS);
    public final static InfoElement<UnsignedByte> SRC_TOS = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.SRC_TOS);
    public final static InfoElement<UnsignedByte> DSCP_IPV6_TRAFFIC_CLASS = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS);

    public final static InfoElement<Ipv4Address> IPV4_NEXT_HOP = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IPV4_NEXT_HOP);
    public final static InfoElement<Ipv6Address> IPV6_NEXT_HOP = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IPV6_NEXT_HOP);

    /**
     * MAC addresses come in four in/out and source/destination combinations, all typed MacAddress,
     * so picking one needs both the direction and the endpoint.
     */
    public final static InfoElement<MacAddress> IN_SRC_MAC = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IN_SRC_MAC);
    public final static InfoElement<MacAddress> OUT_SRC_MAC = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUT_SRC_MAC);

    public final static InfoElement<MacAddress> IN_DST_MAC = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IN_DST_MAC);
    public final static InfoElement<MacAddress> OUT_DST_MAC = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUT_DST_MAC);

    /**
     * Timestamps come in three start/end pairs. LAST_SWITCHED/FIRST_SWITCHED and
     * FLOW_END_SECONDS/FLOW_START_SECONDS are UnsignedInteger, and the _MSEC pair is UnsignedLong.
     * A duration should subtract start from end within one pair, for example an end of 5000 and a
     * start of 2000 give 3000 in that pair's unit.
     */
    public final static InfoElement<UnsignedInteger> LAST_SWITCHED = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.LAST_SWITCHED);
    public final static InfoElement<UnsignedLong> NF_F_FLOW_END_TIME_MSEC = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.NF_F_FLOW_END_TIME_MSEC);
    public final static InfoElement<UnsignedInteger> FLOW_END_SECONDS = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.FLOW_END_SECONDS);
    public final static InfoElement<UnsignedInteger> FIRST_SWITCHED = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.FIRST_SWITCHED);
    public final static InfoElement<UnsignedLong> NF_F_FLOW_CREATE_TIME_MSEC = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.NF_F_FLOW_CREATE_TIME_MSEC);
    public final static InfoElement<UnsignedInteger> FLOW_START_SECONDS = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.FLOW_START_SECONDS);

    /**
     * Packet and byte counters are UnsignedLong, wider in type than the UnsignedInteger loss
     * counters further down, so sums across those groups need a common type.
     */
    public final static InfoElement<UnsignedLong> OUT_PKTS = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUT_PKTS);
    public final static InfoElement<UnsignedLong> IN_PKTS = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IN_PKTS);

    public final static InfoElement<UnsignedLong> OUT_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUT_BYTES);
    public final static InfoElement<UnsignedLong> IN_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IN_BYTES);
    /**
     * Shares its value type with IN_BYTES, so either can feed the same byte-count code without
     * conversion.
     */
    public final static InfoElement<UnsignedLong> IN_PERMANENT_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IN_PERMANENT_BYTES);

    public final static InfoElement<UnsignedInteger> RTP_SSRC = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.RTP_SSRC);
    public final static InfoElement<UnsignedInteger> INTERARRIVAL_JITTER_MEAN = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.INTERARRIVAL_JITTER_MEAN);
    public final static InfoElement<UnsignedInteger> INTERARRIVAL_JITTER_MAX = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.INTERARRIVAL_JITTER_MAX);

    public final static InfoElement<UnsignedByte> FW_EVENT = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.FW_EVENT);
    public final static InfoElement<UnsignedByte> FW_HSL_EVENT = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.FW_HSL_EVENT);

    public final static InfoElement<UnsignedInteger> PFR_REASON_ID = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.PFR_REASON_ID);

    public final static InfoElement<UnsignedInteger> ROUND_TRIP_TIME = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.ROUND_TRIP_TIME);

    public final static InfoElement<ByteBuffer> EXPORTER_ID = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.EXPORTER_ID);

    public final static InfoElement<UnsignedInteger> LIVEACTION_SRC_COUNTRY = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.LIVEACTION_SRC_COUNTRY);
    public final static InfoElement<UnsignedInteger> LIVEACTION_DST_COUNTRY = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.LIVEACTION_DST_COUNTRY);

    /**
     * The site elements are typed Ipv4Address rather than a numeric type, so site identifiers are
     * read and compared as IPv4 addresses.
     */
    public final static InfoElement<Ipv4Address> SOURCE_SITE_ID = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.SOURCE_SITE_ID);
    public final static InfoElement<Ipv4Address> DESTINATION_SITE_ID = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.DESTINATION_SITE_ID);

    public final static InfoElement<UnsignedByte> DIRECTION = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.DIRECTION);

    /**
     * OUTPUT_SNMP and INTERFACE_INDEX share UnsignedInteger, so a caller mapping a flow to an
     * interface can compare them directly.
     */
    public final static InfoElement<UnsignedInteger> OUTPUT_SNMP = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUTPUT_SNMP);

    /**
     * The byte and packet totals in this group are UnsignedLong, while the response and connection
     * counts from ART_COUNT_RESPONSES onward are UnsignedInteger.
     */
    public final static InfoElement<UnsignedLong> ART_CLIENT_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.ART_CLIENT_BYTES);
    public final static InfoElement<UnsignedLong> ART_SERVER_BYTES = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.ART_SERVER_BYTES);
    public final static InfoElement<UnsignedLong> ART_CLIENT_PACKETS_IOSXE = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.ART_CLIENT_PACKETS_IOSXE);
    public final static InfoElement<UnsignedLong> ART_SERVER_PACKETS_IOSXE = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.ART_SERVER_PACKETS_IOSXE);

    public final static InfoElement<UnsignedInteger> INTERFACE_INDEX = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.INTERFACE_INDEX);

    public static final InfoElement<UnsignedInteger> SRC_AS = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.SRC_AS);
    public static final InfoElement<UnsignedInteger> DST_AS = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.DST_AS);

    public static final InfoElement<UnsignedByte> SRC_MASK = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.SRC_MASK);
    public static final InfoElement<UnsignedByte> DST_MASK = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.DST_MASK);

    /**
     * This is one of four String-typed elements, with APPLICATION_NAME, PAN_APP_ID and
     * NPROBE_L7_PROTO_NAME, so readers get text from them rather than the raw buffers that
     * APPLICATION_ID returns.
     */
    public static final InfoElement<String> WIRELESS_SSID = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.WIRELESS_SSID);

    public static final InfoElement<MacAddress> WIRELESS_CLIENT_MAC_ADDRESS = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.WIRELESS_CLIENT_MAC_ADDRESS);

    /**
     * The wireless client address is IPv4 only, like the AVC client and server pair.
     */
    public final static InfoElement<Ipv4Address> WIRELESS_CLIENT_IP_ADDRESS = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.WIRELESS_CLIENT_IP_ADDRESS);

    public final static InfoElement<String> APPLICATION_NAME = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.APPLICATION_NAME);

    /**
     * Shares UnsignedShort with L4_SRC_PORT and L4_DST_PORT, so a server port can be matched
     * against either end of a flow without conversion.
     */
    public static final InfoElement<UnsignedShort> SERVER_TRANSPORT_PORT = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.SERVER_TRANSPORT_PORT);

    /**
     * NetFlow v9 packs this two-byte field as type times 256 plus code, so ICMP type 3 with code 1
     * arrives as 769.
     */
    public static final InfoElement<UnsignedShort> ICMP_TYPE = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.ICMP_TYPE);

    /**
     * An IPv6 flow label is 20 bits wide, so valid values run from 0 to 1048575 even though the
     * element is typed UnsignedInteger.
     */
    public static final InfoElement<UnsignedInteger> IPV6_FLOW_LABEL = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IPV6_FLOW_LABEL);

    /**
     * In NetFlow v9 this byte is the OR of the TCP flags seen in the flow, so SYN (0x02) plus ACK
     * (0x10) reads as 0x12.
     */
    public static final InfoElement<UnsignedByte> TCP_FLAGS = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.TCP_FLAGS);

    /**
     * VLAN IDs use 12 of the 16 bits, so valid values run from 0 to 4095.
     */
    public static final InfoElement<UnsignedShort> SRC_VLAN = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.SRC_VLAN);
    public static final InfoElement<UnsignedShort> DST_VLAN = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.DST_VLAN);

    /**
     * These counts are UnsignedInteger while the byte totals above are UnsignedLong, so a ratio
     * such as bytes per response needs widening; for example 9000 bytes over 30 responses gives
     * 300.
     */
    public final static InfoElement<UnsignedInteger> ART_COUNT_RESPONSES = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.ART_COUNT_RESPONSES);
    public final static InfoElement<UnsignedInteger> ART_COUNT_NEW_CONNECTIONS = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS);
    public final static InfoElement<UnsignedInteger> ART_COUNT_NEW_CONNECTIONS_ASR = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS_ASR);
    public final static InfoElement<UnsignedInteger> ART_NETWORK_TIME_SUM = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.ART_NETWORK_TIME_SUM);

    public final static InfoElement<String> PAN_APP_ID = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.PAN_APP_ID);
    public final static InfoElement<UnsignedShort> NPROBE_L7_PROTO = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.NPROBE_L7_PROTO);
    public final static InfoElement<String> NPROBE_L7_PROTO_NAME = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.NPROBE_L7_PROTO_NAME);

    /**
     * Four loss-related elements share UnsignedInteger, and no scaling or conversion is applied
     * here, so a reader must treat each one in its own unit.
     */
    public static final InfoElement<UnsignedInteger> PACKET_LOSS_COUNT = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.PACKET_LOSS_COUNT);
    public static final InfoElement<UnsignedInteger> PACKET_LOSS = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.PACKET_LOSS);
    public static final InfoElement<UnsignedInteger> FRACTION_LOST = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.FRACTION_LOST);
    public static final InfoElement<UnsignedInteger> TRANS_PKTS_LOST_RATE = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.TRANS_PKTS_LOST_RATE);

    /**
     * Counters declared here are not scaled for sampling. With a random interval of 100, 50
     * sampled packets would estimate 5000.
     */
    public static final InfoElement<UnsignedLong> FLOW_SAMPLER_ID = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.FLOW_SAMPLER_ID);
    public static final InfoElement<UnsignedInteger> FLOW_SAMPLER_RANDOM_INTERVAL = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.FLOW_SAMPLER_RANDOM_INTERVAL);

    public static final InfoElement<UnsignedLong> VIPTELA_VPN_ID = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.VIPTELA_VPN_ID);

    /**
     * This is the only field that passes SnmpInfoElements.WLAN_SSID_ID.getId() rather than the
     * element constant, so the lookup uses that id value. If SnmpInfoElements.WLAN_SSID_ID is null
     * when this line runs, the getId() call throws and class initialization fails.
     */
    public static final InfoElement<UnsignedShort> WLAN_SSID_ID = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.WLAN_SSID_ID.getId());
}
