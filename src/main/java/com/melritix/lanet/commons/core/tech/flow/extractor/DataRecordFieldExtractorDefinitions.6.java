package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.function.SerializableFunction;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.lanet.common.core.netflow.report.field.PortableFieldExtractorDefinition;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.IpAddressPort;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.ParsedLayer2SegmentIdField;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.snmp.store.PollingStatus;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.vrf.VxxIdType;

import java.io.Serializable;
import java.util.List;

import static com.melritix.lanet.common.core.netflow.report.field.PortableFieldExtractorDefinition.extractValue;
import static com.melritix.lanet.common.core.netflow.report.field.PortableFieldExtractorDefinition.findFirst;
import static com.melritix.lanet.common.core.netflow.report.field.PortableFieldExtractorDefinition.firstSuccessful;
import static com.melritix.lanet.common.core.netflow.report.field.PortableFieldExtractorDefinition.ifThen;
import static com.melritix.lanet.common.core.netflow.report.field.PortableFieldExtractorDefinition.isEqual;
import static com.melritix.lanet.common.core.netflow.report.field.PortableFieldExtractorDefinition.pair;
import static com.melritix.lanet.commons.core.tech.flow.extractor.GeneralFieldExtractorDefinitions.BYTE_BUFFER_TO_LAYER_2_SEGMENT_ID;
import static com.melritix.lanet.commons.core.tech.flow.extractor.GeneralFieldExtractorDefinitions.BYTE_BUFFER_TO_LONG;
import static com.melritix.lanet.commons.core.tech.flow.extractor.GeneralFieldExtractorDefinitions.HOSTNAME_TO_APPLICATION_NAME;
import static com.melritix.lanet.commons.core.tech.flow.extractor.GeneralFieldExtractorDefinitions.HTTP_HOST_BYTES_TO_STRING;
import static com.melritix.lanet.commons.core.tech.flow.extractor.GeneralFieldExtractorDefinitions.INTEGER_TO_UNSIGNED_LONG;
import static com.melritix.lanet.commons.core.tech.flow.extractor.GeneralFieldExtractorDefinitions.IS_NOT_BLANK_STRING;
import static com.melritix.lanet.commons.core.tech.flow.extractor.GeneralFieldExtractorDefinitions.IS_NOT_EMPTY_STRING;
import static com.melritix.lanet.commons.core.tech.flow.extractor.GeneralFieldExtractorDefinitions.STRING_TO_LOWERCASE;
import static com.melritix.lanet.commons.core.tech.flow.extractor.GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_INTEGER_TRUNCATED;
import static com.melritix.lanet.commons.core.tech.flow.extractor.GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_UNSIGNED_LONG;
import static com.melritix.lanet.commons.core.tech.flow.extractor.GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_INTEGER_TRUNCATED;
import static com.melritix.lanet.commons.core.tech.flow.extractor.GeneralFieldExtractorDefinitions.UNSIGNED_LONG_TO_LONG_TRUNCATED;
import static com.melritix.lanet.commons.core.tech.flow.extractor.GeneralFieldExtractorDefinitions.UNSIGNED_SHORT_TO_INTEGER;

/**
 * Static extractor definitions over DataRecord, built by composing smaller definitions so the
 * result stays serializable.
 */
public final class DataRecordFieldExtractorDefinitions {

    /* IP ADDRESS/PORT NUMBER */

    public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> AVC_IPV4_SERVER_ADDRESS =
            extractInfoElement(SnmpInfoElements.AVC_IPV4_SERVER_ADDRESS);

    /**
     * Unsigned shorts span 0 to 65535, which always fits in an int, so the port never turns
     * negative.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Integer> AVC_SERVER_TRANSPORT_PORT_SIGNED =
            DataRecordFieldExtractorDefinitions.AVC_SERVER_TRANSPORT_PORT.andThen(UNSIGNED_SHORT_TO_INTEGER);

    /**
     * Same widening as the server port: 65535 stays 65535.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Integer> SOURCE_PORT_SIGNED =
            DataRecordFieldExtractorDefinitions.SOURCE_PORT.andThen(UNSIGNED_SHORT_TO_INTEGER);

    /**
     * Same widening as the source port.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Integer> DEST_PORT_SIGNED =
            DataRecordFieldExtractorDefinitions.DEST_PORT.andThen(UNSIGNED_SHORT_TO_INTEGER);

    /* HTTP HOST/SSL COMMON NAME */

    public static final PortableFieldExtractorDefinition<DataRecord, ByteBuffer> APPLICATION_ID_BYTES =
            extractInfoElement(SnmpInfoElements.APPLICATION_ID);
    /**
     * One overloaded element carries both the HTTP host and the SSL common name, so every
     * occurrence is collected and the kinds are told apart by predicate.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, List<ByteBuffer>> OVERLOADED_HTTP_HOST =
            extractOverloadedInfoElement(SnmpInfoElements.AVC_HOST); // Load HTTP host and SSL common name
    /**
     * Only the first buffer accepted as an HTTP host is used; later ones are ignored.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, ByteBuffer> HTTP_HOST =
            OVERLOADED_HTTP_HOST.andThen(findFirst(DataRecordFieldExtractorDefinitions.IS_BYTE_BUFFER_HTTP_HOST));
    public static final PortableFieldExtractorDefinition<DataRecord, ByteBuffer> SSL_COMMON_NAME =
            OVERLOADED_HTTP_HOST.andThen(findFirst(DataRecordFieldExtractorDefinitions.IS_BYTE_BUFFER_SSL_COMMON_NAME));
    /**
     * When both are present the HTTP host wins.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, ByteBuffer> HTTP_HOST_OR_SSL_COMMON_NAME =
            HTTP_HOST.orElse(SSL_COMMON_NAME);
    public static final PortableFieldExtractorDefinition<DataRecord, String> HTTP_HOST_STRING =
            HTTP_HOST.andThen(HTTP_HOST_BYTES_TO_STRING);
    public static final PortableFieldExtractorDefinition<DataRecord, String> HTTP_HOST_STRING_LOWERCASE =
            HTTP_HOST_STRING.andThen(STRING_TO_LOWERCASE);
    public static final PortableFieldExtractorDefinition<DataRecord, String> SSL_COMMON_NAME_STRING =
            SSL_COMMON_NAME.andThen(HTTP_HOST_BYTES_TO_STRING);
    /**
     * A blank HTTP host falls through to the SSL common name. The second filter turns a blank
     * common name into no value, so callers never get a blank string. HTTP_HOST_OR_SSL_COMMON_NAME
     * works on raw bytes and does no blank check.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, String> HTTP_HOST_OR_SSL_COMMON_NAME_STRING =
            HTTP_HOST_STRING.filterAccept(IS_NOT_BLANK_STRING).orElse(SSL_COMMON_NAME_STRING).filterAccept(IS_NOT_BLANK_STRING);
    public static final PortableFieldExtractorDefinition<DataRecord, String> HTTP_HOST_OR_SSL_COMMON_NAME_STRING_LOWERCASE =
            HTTP_HOST_OR_SSL_COMMON_NAME_STRING.andThen(STRING_TO_LOWERCASE);

    /* VPN_ID */

    // - VIPTELA_VPN_ID
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedLong> VIPTELA_VPN_ID =
            extractInfoElement(SnmpInfoElements.VIPTELA_VPN_ID)
                    .filterRejectValue(NFResources.INVALID_UNSIGNED_LONG);
    /**
     * Missing values and values rejected as the invalid marker both come back as the invalid
     * marker itself.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedLong> VIPTELA_VPN_ID_OR_INVALID_VALUE =
            VIPTELA_VPN_ID.orElseValue(NFResources.INVALID_UNSIGNED_LONG);

    // - VRF_INPUT_ID
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedInteger> VRF_INPUT_ID =
            extractInfoElement(SnmpInfoElements.ROUTING_VRF_INPUT)
                    .filterRejectValue(new UnsignedInteger(0));

    // - VRF_SERVICE_ID
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedInteger> VRF_SERVICE_ID =
            extractInfoElement(SnmpInfoElements.ROUTING_VRF_SERVICE);

    // - LIVEACTION_VXX_ID
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedLong> LIVEACTION_VXX_ID =
            extractInfoElement(SnmpInfoElements.LIVEACTION_VXX_ID);

    // - VN_ID
    private static final PortableFieldExtractorDefinition<DataRecord, ParsedLayer2SegmentIdField> LAYER2_SEGMENT_ID =
            extractByteBuffer(SnmpInfoElements.LAYER2_SEGMENT_ID)
                    .andThen(BYTE_BUFFER_TO_LAYER_2_SEGMENT_ID);

    /**
     * Only segment ids whose pseudowire type is 0x0004 pass this test; any other type leaves VN_ID
     * empty. The intersection cast makes the lambda object serializable, so the definition can
     * travel with its FunctionIdentities key.
     */
    private static final PortableFieldExtractorDefinition<ParsedLayer2SegmentIdField, Boolean> PARSED_LAYER2_SEGMENT_ID_FIELD_IS_VLAN =
            PortableFieldExtractorDefinition.<ParsedLayer2SegmentIdField, Boolean>extractOrNull(
                    ((SerializableFunction<ParsedLayer2SegmentIdField, Boolean>&Serializable)field -> field.getPseudowireType() == 0x0004),
                    FunctionIdentities.PARSED_LAYER2_SEGMENT_ID_FIELD_IS_VLAN);
    private static final PortableFieldExtractorDefinition<ParsedLayer2SegmentIdField, Integer> PARSED_LAYER2_SEGMENT_ID_FIELD_GET_SEGMENT_IDENTIFIER =
            PortableFieldExtractorDefinition.extractOrNull(
                    ParsedLayer2SegmentIdField::getSegmentIdentifier,
                    FunctionIdentities.PARSED_LAYER2_SEGMENT_ID_FIELD_GET_SEGMENT_IDENTIFIER, false);
    /**
     * The segment identifier is read only after the pseudowire type check accepts the parsed
     * field.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Integer> VN_ID =
            LAYER2_SEGMENT_ID.filterAccept(PARSED_LAYER2_SEGMENT_ID_FIELD_IS_VLAN)
                    .andThen(PARSED_LAYER2_SEGMENT_ID_FIELD_GET_SEGMENT_IDENTIFIER);
    /**
     * Wrapped in firstSuccessful with a single candidate; the unsigned timestamp is narrowed to a
     * signed long by a truncating converter.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Long> OMNI_CROSS_LAUNCH_TIMESTAMP =
            firstSuccessful(
                    extractInfoElement(SnmpInfoElements.LIVEACTION_TIMESTAMP)
                            .andThen(UNSIGNED_LONG_TO_LONG_TRUNCATED)
            );

    // - COMBINED
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedLong> COMBINED_VXX_ID =
            firstSuccessful(
                    LIVEACTION_VXX_ID,
                    VIPTELA_VPN_ID,
                    VRF_SERVICE_ID.andThen(UNSIGNED_INTEGER_TO_UNSIGNED_LONG),
                    VRF_INPUT_ID.andThen(UNSIGNED_INTEGER_TO_UNSIGNED_LONG),
                    VN_ID.andThen(INTEGER_TO_UNSIGNED_LONG)
            ).filterRejectValue(NFResources.INVALID_UNSIGNED_LONG);

    /**
     * Order sets precedence: the first id present wins and is tagged with its type.
     * LIVEACTION_VXX_ID is not a candidate here, unlike COMBINED_VXX_ID. Unsigned ids are narrowed
     * to int by truncating converters.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, ImmutablePair<VxxIdType, Integer>> VXX_ID_AND_TYPE =
            firstSuccessful(
                    pair(
                            extractValue(VxxIdType.VPN_ID),
                            VIPTELA_VPN_ID.andThen(UNSIGNED_LONG_TO_INTEGER_TRUNCATED)
                    ),
                    pair(
                            extractValue(VxxIdType.VRF_SERVICE_ID),
                            VRF_SERVICE_ID.andThen(UNSIGNED_INTEGER_TO_INTEGER_TRUNCATED)
                    ),
                    pair(
                            extractValue(VxxIdType.VRF_INPUT_ID),
                            VRF_INPUT_ID.andThen(UNSIGNED_INTEGER_TO_INTEGER_TRUNCATED)
                    ),
                    pair(
                            extractValue(VxxIdType.VN_ID),
                            VN_ID
                    )
            );

    /**
     * Records with no usable id, or with an id equal to the invalid marker, get the invalid marker
     * instead of no value.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedLong> COMBINED_VXX_ID_OR_INVALID_VALUE =
            COMBINED_VXX_ID.orElseValue(NFResources.INVALID_UNSIGNED_LONG);

    // POLL_STATUS
    private static final PortableFieldExtractorDefinition<UnsignedByte, PollingStatus> UNSIGNED_BYTE_TO_POLLING_STATUS =
            PortableFieldExtractorDefinition.<UnsignedByte, PollingStatus>extractOrNull(
                    ((SerializableFunction<UnsignedByte, PollingStatus>&Serializable)value -> {
                        // Raw codes 0 to 4 map to statuses; any other code yields null instead of
                        // an exception.
                        switch (value.toInt()) {
                            case 0: return PollingStatus.UNKNOWN;
                            case 1: return PollingStatus.STOPPED;
                            case 2: return PollingStatus.FAILED;
                            case 3: return PollingStatus.SUCCESS;
                            case 4: return PollingStatus.SUCCESS_ERRORS;
                            default: return null;
                        }
                    }),
                    FunctionIdentities.UNSIGNED_BYTE_TO_POLLING_STATUS);

    /**
     * Raw poll status codes outside 0 to 4 give a null status.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, PollingStatus> DEVICE_POLLING_STATUS_EXTRACTOR =
            extractInfoElement(SnmpInfoElements.LIVEACTION_DEVICE_POLL_STATUS_ENUM)
                    .andThen(UNSIGNED_BYTE_TO_POLLING_STATUS);

    /* APPLICATIONS */

    public static final PortableFieldExtractorDefinition<String, ApplicationSourceType> STRING_TO_APPLICATION_SOURCE_TYPE =
            PortableFieldExtractorDefinition.<String, ApplicationSourceType>extractOrNull(
                    ((SerializableFunction<String, ApplicationSourceType>&Serializable)sourceTypeString -> ApplicationSourceType.valueOf(sourceTypeString)),
                    FunctionIdentities.STRING_TO_APPLICATION_SOURCE_TYPE);

    /**
     * The left side becomes the application name and the right side its source type.
     */
    public static final PortableFieldExtractorDefinition<ImmutablePair<String, ApplicationSourceType>, DerivedApplication> APPLICATION_NAME_TYPE_PAIR_TO_DERIVED_APPLICATION =
            PortableFieldExtractorDefinition.<ImmutablePair<String, ApplicationSourceType>, DerivedApplication>extractOrNull(
                    ((SerializableFunction<ImmutablePair<String, ApplicationSourceType>, DerivedApplication>&Serializable)pair -> new DerivedApplication(pair.getLeft()).withType(pair.getRight())),
                    FunctionIdentities.APPLICATION_NAME_TYPE_PAIR_TO_DERIVED_APPLICATION);

    /**
     * Wraps the business classification check as a serializable extractor with its own identity.
     */
    private static final PortableFieldExtractorDefinition<String, Boolean> IS_APPLICATION_NAME_CLASSIFIED =
            PortableFieldExtractorDefinition.<String, Boolean>extractOrNull(
                    NetFlowEntryBusinessLogic::isClassified,
                    FunctionIdentities.IS_APPLICATION_NAME_CLASSIFIED);

    /**
     * Empty names are dropped before wrapping, so an empty DPI value produces no application.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, DerivedApplication> VIPTELA_DPI_APPLICATION =
            extractInfoElement(SnmpInfoElements.VIPTELA_DPI_APPLICATION)
                    .filterAccept(IS_NOT_EMPTY_STRING)
                    .andThen(applicationNameToDerivedApplication(ApplicationSourceType.VIPTELA_DPI));

    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedShort> NPROBE_L7_PROTO =
            extractInfoElement(SnmpInfoElements.NPROBE_L7_PROTO);

    public static final PortableFieldExtractorDefinition<DataRecord, String> NPROBE_L7_PROTO_NAME =
            extractInfoElement(SnmpInfoElements.NPROBE_L7_PROTO_NAME);

    /**
     * Matches only source port 18000 with destination port 19000; the reversed direction does not
     * match and yields no application.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, DerivedApplication> SMARTPROBE_APPLICATION =
            pair(SOURCE_PORT_SIGNED, DEST_PORT_SIGNED)
                    .andThen(ifThen(
                            isEqual(new ImmutablePair<>(18000, 19000)),
                            extractValue(NetFlowEntryBusinessLogic.SMART_PROBE_DERIVED_APPLICATION)));

    public static final PortableFieldExtractorDefinition<DataRecord, String> APPLICATION_NAME =
            extractInfoElement(SnmpInfoElements.APPLICATION_NAME);

    /**
     * The host name is mapped to an application name and tagged DYNAMIC_CUSTOM.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, DerivedApplication> HTTP_HOSTNAME_APPLICATION =
            HTTP_HOST_STRING
                    .andThen(HOSTNAME_TO_APPLICATION_NAME)
                    .andThen(applicationNameToDerivedApplication(ApplicationSourceType.DYNAMIC_CUSTOM));

    /**
     * Same mapping as the HTTP host case, but fed from the SSL common name.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, DerivedApplication> SSL_COMMON_NAME_APPLICATION =
            SSL_COMMON_NAME_STRING
                    .andThen(HOSTNAME_TO_APPLICATION_NAME)
                    .andThen(applicationNameToDerivedApplication(ApplicationSourceType.DYNAMIC_CUSTOM));

    /* SNMP Polling */

    // Successful polling statuses are SUCCESS and SUCCESS_ERRORS
    public static final PortableFieldExtractorDefinition<DataRecord, Boolean> DEVICE_POLL_WAS_SUCCESSFUL =
            PortableFieldExtractorDefinition.<DataRecord, Boolean>extractOrNull(
                    ((SerializableFunction<DataRecord, Boolean>&Serializable)datarecord -> {
                        // The status enum wins over the failure count whenever it is present;
                        // codes 3 and 4 are the SUCCESS and SUCCESS_ERRORS codes of the mapping
                        // above, and every other code means not successful.
                        final UnsignedByte statusValue = datarecord.getFieldValue(SnmpInfoElements.LIVEACTION_DEVICE_POLL_STATUS_ENUM);
                        if (statusValue != null) {
                            return statusValue.toInt() == 3 || statusValue.toInt() == 4;
                        }

                        // Used only when the status enum is absent; fewer than three failures
                        // counts as success, so 2 failures gives true and 3 gives false.
                        final UnsignedShort failuresValue = datarecord.getFieldValue(SnmpInfoElements.LIVEACTION_DEVICE_POLL_FAILURES);
                        if (failuresValue != null) {
                            return failuresValue.toInt() < 3;
                        }

                        // With neither field present the result is null, meaning unknown rather
                        // than failed.
                        return null;
                    }),
                    FunctionIdentities.DEVICE_POLL_WAS_SUCCESSFUL);

    // Derived field definitions

    // Server IP address.
    // -> server_ip_address = avc_fnf_collector_ipv4_address, dst_ip_address if http_host is present, or src_ip_address if ssl_common_name is present, or null
    public static final PortableFieldExtractorDefinition<DataRecord, IpAddress> SERVER_IP_ADDRESS =
            firstSuccessful(
                    AVC_IPV4_SERVER_ADDRESS,
                    ifThen(HTTP_HOST_STRING.andThen(IS_NOT_EMPTY_STRING), DataRecordFieldExtractorDefinitions.DEST_IP_ADDRESS),
                    ifThen(SSL_COMMON_NAME_STRING.andThen(IS_NOT_EMPTY_STRING), DataRecordFieldExtractorDefinitions.SOURCE_IP_ADDRESS)
            );

    // Server IP address & port.
    // -> server_ip_address_port = (avc_fnf_collector_ipv4_address, avc_fnf_collector_transport_port) or (dst_ip_address, dst_port) if http_host is present, or (src_ip_address, src_port) if ssl_common_name is present, or null
    public static final PortableFieldExtractorDefinition<DataRecord, Integer> SERVER_PORT =
            firstSuccessful(
                    AVC_SERVER_TRANSPORT_PORT_SIGNED,
                    ifThen(HTTP_HOST_STRING.andThen(IS_NOT_EMPTY_STRING), DEST_PORT_SIGNED),
                    ifThen(SSL_COMMON_NAME_STRING.andThen(IS_NOT_EMPTY_STRING), SOURCE_PORT_SIGNED)
            );

    /**
     * Turns an address and port pair into an IpAddressPort; the wildcard lets IPv4 and other
     * IpAddress subtypes share this converter.
     */
    private static final PortableFieldExtractorDefinition<ImmutablePair<? extends IpAddress, Integer>, IpAddressPort> IP_ADDRESS_PORT_PAIR_TO_IP_ADDRESS_PORT =
            PortableFieldExtractorDefinition.<ImmutablePair<? extends IpAddress, Integer>, IpAddressPort>extractOrNull(
                    ((SerializableFunction<ImmutablePair<? extends IpAddress, Integer>, IpAddressPort>&Serializable)addressPort -> new IpAddressPort(addressPort)),
                    FunctionIdentities.IP_ADDRESS_PORT_PAIR_TO_IP_ADDRESS_PORT);

    /**
     * Address and port are chosen independently, so they can come from different rules: an AVC
     * server address without an AVC server port takes its port from the HTTP host or SSL common
     * name rule.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, IpAddressPort> SERVER_IP_ADDRESS_PORT =
            pair( SERVER_IP_ADDRESS, SERVER_PORT )
                    .andThen(IP_ADDRESS_PORT_PAIR_TO_IP_ADDRESS_PORT);

    /**
     * Uses only the AVC server fields, with no fallback to the HTTP host or SSL common name rules.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, IpAddressPort> AVC_SERVER_IP_ADDRESS_PORT =
            pair( AVC_IPV4_SERVER_ADDRESS, AVC_SERVER_TRANSPORT_PORT_SIGNED )
                    .andThen(IP_ADDRESS_PORT_PAIR_TO_IP_ADDRESS_PORT);

    /**
     * Pairs the source address with the source port widened to an int.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, IpAddressPort> SOURCE_IP_ADDRESS_PORT =
            pair( DataRecordFieldExtractorDefinitions.SOURCE_IP_ADDRESS, SOURCE_PORT_SIGNED )
                    .andThen(IP_ADDRESS_PORT_PAIR_TO_IP_ADDRESS_PORT);

    /**
     * Pairs the destination address with the destination port widened to an int.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, IpAddressPort> DEST_IP_ADDRESS_PORT =
            pair( DataRecordFieldExtractorDefinitions.DEST_IP_ADDRESS, DEST_PORT_SIGNED )
                    .andThen(IP_ADDRESS_PORT_PAIR_TO_IP_ADDRESS_PORT);

    // Misc
    public static final PortableFieldExtractorDefinition<DataRecord, Long> NBAR_ID_LONG =
            APPLICATION_ID_BYTES.andThen(BYTE_BUFFER_TO_LONG);

}
