package com.melritix.lanet.commons.core.tech.flow.extractor;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.service.ServiceMap;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorDefinition;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorSids;
import com.melritix.lanet.common.core.netflow.report.field.PortableFieldExtractorDefinition;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.netflow.TcpFlagsValue;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

/**
* Field extractor definitions for flow data records, such as addresses, TCP flags, direction,
* type of service, DSCP, protocol, interface indexes and autonomous system numbers.
*/
public final class DataRecordFieldExtractorDefinitions {

    public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> SOURCE_IPV4_ADDRESS
            = extractInfoElement(SnmpInfoElements.IPV4_SRC_ADDR);
    public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> DEST_IPV4_ADDRESS
            = extractInfoElement(SnmpInfoElements.IPV4_DST_ADDR);

    /**
     * The unsigned byte is reinterpreted as signed, so flag sets with the high bit set come out
     * negative. For example, 0x90 (144) becomes -112.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Byte> TCP_FLAGS
            = extractInfoElement(SnmpInfoElements.TCP_FLAGS).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_BYTE_REINTERPRET_AS_SIGNED);
    private static final PortableFieldExtractorDefinition<Byte, TcpFlagsValue> TCP_FLAGS_BYTE_TO_TCP_FLAGS_VALUE
            = PortableFieldExtractorDefinition.extractOrNull((Byte b) -> new TcpFlagsValue(b.byteValue()), FunctionIdentities.TCP_FLAGS_BYTE_TO_TCP_FLAGS_VALUE);
    public static final PortableFieldExtractorDefinition<DataRecord, TcpFlagsValue> TCP_FLAGS_VALUE
            = TCP_FLAGS.andThen(TCP_FLAGS_BYTE_TO_TCP_FLAGS_VALUE);
    public static final PortableFieldExtractorDefinition<DataRecord, String> TCP_FLAGS_LABEL
            = TCP_FLAGS_VALUE.andThen(GeneralFieldExtractorDefinitions.OBJECT_TO_STRING);

    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedByte> FLOW_DIRECTION_UNSIGNED
            = extractInfoElement(SnmpInfoElements.DIRECTION);
    /**
     * Never absent. A missing direction is replaced by the invalid-direction marker.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedByte> FLOW_DIRECTION_UNSIGNED_OR_INVALID
            = FLOW_DIRECTION_UNSIGNED.orElseValue(NFResources.INVALID_DIRECTION_UNSIGNED_BYTE);
    /**
     * Only a value equal to 1 maps to ingress. Any other present value, including 0, maps to
     * egress.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedByte> ZIFTEN_FLOW_DIRECTION_UNSIGNED
            = extractInfoElement(SnmpInfoElements.ZIFTEN_INBOUND)
                    .andThen(
                            PortableFieldExtractorDefinition.ifThenElse(PortableFieldExtractorDefinition.isEqual(new UnsignedByte((byte) 1)),
                                    PortableFieldExtractorDefinition.extractValue(new UnsignedByte(NFDataDirection.INGRESS.getFlowDataValue())),
                                    PortableFieldExtractorDefinition.extractValue(new UnsignedByte(NFDataDirection.EGRESS.getFlowDataValue()))));
    /**
     * The standard direction element wins, and the inbound-flag element is read only when it is
     * absent. Whichever source supplies it, a value of 0xFF is rejected, so the result is absent
     * rather than 255.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Integer> FLOW_DIRECTION_AS_INTEGER
            = PortableFieldExtractorDefinition.firstSuccessful(FLOW_DIRECTION_UNSIGNED, ZIFTEN_FLOW_DIRECTION_UNSIGNED)
                    .filterRejectValue(new UnsignedByte((byte) 0xFF))
                    .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_BYTE_TO_INTEGER);
    private static final PortableFieldExtractorDefinition<UnsignedByte, NFDataDirection> UNSIGNED_BYTE_TO_NF_DATA_DIRECTION
            = PortableFieldExtractorDefinition.extractOrNull((UnsignedByte unsignedByteValue) -> _lambda$static$23c2c4c$1(unsignedByteValue),
                    FunctionIdentities.UNSIGNED_BYTE_TO_NF_DATA_DIRECTION);
    /**
     * Reads only the standard direction element, never the inbound-flag fallback.
     * WIRELESS_CLIENT_IP and INTERFACE_INDEX therefore pick an address or interface only from that
     * element.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, NFDataDirection> FLOW_DIRECTION
            = FLOW_DIRECTION_UNSIGNED.andThen(UNSIGNED_BYTE_TO_NF_DATA_DIRECTION);
    public static final PortableFieldExtractorDefinition<DataRecord, String> FLOW_DIRECTION_LABEL
            = FLOW_DIRECTION.andThen(GeneralFieldExtractorDefinitions.LABELED_TO_DISPLAY_NAME);

    /**
     * Same signed reinterpretation as TCP_FLAGS: a TOS of 0xB8 (184) becomes -72.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Byte> SOURCE_TOS
            = extractInfoElement(SnmpInfoElements.SRC_TOS).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_BYTE_REINTERPRET_AS_SIGNED);
    public static final PortableFieldExtractorDefinition<DataRecord, Byte> DEST_TOS
            = extractInfoElement(SnmpInfoElements.DST_TOS).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_BYTE_REINTERPRET_AS_SIGNED);

    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedByte> DSCP_IPV6_TRAFFIC_CLASS
            = extractInfoElement(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS);
    private static final PortableFieldExtractorDefinition<DataRecord, Byte> DSCP_IPV6_TRAFFIC_CLASS_BYTE
            = DSCP_IPV6_TRAFFIC_CLASS.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_BYTE_REINTERPRET_AS_SIGNED);

    /**
     * Built from the service map at runtime, so this is not portable, and anything chained after
     * it is a plain FieldExtractorDefinition.
     */
    public static final FieldExtractorDefinition<Byte, String> DSCP_TO_APP_GROUP_NAME
            = FieldExtractorDefinition.forFactory(
                    (ServiceMap services) -> _lambda$static$81ae641c$1(services),
                    FunctionIdentities.DSCP_TO_APP_GROUP_NAME,
                    FieldExtractorSids.DSCP_TO_APP_GROUP_NAME_SID);
    /**
     * "unknown" replaces a missing group name, so this never yields an absent value once a traffic
     * class is present.
     */
    public static final FieldExtractorDefinition<DataRecord, String> DSCP_IPV6_TRAFFIC_CLASS_AS_APP_GROUP_NAME_OR_UNKNOWN
            = DSCP_IPV6_TRAFFIC_CLASS_BYTE.andThen(DSCP_TO_APP_GROUP_NAME.orElseValue("unknown"));

    private static final PortableFieldExtractorDefinition<Byte, Byte> DSCP_BYTE_TO_TOS_BYTE
            = PortableFieldExtractorDefinition.extractOrNull((Byte dscpValue) -> _lambda$static$f7ade415$1(dscpValue), FunctionIdentities.DSCP_BYTE_TO_TOS_BYTE);
    private static final PortableFieldExtractorDefinition<Byte, Byte> TOS_BYTE_TO_DSCP_BYTE
            = PortableFieldExtractorDefinition.extractOrNull((Byte tosValue) -> _lambda$static$73a97fd$1(tosValue), FunctionIdentities.TOS_BYTE_TO_DSCP_BYTE);

    /**
     * IPv4 source TOS is preferred over destination TOS. The IPv6 traffic class is consulted last
     * and is converted from DSCP form into a TOS byte so that all three sources share one
     * representation.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Byte> TOS
            = PortableFieldExtractorDefinition.firstSuccessful(
                    SOURCE_TOS, DEST_TOS,
                    /* IPv6 */ DSCP_IPV6_TRAFFIC_CLASS_BYTE.andThen(DSCP_BYTE_TO_TOS_BYTE));
    private static final PortableFieldExtractorDefinition<Byte, Dscp> DSCP_VALUE_TO_DSCP
            = PortableFieldExtractorDefinition.extractOrNull((Byte dscpValue) -> _lambda$static$abc6f6d7$1(dscpValue), FunctionIdentities.DSCP_VALUE_TO_DSCP);
    /**
     * Every DSCP value is derived from TOS. An IPv6 traffic class therefore goes DSCP to TOS and
     * back to DSCP, and changing either conversion affects IPv6 records twice.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Byte> DSCP_VALUE
            = TOS.andThen(TOS_BYTE_TO_DSCP_BYTE);
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedByte> DSCP_UNSIGNED_BYTE
            = DSCP_VALUE.andThen(GeneralFieldExtractorDefinitions.BYTE_TO_UNSIGNED_BYTE);
    public static final PortableFieldExtractorDefinition<DataRecord, Dscp> DSCP
            = DSCP_VALUE.andThen(DSCP_VALUE_TO_DSCP);
    public static final PortableFieldExtractorDefinition<DataRecord, String> DSCP_LABEL
            = DSCP.andThen(GeneralFieldExtractorDefinitions.LABELED_TO_DISPLAY_NAME);
    /**
     * Absent, or removed when the DSCP equals the invalid marker, so callers never see the marker.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedByte> DSCP_UNSIGNED_VALUE
            = DSCP_VALUE.andThen(GeneralFieldExtractorDefinitions.BYTE_TO_UNSIGNED_BYTE).filterRejectValue(NFResources.INVALID_UNSIGNED_BYTE);
    /**
     * The opposite contract to DSCP_UNSIGNED_VALUE: a missing DSCP is replaced by the invalid
     * marker instead of being left absent.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedByte> DSCP_OR_INVALID_VALUE
            = DSCP_VALUE.andThen(GeneralFieldExtractorDefinitions.BYTE_TO_UNSIGNED_BYTE).orElseValue(NFResources.INVALID_UNSIGNED_BYTE);

    /**
     * An explicit client address takes precedence. Otherwise an egress flow takes the destination
     * address as the client, and any other case takes the source address.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> WIRELESS_CLIENT_IP = PortableFieldExtractorDefinition.firstSuccessful(
            extractInfoElement(SnmpInfoElements.WIRELESS_CLIENT_IP_ADDRESS),
            PortableFieldExtractorDefinition.ifThenElse(FLOW_DIRECTION.andThen(PortableFieldExtractorDefinition.isEqual(NFDataDirection.EGRESS)),
                    DEST_IPV4_ADDRESS,
                    SOURCE_IPV4_ADDRESS));

    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedByte> PROTOCOL_VALUE
            = extractInfoElement(SnmpInfoElements.PROTOCOL); // UINT8
    /**
     * Short holds the full 0–255 protocol range, which a signed byte would not.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Short> PROTOCOL_VALUE_SIGNED
            = PROTOCOL_VALUE.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_BYTE_TO_SHORT);
    public static final PortableFieldExtractorDefinition<DataRecord, Integer> PROTOCOL_VALUE_INTEGER
            = PROTOCOL_VALUE.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_BYTE_TO_INTEGER);
    private static final PortableFieldExtractorDefinition<UnsignedByte, IpProtocol> PROTOCOL_VALUE_TO_PROTOCOL
            = PortableFieldExtractorDefinition.extractOrNull((UnsignedByte value) -> _lambda$static$18979a9f$1(value), FunctionIdentities.PROTOCOL_VALUE_TO_PROTOCOL);
    private static final PortableFieldExtractorDefinition<UnsignedByte, StandardIpProtocol> PROTOCOL_VALUE_TO_STANDARD_IP_PROTOCOL
            = PortableFieldExtractorDefinition.extractOrNull((UnsignedByte value) -> _lambda$static$520e68c9$1(value), FunctionIdentities.PROTOCOL_VALUE_TO_STANDARD_IP_PROTOCOL);
    public static final PortableFieldExtractorDefinition<DataRecord, IpProtocol> PROTOCOL
            = PROTOCOL_VALUE.andThen(PROTOCOL_VALUE_TO_PROTOCOL);
    public static final PortableFieldExtractorDefinition<DataRecord, StandardIpProtocol> STANDARD_PROTOCOL
            = PROTOCOL_VALUE.andThen(PROTOCOL_VALUE_TO_STANDARD_IP_PROTOCOL);
    public static final PortableFieldExtractorDefinition<DataRecord, String> STANDARD_PROTOCOL_LABEL
            = STANDARD_PROTOCOL.andThen(GeneralFieldExtractorDefinitions.LABELED_TO_DISPLAY_NAME);

    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedInteger> IN_INTERFACE_INDEX
            = extractInfoElement(SnmpInfoElements.INTERFACE_INDEX);
    /**
     * Long holds the full unsigned 32-bit index range, 0 to 4294967295, without sign loss.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> IN_INTERFACE_INDEX_SIGNED
            = IN_INTERFACE_INDEX.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);
    public static final PortableFieldExtractorDefinition<DataRecord, Integer> IN_INTERFACE_INDEX_SIGNED_TRUNCATED
            = IN_INTERFACE_INDEX.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_INTEGER_TRUNCATED);
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedInteger> OUT_INTERFACE_INDEX
            = extractInfoElement(SnmpInfoElements.OUTPUT_SNMP);
    public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> BORDER_ROUTER_IPV4_ADDRESS
            = extractInfoElement(SnmpInfoElements.IPV4_BR_ADDR);
    public static final PortableFieldExtractorDefinition<DataRecord, String> INTERFACE_DESCRIPTION
            = extractInfoElement(SnmpInfoElements.INTERFACE_DESCRIPTION);

    public static final PortableFieldExtractorDefinition<DataRecord, Long> OUT_INTERFACE_INDEX_SIGNED
            = OUT_INTERFACE_INDEX.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);
    public static final PortableFieldExtractorDefinition<DataRecord, Integer> OUT_INTERFACE_INDEX_SIGNED_TRUNCATED
            = OUT_INTERFACE_INDEX.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_INTEGER_TRUNCATED);
    /**
     * Order matters. The combined element is used first. When a direction is present, egress
     * selects the output index and any other direction selects the input index. With no direction,
     * the output index is tried before the input index.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedInteger> INTERFACE_INDEX
            = PortableFieldExtractorDefinition.firstSuccessful(
                    extractInfoElement(SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED),
                    PortableFieldExtractorDefinition.ifThen(FLOW_DIRECTION.andThen(PortableFieldExtractorDefinition.isNotNull()),
                            PortableFieldExtractorDefinition.ifThenElse(FLOW_DIRECTION.andThen(PortableFieldExtractorDefinition.isEqual(NFDataDirection.EGRESS)),
                                    OUT_INTERFACE_INDEX,
                                    IN_INTERFACE_INDEX)),
                    OUT_INTERFACE_INDEX, IN_INTERFACE_INDEX);

    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedInteger> SOURCE_AS
            = extractInfoElement(SnmpInfoElements.SRC_AS);
    public static final PortableFieldExtractorDefinition<DataRecord, Long> SOURCE_AS_SIGNED
            = SOURCE_AS.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedInteger> DEST_AS
            = extractInfoElement(SnmpInfoElements.DST_AS);
    public static final PortableFieldExtractorDefinition<DataRecord, Long> DEST_AS_SIGNED
            = DEST_AS.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG);

    public static final PortableFieldExtractorDefinition<DataRecord, Byte> SOURCE_MASK
            = extractInfoElement(SnmpInfoElements.SRC_MASK).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_BYTE_REINTERPRET_AS_SIGNED);
    public static final PortableFieldExtractorDefinition<DataRecord, Byte> DEST_MASK
            = extractInfoElement(SnmpInfoElements.DST_MASK).andThen(GeneralFieldExtractorDefinitions.UNSIGNED_BYTE_REINTERPRET_AS_SIGNED);

    /**
     * 4294967295 is 2^32 − 1, the largest unsigned 32-bit value, so a counter holding that value
     * is dropped. The input must be a Long for the equality to match.
     */
    public static final PortableFieldExtractorDefinition<Long, Boolean> VALID_NF_PACKET_VALUE_FILTER
            = PortableFieldExtractorDefinition.isNotEqual(4294967295L);

    private static final PortableFieldExtractorDefinition<UnsignedInteger, Boolean> IS_VALID_MEDIANET_UINT
            = PortableFieldExtractorDefinition.extractOrNull((UnsignedInteger valueUint) -> _lambda$static$5b98605e$1(valueUint), FunctionIdentities.IS_VALID_MEDIANET_UINT);
    private static final PortableFieldExtractorDefinition<UnsignedInteger, Boolean> IS_VALID_MEDIANET_PACKET_lOSS
            = PortableFieldExtractorDefinition.extractOrNull((UnsignedInteger valueUint) -> _lambda$static$3e84d688$1(valueUint), FunctionIdentities.IS_VALID_MEDIANET_PACKET_lOSS);
    /**
     * The ASR element is preferred over the generic one. Widening to Long before filtering keeps
     * values above Integer.MAX_VALUE intact for the comparison.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> AVC_ART_COUNT_NEW_CONNECTIONS
            = PortableFieldExtractorDefinition.firstSuccessful(
                    extractInfoElement(SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS_ASR),
                    extractInfoElement(SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS))
                            .andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_LONG).filterAccept(VALID_NF_PACKET_VALUE_FILTER);


}
