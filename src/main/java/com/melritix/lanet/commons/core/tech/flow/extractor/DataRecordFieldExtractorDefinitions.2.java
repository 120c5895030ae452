package com.melritix.lanet.commons.core.tech.flow.extractor;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.lanet.common.core.netflow.report.field.PortableFieldExtractorDefinition;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.lan.MacAddress;

/**
 * Definitions for transformations from DataRecord to the various
 * value types.
 *
 */
public final class DataRecordFieldExtractorDefinitions {
    //region - global info elements
    public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> AVC_IPV4_CLIENT_ADDRESS = extractInfoElement(SnmpInfoElements.AVC_IPV4_CLIENT_ADDRESS);
    public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> AVC_IPV4_SERVER_ADDRESS = extractInfoElement(SnmpInfoElements.AVC_IPV4_SERVER_ADDRESS);
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedShort> AVC_SERVER_TRANSPORT_PORT = extractInfoElement(SnmpInfoElements.SERVER_TRANSPORT_PORT);
    /**
     * The unsigned byte count goes through UNSIGNED_LONG_TO_LONG_TRUNCATED so it can feed the
     * signed rate arithmetic.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> IN_BYTES_SIGNED_TRUNCATED = DataRecordFieldExtractorDefinitions.IN_BYTES.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED);
	/**
	 * Milliseconds to seconds, for example 2.5 bits per millisecond becomes 2500 bits per second.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Float> BIT_RATE_PER_SECOND = DataRecordFieldExtractorDefinitions.BIT_RATE_PER_MILLI.andThen(GeneralFieldExtractorDefinitions.multiply(1000.0f));
    // A missing or zero flow duration is treated as one second
    public static final PortableFieldExtractorDefinition<DataRecord, Float> IN_BIT_RATE_PER_MILLI = PortableFieldExtractorDefinition.pair(
            IN_BYTES_SIGNED_TRUNCATED,
            DataRecordFieldExtractorDefinitions.FLOW_DURATION_MILLIS.filterRejectValue(0L).orElseValue(1000L))
            .andThen(DataRecordFieldExtractorDefinitions.CALCULATE_BIT_RATE_PER_MILLI);
    // Pair of (packets, flow duration in milliseconds)
    private static final PortableFieldExtractorDefinition<ImmutablePair<Long,Long>,Double> CALCULATE_PACKET_RATE_PER_MILLI = PortableFieldExtractorDefinition.extractOrNull(
            pair -> pair.getFirst().doubleValue() / pair.getSecond(),
            FunctionIdentities.CALCULATE_PACKET_RATE_PER_MILLI);

    /**
     * Unlike IN_BIT_RATE_PER_MILLI, the duration is used as extracted with no default, so a zero
     * duration makes the double division give Infinity, or NaN when packets are also zero.
     * Example: 500 packets over 2000 ms gives 0.25 per millisecond.
     */
    private static final PortableFieldExtractorDefinition<DataRecord, Double> PACKET_RATE_PER_MILLI = PortableFieldExtractorDefinition.pair(
              DataRecordFieldExtractorDefinitions.PACKETS_SIGNED_TRUNCATED,
              DataRecordFieldExtractorDefinitions.FLOW_DURATION_MILLIS)
            .andThen(CALCULATE_PACKET_RATE_PER_MILLI);
	/**
	 * Example: 0.25 packets per millisecond becomes 250 packets per second.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Double> PACKET_RATE_PER_SECOND = PACKET_RATE_PER_MILLI.andThen(GeneralFieldExtractorDefinitions.multiply(1000.0));
    /**
     * The unsigned version byte is reinterpreted as signed, which leaves versions 4 and 6
     * unchanged for the case mapping.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Byte> PROTOCOL_VERSION = extractInfoElement(SnmpInfoElements.IP_PROTOCOL_VERSION).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_BYTE_REINTERPRET_AS_SIGNED);
    public static final PortableFieldExtractorDefinition<DataRecord, MacAddress> WIRELESS_CLIENT_MAC = extractInfoElement(SnmpInfoElements.WIRELESS_CLIENT_MAC_ADDRESS);
    public static final PortableFieldExtractorDefinition<DataRecord, MacAddress> WIRELESS_AP_MAC = extractInfoElement(SnmpInfoElements.WIRELESS_AP_MAC_ADDRESS);
    /**
     * Spaces are trimmed from the SSID before use.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, String> WIRELESS_SSID = extractInfoElement(SnmpInfoElements.WIRELESS_SSID).andThen(GeneralFieldExtractorDefinitions.TRIM_SPACES);
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedShort> WLAN_SSID_ID = extractInfoElement(SnmpInfoElements.WLAN_SSID_ID);
	public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> SOURCE_IPV4_ADDRESS = extractInfoElement(SnmpInfoElements.IPV4_SRC_ADDR);
	public static final PortableFieldExtractorDefinition<DataRecord, Ipv6Address> SOURCE_IPV6_ADDRESS = extractInfoElement(SnmpInfoElements.IPV6_SRC_ADDR);
	public static final PortableFieldExtractorDefinition<DataRecord, ByteBuffer> SOURCE_IP_ADDRESS_ELEMENT = extractInfoElement(SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS);
	public static final PortableFieldExtractorDefinition<DataRecord, IpAddress> SOURCE_IP_ADDRESS_ELEMENT_IP = SOURCE_IP_ADDRESS_ELEMENT.andThen(GeneralFieldExtractorDefinitions.BYTE_BUFFER_TO_IP_ADDRESS);
	/**
	 * The dedicated IPv4 element is tried first, and the generic source element counts only after
	 * narrowing with cast(Ipv4Address.class).
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> SOURCE_IPV4_ADDRESS_COMBINED = PortableFieldExtractorDefinition.firstSuccessful(SOURCE_IPV4_ADDRESS, SOURCE_IP_ADDRESS_ELEMENT_IP.andThen(GeneralFieldExtractorDefinitions.cast(Ipv4Address.class)));
	public static final PortableFieldExtractorDefinition<DataRecord, Ipv6Address> SOURCE_IPV6_ADDRESS_COMBINED = PortableFieldExtractorDefinition.firstSuccessful(SOURCE_IPV6_ADDRESS, SOURCE_IP_ADDRESS_ELEMENT_IP.andThen(GeneralFieldExtractorDefinitions.cast(Ipv6Address.class)));
    // Maps IP version 4 to case 0 and IP version 6 to case 1
    private static final PortableFieldExtractorDefinition<Byte, Integer> PROTOCOL_VERSION_TO_CASE_INDEXES = PortableFieldExtractorDefinition.extractOrNull((protocolVersion) -> {
                if (protocolVersion == 4) {
                    return 0;
                }
                if (protocolVersion == 6) {
                    return 1;
                }
                // Any version other than 4 or 6 gives no case index.
                return null;
            }, FunctionIdentities.PROTOCOL_VERSION_TO_CASE_INDEXES);
    /**
     * Case order must match PROTOCOL_VERSION_TO_CASE_INDEXES: index 0 selects the IPv4 extractor
     * and index 1 the IPv6 one, so reorder both together.
     */
    private static final PortableFieldExtractorDefinition<DataRecord, IpAddress> SOURCE_IP_ADDRESS_FOR_PROTOCOL_VERSION = PortableFieldExtractorDefinition.switchOn(PROTOCOL_VERSION.andThen(PROTOCOL_VERSION_TO_CASE_INDEXES), SOURCE_IPV4_ADDRESS, SOURCE_IPV6_ADDRESS);
    /**
     * The order sets precedence when several elements are present: the generic source element,
     * then the address matching the protocol version, then either dedicated address, and the AVC
     * client address last.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, IpAddress> SOURCE_IP_ADDRESS = PortableFieldExtractorDefinition.firstSuccessful(
            SOURCE_IP_ADDRESS_ELEMENT_IP,
            SOURCE_IP_ADDRESS_FOR_PROTOCOL_VERSION,
            SOURCE_IPV4_ADDRESS,
            SOURCE_IPV6_ADDRESS,
            AVC_IPV4_CLIENT_ADDRESS);
    public static final PortableFieldExtractorDefinition<DataRecord, String> SOURCE_IP_ADDRESS_STRING = SOURCE_IP_ADDRESS.andThen(GeneralFieldExtractorDefinitions.LABELED_TO_DISPLAY_NAME);
    public static final PortableFieldExtractorDefinition<DataRecord, ByteBuffer> SOURCE_IP_ADDRESS_BYTE_BUFFER = SOURCE_IP_ADDRESS.andThen(GeneralFieldExtractorDefinitions.IP_ADDRESS_TO_BYTE_BUFFER);
    public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> SOURCE_SITE_ID = extractInfoElement(SnmpInfoElements.SOURCE_SITE_ID);
    /**
     * The site ID is widened to IpAddress so both branches share one type, and it takes precedence
     * over the source address.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, IpAddress> SOURCE_SITE_ID_OR_IP_ADDRESS = PortableFieldExtractorDefinition.widenExtractedType(SOURCE_SITE_ID, IpAddress.class).orElse(SOURCE_IP_ADDRESS);
	public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> DEST_IPV4_ADDRESS = extractInfoElement(SnmpInfoElements.IPV4_DST_ADDR);
	public static final PortableFieldExtractorDefinition<DataRecord, Ipv6Address> DEST_IPV6_ADDRESS = extractInfoElement(SnmpInfoElements.IPV6_DST_ADDR);
	public static final PortableFieldExtractorDefinition<DataRecord, ByteBuffer> DESTINATION_IP_ADDRESS_ELEMENT = extractInfoElement(SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS);
	public static final PortableFieldExtractorDefinition<DataRecord, IpAddress> DESTINATION_IP_ADDRESS_ELEMENT_IP = DESTINATION_IP_ADDRESS_ELEMENT.andThen(GeneralFieldExtractorDefinitions.BYTE_BUFFER_TO_IP_ADDRESS);
    public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> DEST_IPV4_ADDRESS_COMBINED = PortableFieldExtractorDefinition.firstSuccessful(DEST_IPV4_ADDRESS, DESTINATION_IP_ADDRESS_ELEMENT_IP.andThen(GeneralFieldExtractorDefinitions.cast(Ipv4Address.class)));
    public static final PortableFieldExtractorDefinition<DataRecord, Ipv6Address> DEST_IPV6_ADDRESS_COMBINED = PortableFieldExtractorDefinition.firstSuccessful(DEST_IPV6_ADDRESS, DESTINATION_IP_ADDRESS_ELEMENT_IP.andThen(GeneralFieldExtractorDefinitions.cast(Ipv6Address.class)));
	private static final PortableFieldExtractorDefinition<DataRecord, IpAddress> DEST_IP_ADDRESS_FOR_PROTOCOL_VERSION = PortableFieldExtractorDefinition.switchOn(PROTOCOL_VERSION.andThen(PROTOCOL_VERSION_TO_CASE_INDEXES), DEST_IPV4_ADDRESS, DEST_IPV6_ADDRESS);
    /**
     * Same precedence as SOURCE_IP_ADDRESS, but with the AVC server address as the last fallback.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, IpAddress> DEST_IP_ADDRESS = PortableFieldExtractorDefinition.firstSuccessful(DESTINATION_IP_ADDRESS_ELEMENT_IP, DEST_IP_ADDRESS_FOR_PROTOCOL_VERSION, DEST_IPV4_ADDRESS, DEST_IPV6_ADDRESS, AVC_IPV4_SERVER_ADDRESS);
    public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> DEST_SITE_ID = extractInfoElement(SnmpInfoElements.DESTINATION_SITE_ID);
    public static final PortableFieldExtractorDefinition<DataRecord, IpAddress> DEST_SITE_ID_OR_IP_ADDRESS = PortableFieldExtractorDefinition.widenExtractedType(DEST_SITE_ID, IpAddress.class).orElse(DEST_IP_ADDRESS);
	public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> IPV4_ADDRESS_COMBINED_ELEMENT = extractInfoElement(SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED);
	public static final PortableFieldExtractorDefinition<DataRecord, ByteBuffer> IP_ADDRESS_COMBINED_ELEMENT = extractInfoElement(SnmpInfoElements.LIVEACTION_IP_ADDRESS_COMBINED);
	public static final PortableFieldExtractorDefinition<DataRecord, IpAddress> IP_ADDRESS_COMBINED_ELEMENT_IP = IP_ADDRESS_COMBINED_ELEMENT.andThen(GeneralFieldExtractorDefinitions.BYTE_BUFFER_TO_IP_ADDRESS);
    /**
     * The combined element comes first, and the source address is preferred over the destination
     * address.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, IpAddress> IP_ADDRESS_COMBINED = PortableFieldExtractorDefinition.firstSuccessful(IP_ADDRESS_COMBINED_ELEMENT_IP, SOURCE_IP_ADDRESS,  DEST_IP_ADDRESS);
    public static final PortableFieldExtractorDefinition<DataRecord, String> DEST_IP_ADDRESS_STRING = DEST_IP_ADDRESS.andThen(GeneralFieldExtractorDefinitions.LABELED_TO_DISPLAY_NAME);
    public static final PortableFieldExtractorDefinition<DataRecord, ByteBuffer> DEST_IP_ADDRESS_BYTE_BUFFER = DEST_IP_ADDRESS.andThen(GeneralFieldExtractorDefinitions.IP_ADDRESS_TO_BYTE_BUFFER);
    /**
     * True when the source address is the AVC server address, meaning the server is on the source
     * side of the flow.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Boolean> IS_AVC_SERVER_ADDRESS_SOURCE_ADDRESS = PortableFieldExtractorDefinition.pair(SOURCE_IP_ADDRESS, AVC_IPV4_SERVER_ADDRESS).andThen(GeneralFieldExtractorDefinitions.IS_PAIR_EQUAL);
    /**
     * The L4 source port wins when present; otherwise the AVC server port is used only when the
     * AVC server address equals the source address.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedShort> SOURCE_PORT = PortableFieldExtractorDefinition.firstSuccessful(extractInfoElement(SnmpInfoElements.L4_SRC_PORT), PortableFieldExtractorDefinition.ifThen(IS_AVC_SERVER_ADDRESS_SOURCE_ADDRESS, AVC_SERVER_TRANSPORT_PORT));
    public static final PortableFieldExtractorDefinition<DataRecord, Boolean> IS_AVC_SERVER_ADDRESS_DESTINATION_ADDRESS = PortableFieldExtractorDefinition.pair(DEST_IP_ADDRESS, AVC_IPV4_SERVER_ADDRESS).andThen(GeneralFieldExtractorDefinitions.IS_PAIR_EQUAL);
    /**
     * The L4 destination port wins when present; otherwise the AVC server port is used only when
     * the AVC server address equals the destination address.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedShort> DEST_PORT = PortableFieldExtractorDefinition.firstSuccessful(extractInfoElement(SnmpInfoElements.L4_DST_PORT), PortableFieldExtractorDefinition.ifThen(IS_AVC_SERVER_ADDRESS_DESTINATION_ADDRESS, AVC_SERVER_TRANSPORT_PORT));
	/**
	 * Widening to int keeps ports above 32767, for example 65535 stays 65535.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Integer> SOURCE_PORT_SIGNED = SOURCE_PORT.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_SHORT_TO_INTEGER);
	public static final PortableFieldExtractorDefinition<DataRecord, Integer> DEST_PORT_SIGNED = DEST_PORT.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_SHORT_TO_INTEGER);
	/**
	 * The ingress MAC is preferred, and the egress MAC is used only when the ingress one cannot be
	 * extracted.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, MacAddress> SOURCE_MAC_ADDRESS = PortableFieldExtractorDefinition.firstSuccessful(extractInfoElement(SnmpInfoElements.IN_SRC_MAC), extractInfoElement(SnmpInfoElements.OUT_SRC_MAC));
    public static final PortableFieldExtractorDefinition<DataRecord, MacAddress> DEST_MAC_ADDRESS = PortableFieldExtractorDefinition.firstSuccessful(extractInfoElement(SnmpInfoElements.IN_DST_MAC), extractInfoElement(SnmpInfoElements.OUT_DST_MAC));
    public static final PortableFieldExtractorDefinition<DataRecord, String> SOURCE_MAC_ADDRESS_STRING = SOURCE_MAC_ADDRESS.andThen(GeneralFieldExtractorDefinitions.LABELED_TO_DISPLAY_NAME);
    public static final PortableFieldExtractorDefinition<DataRecord, String> DEST_MAC_ADDRESS_STRING = DEST_MAC_ADDRESS.andThen(GeneralFieldExtractorDefinitions.LABELED_TO_DISPLAY_NAME);
	public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> NEXT_HOP_IPV4_ADDRESS = extractInfoElement(SnmpInfoElements.IPV4_NEXT_HOP);
	/**
	 * A missing next hop becomes the NFResources.INVALID_NEXT_HOP_IPV4_ADDRESS value instead of no
	 * value.
	 */
	public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> NEXT_HOP_IPV4_ADDRESS_OR_INVALID_VALUE = NEXT_HOP_IPV4_ADDRESS.orElseValue(NFResources.INVALID_NEXT_HOP_IPV4_ADDRESS);
	public static final PortableFieldExtractorDefinition<DataRecord, Ipv6Address> NEXT_HOP_IPV6_ADDRESS = extractInfoElement(SnmpInfoElements.IPV6_NEXT_HOP);
    /**
     * The IPv4 next hop is preferred over the IPv6 one.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, IpAddress> NEXT_HOP_IP_ADDRESS = PortableFieldExtractorDefinition.firstSuccessful(NEXT_HOP_IPV4_ADDRESS, NEXT_HOP_IPV6_ADDRESS);
	public static final PortableFieldExtractorDefinition<DataRecord, String> NEXT_HOP_IP_ADDRESS_STRING = NEXT_HOP_IP_ADDRESS.andThen(GeneralFieldExtractorDefinitions.LABELED_TO_DISPLAY_NAME);
    //endregion
}
