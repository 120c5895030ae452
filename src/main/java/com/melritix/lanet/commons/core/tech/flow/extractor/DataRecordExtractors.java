package com.melritix.lanet.commons.core.tech.flow.extractor;

import cern.colt.map.OpenIntIntHashMap;
import cern.colt.map.OpenIntObjectHashMap;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.service.ServiceMap;
import com.melritix.commons.service.ServiceMapImpl;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorSids;
import com.melritix.lanet.common.core.netflow.report.field.PortableFieldExtractorDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoLookup;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.IpAddressPort;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.TcpFlagsValue;
import com.melritix.lanet.commons.core.netflow.avc.AvcStatistic;
import com.melritix.lanet.commons.core.netflow.avc.AvcStatistics;
import com.melritix.lanet.commons.core.netflow.avc.AvcStatisticsDataRecordExtractors;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.netflow.deduplication.FlowFiveTuple;
import com.melritix.lanet.commons.core.tech.snmp.store.PollingStatus;
import com.melritix.lanet.commons.core.vrf.VxxIdType;
import com.melritix.lanet.commons.core.wan.WanInterfaceResolver;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.domain.FlowStatus;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsDevicesQueryResult;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A set of pre-defined {@link Extractor}s for retrieving certain values from {@link DataRecord} instances.
 */
public final class DataRecordExtractors {
    /**
     * Static holder; it is never instantiated. Each constant below resolves its definition and
     * optimizes it once, during class initialization, and that instance is shared by all callers.
     * The factory methods instead build a new extractor on every call.
     */
    private DataRecordExtractors() {

    }

    /**
     * Extracts the {@link ExporterId} of the template associated with a {@link DataRecord}.
     *
     * @return the ID of the exporter
     */
    public static final PortableExtractor<DataRecord, ExporterId> EXPORTER_ID_FROM_RECORD = DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_RECORD.resolve().optimize();

    /**
     * Extracts the String representation of the {@link ExporterId} of the template associated with a {@link DataRecord}.
     *
     * @return the String representation of the ID of the exporter
     */
    public static final PortableExtractor<DataRecord, String> EXPORTER_ID_FROM_RECORD_AS_STRING = DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_RECORD_AS_STRING.resolve().optimize();

    /**
     * Extracts the Bytes representation of the {@link ExporterId} of the template associated with a {@link DataRecord}.
     *
     * @return the Bytes representation of the ID of the exporter
     */
    public static final PortableExtractor<DataRecord, ByteBuffer> EXPORTER_ID_FROM_RECORD_AS_BYTES = DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_RECORD_AS_BYTES.resolve().optimize();

    /**
     * Extracts the Bytes representation of the {@link ExporterId} of the {@link InfoElement#EXPORTER_ID} field in a {@link DataRecord}.
     */
    public static final PortableExtractor<DataRecord, ByteBuffer> EXPORTER_ID_FROM_FIELD_AS_BYTES = DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_FIELD_AS_BYTES.resolve().optimize();

    /**
     * Extracts the {@link ExporterId} from the {@link InfoElement#EXPORTER_ID} field in a {@link DataRecord}.
     */
    public static final PortableExtractor<DataRecord, ExporterId> EXPORTER_ID_FROM_FIELD = DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_FIELD.resolve().optimize();

    /**
     * Extracts the Exporter ID from a {@link DataRecord} directly or from the template associated with the record. The preferred method of
     * retrieving the Exporter ID is by reading the {@link InfoElement#EXPORTER_ID} field in the record, if any. If this field is not found in
     * the record, the template property is used.
     */
    public static final PortableExtractor<DataRecord, ExporterId> EXPORTER_ID_FROM_ANY = DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_ANY.resolve().optimize();

    public static final PortableExtractor<DataRecord, DeviceSerial> DEVICE_SERIAL = DataRecordFieldExtractorDefinitions.DEVICE_SERIAL.resolve().optimize();

    /**
     * Extracts the {@link FlowVersion} from the template associated with a {@link DataRecord}.
     */
    public static final PortableExtractor<DataRecord, FlowVersion> FLOW_VERSION = DataRecordFieldExtractorDefinitions.FLOW_VERSION.resolve().optimize();

    public static final PortableExtractor<DataRecord, String> FLOW_VERSION_STRING = DataRecordFieldExtractorDefinitions.FLOW_VERSION_STRING.resolve().optimize();

    public static final PortableExtractor<DataRecord, String> FLOW_VERSION_LABEL = DataRecordFieldExtractorDefinitions.FLOW_VERSION_LABEL.resolve().optimize();

    public static final PortableExtractor<DataRecord, Long> TIME_MILLIS = DataRecordFieldExtractorDefinitions.TIME_MILLIS.resolve().optimize();
    public static final PortableExtractor<DataRecord, Integer> TIME_DAYS = DataRecordFieldExtractorDefinitions.TIME_DAYS.resolve().optimize();
    /**
     * Extract the {@link InfoElement#SYSTEM_TIME_MILLIS} field.
     */
    public static final PortableExtractor<DataRecord, Long> SYSTEM_TIME_MILLIS = DataRecordFieldExtractorDefinitions.SYSTEM_TIME_MILLIS.resolve().optimize();
    /**
     * Extract the {@link InfoElement#SYSTEM_UPTIME_MILLIS} field.
     */
    public static final PortableExtractor<DataRecord, Long> SYSTEM_UPTIME_MILLIS = DataRecordFieldExtractorDefinitions.SYSTEM_UPTIME_MILLIS.resolve().optimize();
    /**
     * Extract the {@link InfoElement#FIRST_SWITCHED} field converted to a milliseconds since the epoch value, or {@code null} if the required fields are not present.
     */
    public static final PortableExtractor<DataRecord, Long> FIRST_SWITCHED_MILLIS = DataRecordFieldExtractorDefinitions.FIRST_SWITCHED_MILLIS.resolve().optimize();
    /**
     * Extract the {@link InfoElement#LAST_SWITCHED} field converted to a milliseconds since the epoch value, or {@code null} if the required fields are not present.
     */
    public static final PortableExtractor<DataRecord, Long> LAST_SWITCHED_MILLIS = DataRecordFieldExtractorDefinitions.LAST_SWITCHED_MILLIS.resolve().optimize();
    /**
     * Extract the {@link InfoElement#FLOW_START_TIME} field in milliseconds since the epoch for v9 and IPFIX, or {@link InfoElement#FIRST_SWITCHED} field  for v5
     */
    public static final PortableExtractor<DataRecord, Long> FLOW_START_TIME_MILLIS = DataRecordFieldExtractorDefinitions.FLOW_START_TIME_MILLIS.resolve().optimize();

    /**
     * Extract the {@link InfoElement#FLOW_END_TIME} field in milliseconds since the epoch for v9 and IPFIX, or {@link InfoElement#LAST_SWITCHED} for v5
     */
    public static final PortableExtractor<DataRecord, Long> FLOW_END_TIME_MILLIS = DataRecordFieldExtractorDefinitions.FLOW_END_TIME_MILLIS.resolve().optimize();
    /**
     * FLOW_DURATION_SECONDS below resolves this same definition, so both constants yield the same
     * millisecond value for a record. Changing this definition changes both.
     */
    public static final PortableExtractor<DataRecord, Long> FLOW_DURATION_MILLIS = DataRecordFieldExtractorDefinitions.FLOW_DURATION_MILLIS.resolve().optimize();
    /**
     * This extractor is *identical* to {@link DataRecordFieldExtractorDefinitions#FLOW_DURATION_MILLIS}: despite its name, the value is in milliseconds.
     * Duration is defined by {@link InfoElement#LAST_SWITCHED} - {@link InfoElement#FIRST_SWITCHED} for v5 or {@link InfoElement#FLOW_END_TIME} - {@link InfoElement#FLOW_START_TIME} for v9 and IPFIX
     * in milliseconds.
     */
    public static final PortableExtractor<DataRecord, Long> FLOW_DURATION_SECONDS = DataRecordFieldExtractorDefinitions.FLOW_DURATION_MILLIS.resolve().optimize();
    /**
     * Extract the {@link InfoElement#IPV4_CLIENT_ADDRESS} field.
     */
    public static final PortableExtractor<DataRecord, Ipv4Address> AVC_IPV4_CLIENT_ADDRESS = DataRecordFieldExtractorDefinitions.AVC_IPV4_CLIENT_ADDRESS.resolve().optimize();
    /**
     * Extract the {@link InfoElement#IPV4_SERVER_ADDRESS} field.
     */
    public static final PortableExtractor<DataRecord, Ipv4Address> AVC_IPV4_SERVER_ADDRESS = DataRecordFieldExtractorDefinitions.AVC_IPV4_SERVER_ADDRESS.resolve().optimize();

    /**
     * Extract the {@link InfoElement#AVC_SERVER_TRANSPORT_PORT} field.
     */
    public static final PortableExtractor<DataRecord, UnsignedShort> AVC_SERVER_TRANSPORT_PORT = DataRecordFieldExtractorDefinitions.AVC_SERVER_TRANSPORT_PORT.resolve().optimize();

    /**
     * Extract the {@link InfoElement#AVC_SERVER_TRANSPORT_PORT} field as a signed integer.
     */
    public static final PortableExtractor<DataRecord, Integer> AVC_SERVER_TRANSPORT_PORT_SIGNED = DataRecordFieldExtractorDefinitions.AVC_SERVER_TRANSPORT_PORT_SIGNED.resolve().optimize();

    /**
     * Extract the {@link InfoElement#FLOW_SAMPLER_ID} field.
     */
    public static final PortableExtractor<DataRecord, Long> FLOW_SAMPLER_ID = DataRecordFieldExtractorDefinitions.FLOW_SAMPLER_ID.resolve().optimize();
    /**
     * Extract the {@link InfoElement#FLOW_SAMPLER_RANDOM_INTERVAL} field.
     */
    public static final PortableExtractor<DataRecord, Integer> FLOW_SAMPLER_RANDOM_INTERVAL = DataRecordFieldExtractorDefinitions.FLOW_SAMPLER_RANDOM_INTERVAL.resolve().optimize();
    /**
     * Extract the {@link InfoElement#SAMPLING_INTERVAL} field.
     */
    public static final PortableExtractor<DataRecord, Integer> SAMPLING_INTERVAL = DataRecordFieldExtractorDefinitions.SAMPLING_INTERVAL.resolve().optimize();
    /**
     * Extract the {@link InfoElement#IN_PACKETS} field.
     */
    public static final PortableExtractor<DataRecord, UnsignedLong> IN_PACKETS = DataRecordFieldExtractorDefinitions.IN_PACKETS.resolve().optimize();
    /**
     * Extract the {@link InfoElement#OUT_PACKETS} field.
     */
    public static final PortableExtractor<DataRecord, UnsignedLong> OUT_PACKETS = DataRecordFieldExtractorDefinitions.OUT_PACKETS.resolve().optimize();
    /**
     * Extract the {@link InfoElement#PACKETS} field.
     */
    public static final PortableExtractor<DataRecord, UnsignedLong> PACKETS = DataRecordFieldExtractorDefinitions.PACKETS.resolve().optimize();
    /**
     * Extract the {@link InfoElement#IN_PACKETS} field as a truncated signed long.
     */
    public static final PortableExtractor<DataRecord, Long> IN_PACKETS_SIGNED_TRUNCATED = DataRecordFieldExtractorDefinitions.IN_PACKETS_SIGNED_TRUNCATED.resolve().optimize();
    /**
     * Extract the {@link InfoElement#OUT_PACKETS} field as a truncated signed long.
     */
    public static final PortableExtractor<DataRecord, Long> OUT_PACKETS_SIGNED_TRUNCATED = DataRecordFieldExtractorDefinitions.OUT_PACKETS_SIGNED_TRUNCATED.resolve().optimize();
    /**
     * Extract the {@link InfoElement#PACKETS} field as a truncated signed long.
     */
    public static final PortableExtractor<DataRecord, Long> PACKETS_SIGNED_TRUNCATED = DataRecordFieldExtractorDefinitions.PACKETS_SIGNED_TRUNCATED.resolve().optimize();
    /**
     * Extract the {@link InfoElement#IN_BYTES} field.
     */
    public static final PortableExtractor<DataRecord, UnsignedLong> IN_BYTES = DataRecordFieldExtractorDefinitions.IN_BYTES.resolve().optimize();
    /**
     * Extract the {@link InfoElement#OUT_BYTES} field.
     */
    public static final PortableExtractor<DataRecord, UnsignedLong> OUT_BYTES = DataRecordFieldExtractorDefinitions.OUT_BYTES.resolve().optimize();
    /**
     * Extract the {@link InfoElement#IN_PERMANENT_BYTES} field.
     */
    public static final PortableExtractor<DataRecord, UnsignedLong> IN_PERMANENT_BYTES = DataRecordFieldExtractorDefinitions.IN_PERMANENT_BYTES.resolve().optimize();
    /**
     * Extract the {@link InfoElement#BYTES} field.
     */
    public static final PortableExtractor<DataRecord, UnsignedLong> BYTES = DataRecordFieldExtractorDefinitions.BYTES.resolve().optimize();
    /**
     * Extract the {@link InfoElement#IN_BYTES} field as a truncated signed long.
     */
    public static final PortableExtractor<DataRecord, Long> IN_BYTES_SIGNED_TRUNCATED = DataRecordFieldExtractorDefinitions.IN_BYTES_SIGNED_TRUNCATED.resolve().optimize();
    /**
     * Extract the {@link InfoElement#OUT_BYTES} field as a truncated signed long.
     */
    public static final PortableExtractor<DataRecord, Long> OUT_BYTES_SIGNED_TRUNCATED = DataRecordFieldExtractorDefinitions.OUT_BYTES_SIGNED_TRUNCATED.resolve().optimize();
    /**
     * Extract the {@link InfoElement#IN_PERMANENT_BYTES} field as a truncated signed long.
     */
    public static final PortableExtractor<DataRecord, Long> IN_PERMANENT_BYTES_SIGNED_TRUNCATED = DataRecordFieldExtractorDefinitions.IN_PERMANENT_BYTES_SIGNED_TRUNCATED.resolve().optimize();
    /**
     * Extract the {@link InfoElement#BYTES} field as a truncated signed long.
     */
    public static final PortableExtractor<DataRecord, Long> BYTES_SIGNED_TRUNCATED = DataRecordFieldExtractorDefinitions.BYTES_SIGNED_TRUNCATED.resolve().optimize();
    /**
     * Extract the bit rate in bits per millisecond or {@code null} if the required properties are not present. If this is a sampled NetFlow record, the bit rate will take the sampling rate into account.
     */
    public static final PortableExtractor<DataRecord, Float> BIT_RATE_PER_MILLI = DataRecordFieldExtractorDefinitions.BIT_RATE_PER_MILLI.resolve().optimize();
    public static final PortableExtractor<DataRecord, Float> BIT_RATE_PER_SECOND = DataRecordFieldExtractorDefinitions.BIT_RATE_PER_SECOND.resolve().optimize();
    /**
     * Extract the bit rate in bits per millisecond for inbound traffic or {@code null} if the required properties are not present. If this is a sampled NetFlow record, the bit rate will take the sampling rate into account.
     */
    public static final PortableExtractor<DataRecord, Float> IN_BIT_RATE_PER_MILLI = DataRecordFieldExtractorDefinitions.IN_BIT_RATE_PER_MILLI.resolve().optimize();
    /**
     * Extract the packet rate in packets per second or {@code null} if the required properties are not present. If this is a sampled NetFlow record, the packet rate will take the sampling rate into account.
     */
    public static final PortableExtractor<DataRecord, Double> PACKET_RATE_PER_SECOND = DataRecordFieldExtractorDefinitions.PACKET_RATE_PER_SECOND.resolve().optimize();
    /**
     * Extract the {@link InfoElement#PROTOCOL_VERSION} field.
     */
    public static final PortableExtractor<DataRecord, Byte> PROTOCOL_VERSION = DataRecordFieldExtractorDefinitions.PROTOCOL_VERSION.resolve().optimize();
    /**
     * Extract the client's MAC address from a {@link DataRecord} or {@code null} if the required field is not present.
     */
    public static final PortableExtractor<DataRecord, MacAddress> WIRELESS_CLIENT_MAC = DataRecordFieldExtractorDefinitions.WIRELESS_CLIENT_MAC.resolve().optimize();
    /**
     * Extract the access point MAC address from a {@link DataRecord} or {@code null} if the required field is not present.
     */
    public static final PortableExtractor<DataRecord, MacAddress> WIRELESS_AP_MAC = DataRecordFieldExtractorDefinitions.WIRELESS_AP_MAC.resolve().optimize();
    /**
     * Extracts the SSID from a {@link DataRecord} or {@code null} if no SSID fields are present.
     */
    public static final PortableExtractor<DataRecord, String> WIRELESS_SSID = DataRecordFieldExtractorDefinitions.WIRELESS_SSID.resolve().optimize();
    /**
     * Extracts the {@link InfoElement#WLAN_SSID_ID} field from a {@link DataRecord}.
     */
    public static final PortableExtractor<DataRecord, UnsignedShort> WLAN_SSID_ID = DataRecordFieldExtractorDefinitions.WLAN_SSID_ID.resolve().optimize();

    /**
     * Creates an {@link Extractor} for the wireless SSID of a {@link DataRecord}, or the SSID mapped with the help of the given query result.
     *
     * @param flowOptionsDevicesQueryResult the {@link FlowOptionsDevicesQueryResult} used to map the SSID
     * @return the {@link Extractor} for resolving the SSID from a flow
     */
    public static PortableExtractor<DataRecord, String> extractWirelessSsidOrMappedSsid(final FlowOptionsDevicesQueryResult flowOptionsDevicesQueryResult) {
        // The query result is checked before the definition is built. The returned extractor is
        // resolved and optimized per call and bound to this query result.
        ValidationUtils.checkNull(flowOptionsDevicesQueryResult);
        return DataRecordFieldExtractorDefinitions.extractWirelessSsidOrMappedSsid(flowOptionsDevicesQueryResult).resolve().optimize();
    }

    /**
     * Extract the source IPv4 address from a {@link DataRecord}.
     */
    public static final PortableExtractor<DataRecord, Ipv4Address> SOURCE_IPV4_ADDRESS = DataRecordFieldExtractorDefinitions.SOURCE_IPV4_ADDRESS.resolve().optimize();

    public static final PortableExtractor<DataRecord, Ipv6Address> SOURCE_IPV6_ADDRESS = DataRecordFieldExtractorDefinitions.SOURCE_IPV6_ADDRESS.resolve().optimize();

    public static final PortableExtractor<DataRecord, ByteBuffer> SOURCE_IP_ADDRESS_ELEMENT = DataRecordFieldExtractorDefinitions.SOURCE_IP_ADDRESS_ELEMENT.resolve().optimize();

    public static final PortableExtractor<DataRecord, IpAddress> SOURCE_IP_ADDRESS_ELEMENT_IP = DataRecordFieldExtractorDefinitions.SOURCE_IP_ADDRESS_ELEMENT_IP.resolve().optimize();

    public static final PortableExtractor<DataRecord, Ipv4Address> SOURCE_IPV4_ADDRESS_COMBINED = DataRecordFieldExtractorDefinitions.SOURCE_IPV4_ADDRESS_COMBINED.resolve().optimize();

    public static final PortableExtractor<DataRecord, Ipv6Address> SOURCE_IPV6_ADDRESS_COMBINED = DataRecordFieldExtractorDefinitions.SOURCE_IPV6_ADDRESS_COMBINED.resolve().optimize();

    public static final PortableExtractor<DataRecord, IpAddress> SOURCE_IP_ADDRESS = DataRecordFieldExtractorDefinitions.SOURCE_IP_ADDRESS.resolve().optimize();

    /**
     * Extract the source IP address from a {@link DataRecord} as a {@link String}.
     */
    public static final PortableExtractor<DataRecord, String> SOURCE_IP_ADDRESS_STRING = DataRecordFieldExtractorDefinitions.SOURCE_IP_ADDRESS_STRING.resolve().optimize();

    /**
     * Extract the source IP address from a {@link DataRecord} as a {@link ByteBuffer}.
     */
    public static final PortableExtractor<DataRecord, ByteBuffer> SOURCE_IP_ADDRESS_BYTE_BUFFER = DataRecordFieldExtractorDefinitions.SOURCE_IP_ADDRESS_BYTE_BUFFER.resolve().optimize();

    public static final PortableExtractor<DataRecord, Ipv4Address> SOURCE_SITE_ID = DataRecordFieldExtractorDefinitions.SOURCE_SITE_ID.resolve().optimize();

    public static final PortableExtractor<DataRecord, IpAddress> SOURCE_SITE_ID_OR_IP_ADDRESS = DataRecordFieldExtractorDefinitions.SOURCE_SITE_ID_OR_IP_ADDRESS.resolve().optimize();

    /**
     * Extract the destination IPv4 address from a {@link DataRecord}.
     */
    public static final PortableExtractor<DataRecord, Ipv4Address> DEST_IPV4_ADDRESS = DataRecordFieldExtractorDefinitions.DEST_IPV4_ADDRESS.resolve().optimize();

    public static final PortableExtractor<DataRecord, Ipv6Address> DEST_IPV6_ADDRESS = DataRecordFieldExtractorDefinitions.DEST_IPV6_ADDRESS.resolve().optimize();

    public static final PortableExtractor<DataRecord, ByteBuffer> DESTINATION_IP_ADDRESS_ELEMENT = DataRecordFieldExtractorDefinitions.DESTINATION_IP_ADDRESS_ELEMENT.resolve().optimize();

    public static final PortableExtractor<DataRecord, IpAddress> DESTINATION_IP_ADDRESS_ELEMENT_IP = DataRecordFieldExtractorDefinitions.DESTINATION_IP_ADDRESS_ELEMENT_IP.resolve().optimize();

    public static final PortableExtractor<DataRecord, Ipv4Address> DEST_IPV4_ADDRESS_COMBINED = DataRecordFieldExtractorDefinitions.DEST_IPV4_ADDRESS_COMBINED.resolve().optimize();

    public static final PortableExtractor<DataRecord, Ipv6Address> DEST_IPV6_ADDRESS_COMBINED = DataRecordFieldExtractorDefinitions.DEST_IPV6_ADDRESS_COMBINED.resolve().optimize();

    public static final PortableExtractor<DataRecord, IpAddress> DEST_IP_ADDRESS = DataRecordFieldExtractorDefinitions.DEST_IP_ADDRESS.resolve().optimize();

    public static final PortableExtractor<DataRecord, Ipv4Address> DEST_SITE_ID = DataRecordFieldExtractorDefinitions.DEST_SITE_ID.resolve().optimize();

    public static final PortableExtractor<DataRecord, IpAddress> DEST_SITE_ID_OR_IP_ADDRESS = DataRecordFieldExtractorDefinitions.DEST_SITE_ID_OR_IP_ADDRESS.resolve().optimize();

    public static final PortableExtractor<DataRecord, ByteBuffer> IP_ADDRESS_COMBINED_ELEMENT = DataRecordFieldExtractorDefinitions.IP_ADDRESS_COMBINED_ELEMENT.resolve().optimize();

    /**
     * The constant name carries an _IP suffix, but it resolves the IPV4_ADDRESS_COMBINED_ELEMENT
     * definition.
     */
    public static final PortableExtractor<DataRecord, Ipv4Address> IPV4_ADDRESS_COMBINED_ELEMENT_IP = DataRecordFieldExtractorDefinitions.IPV4_ADDRESS_COMBINED_ELEMENT.resolve().optimize();

    public static final PortableExtractor<DataRecord, IpAddress> IP_ADDRESS_COMBINED_ELEMENT_IP = DataRecordFieldExtractorDefinitions.IP_ADDRESS_COMBINED_ELEMENT_IP.resolve().optimize();

    public static final PortableExtractor<DataRecord, IpAddress> IP_ADDRESS_COMBINED = DataRecordFieldExtractorDefinitions.IP_ADDRESS_COMBINED.resolve().optimize();

    /**
     * Extract the destination IP address from a {@link DataRecord} as a {@link String}.
     */
    public static final PortableExtractor<DataRecord, String> DEST_IP_ADDRESS_STRING = DataRecordFieldExtractorDefinitions.DEST_IP_ADDRESS_STRING.resolve().optimize();

    /**
     * Extract the destination IP address from a {@link DataRecord} as a {@link ByteBuffer}.
     */
    public static final PortableExtractor<DataRecord, ByteBuffer> DEST_IP_ADDRESS_BYTE_BUFFER = DataRecordFieldExtractorDefinitions.DEST_IP_ADDRESS_BYTE_BUFFER.resolve().optimize();

    public static final PortableExtractor<DataRecord, Boolean> IS_AVC_SERVER_ADDRESS_SOURCE_ADDRESS = DataRecordFieldExtractorDefinitions.IS_AVC_SERVER_ADDRESS_SOURCE_ADDRESS.resolve().optimize();

    public static final PortableExtractor<DataRecord, UnsignedShort> SOURCE_PORT = DataRecordFieldExtractorDefinitions.SOURCE_PORT.resolve().optimize();

    public static final PortableExtractor<DataRecord, Boolean> IS_AVC_SERVER_ADDRESS_DESTINATION_ADDRESS = DataRecordFieldExtractorDefinitions.IS_AVC_SERVER_ADDRESS_DESTINATION_ADDRESS.resolve().optimize();

    public static final PortableExtractor<DataRecord, UnsignedShort> DEST_PORT = DataRecordFieldExtractorDefinitions.DEST_PORT.resolve().optimize();

    /**
     * extractCustomApplication, extractIanaApplication and FLOW_FIVE_TUPLE read ports through this
     * Integer form. extractIanaApplication treats a null here as a missing port.
     */
    public static final PortableExtractor<DataRecord, Integer> SOURCE_PORT_SIGNED = DataRecordFieldExtractorDefinitions.SOURCE_PORT_SIGNED.resolve().optimize();

    public static final PortableExtractor<DataRecord, Integer> DEST_PORT_SIGNED = DataRecordFieldExtractorDefinitions.DEST_PORT_SIGNED.resolve().optimize();

    /**
     * Extract the source MAC address from a {@link DataRecord} or {@code null} if the required field is not present.
     */
    public static final PortableExtractor<DataRecord, MacAddress> SOURCE_MAC_ADDRESS = DataRecordFieldExtractorDefinitions.SOURCE_MAC_ADDRESS.resolve().optimize();
    /**
     * Extract the destination MAC address from a {@link DataRecord} or {@code null} if the required field is not present.
     */
    public static final PortableExtractor<DataRecord, MacAddress> DEST_MAC_ADDRESS = DataRecordFieldExtractorDefinitions.DEST_MAC_ADDRESS.resolve().optimize();
    /**
     * Extract the source MAC address from a {@link DataRecord} in String form or {@code null} if the required field is not present.
     */
    public static final PortableExtractor<DataRecord, String> SOURCE_MAC_ADDRESS_STRING = DataRecordFieldExtractorDefinitions.SOURCE_MAC_ADDRESS_STRING.resolve().optimize();
    /**
     * Extract the destination MAC address from a {@link DataRecord} in String form or {@code null} if the required field is not present.
     */
    public static final PortableExtractor<DataRecord, String> DEST_MAC_ADDRESS_STRING = DataRecordFieldExtractorDefinitions.DEST_MAC_ADDRESS_STRING.resolve().optimize();

    /**
     * Extracts the {@link InfoElement#IPV4_NEXT_HOP} or {@link InfoElement#IPV4_BGP_NEXT_HOP} field as an IPv4 address.
     */
    public static final PortableExtractor<DataRecord, Ipv4Address> NEXT_HOP_IPV4_ADDRESS = DataRecordFieldExtractorDefinitions.NEXT_HOP_IPV4_ADDRESS.resolve().optimize();

    /**
     * Extracts the {@link InfoElement#IPV4_NEXT_HOP} or {@link InfoElement#IPV4_BGP_NEXT_HOP} field as an IPv4 address or
     * an invalid value if not found.
     */
    public static final PortableExtractor<DataRecord, Ipv4Address> NEXT_HOP_IPV4_ADDRESS_OR_INVALID_VALUE = DataRecordFieldExtractorDefinitions.NEXT_HOP_IPV4_ADDRESS_OR_INVALID_VALUE.resolve().optimize();

    /**
     * Extracts the {@link InfoElement#IPV6_NEXT_HOP} or {@link InfoElement#IPV6_BGP_NEXT_HOP} field as an IPv6 address.
     */
    public static final PortableExtractor<DataRecord, Ipv6Address> NEXT_HOP_IPV6_ADDRESS = DataRecordFieldExtractorDefinitions.NEXT_HOP_IPV6_ADDRESS.resolve().optimize();
    /**
     * Extracts the {@link InfoElement#IPV4_NEXT_HOP}, {@link InfoElement#IPV6_NEXT_HOP}, {@link InfoElement#IPV4_BGP_NEXT_HOP}
     * or {@link InfoElement#IPV6_BGP_NEXT_HOP} field as an IPv4 address or IPv6 Address.
     */
    public static final PortableExtractor<DataRecord, IpAddress> NEXT_HOP_IP_ADDRESS = DataRecordFieldExtractorDefinitions.NEXT_HOP_IP_ADDRESS.resolve().optimize();
    public static final PortableExtractor<DataRecord, String> NEXT_HOP_IP_ADDRESS_STRING = DataRecordFieldExtractorDefinitions.NEXT_HOP_IP_ADDRESS_STRING.resolve().optimize();
    /**
     * Extracts the raw TCP flags byte from a {@link DataRecord}.
     */
    public static final PortableExtractor<DataRecord, Byte> TCP_FLAGS = DataRecordFieldExtractorDefinitions.TCP_FLAGS.resolve().optimize();

    /**
     * Extract the TCP flags from a {@link DataRecord} into a set of well-known TCP flags.
     */
    public static final PortableExtractor<DataRecord, TcpFlagsValue> TCP_FLAGS_VALUE = DataRecordFieldExtractorDefinitions.TCP_FLAGS_VALUE.resolve().optimize();

    public static final PortableExtractor<DataRecord, String> TCP_FLAGS_LABEL = DataRecordFieldExtractorDefinitions.TCP_FLAGS_LABEL.resolve().optimize();
    /**
     * Extracts the unsigned byte flow direction from a {@link DataRecord}.
     */
    public static final PortableExtractor<DataRecord, UnsignedByte> FLOW_DIRECTION_UNSIGNED = DataRecordFieldExtractorDefinitions.FLOW_DIRECTION_UNSIGNED.resolve().optimize();

    /**
     * Extracts the unsigned byte flow direction from a {@link DataRecord}. If one cannot be extracted, {@link UnsignedByte#INVALID_VALUE} is returned
     */
    public static final PortableExtractor<DataRecord, UnsignedByte> FLOW_DIRECTION_UNSIGNED_OR_INVALID = DataRecordFieldExtractorDefinitions.FLOW_DIRECTION_UNSIGNED_OR_INVALID.resolve().optimize();

    public static final PortableExtractor<DataRecord, UnsignedByte> ZIFTEN_FLOW_DIRECTION_UNSIGNED = DataRecordFieldExtractorDefinitions.ZIFTEN_FLOW_DIRECTION_UNSIGNED.resolve().optimize();

    /**
     * Extracts the flow direction as a integer from a {@link DataRecord}. If the direction is not set, this method will return {@code null}.
     */
    public static final PortableExtractor<DataRecord, Integer> FLOW_DIRECTION_AS_INTEGER = DataRecordFieldExtractorDefinitions.FLOW_DIRECTION_AS_INTEGER.resolve().optimize();

    /**
     * Extract the flow direction from a {@link DataRecord} or the default if it is not set.
     */
    public static final PortableExtractor<DataRecord, NFDataDirection> FLOW_DIRECTION = DataRecordFieldExtractorDefinitions.FLOW_DIRECTION.resolve().optimize();

    public static final PortableExtractor<DataRecord, String> FLOW_DIRECTION_LABEL = DataRecordFieldExtractorDefinitions.FLOW_DIRECTION_LABEL.resolve().optimize();

    /**
     * Extract the {@link InfoElement#src_dscp_raw_value} field from a {@link DataRecord}.
     */
    public static final PortableExtractor<DataRecord, Byte> SOURCE_TOS = DataRecordFieldExtractorDefinitions.SOURCE_TOS.resolve().optimize();
    /**
     * Extract the {@link InfoElement#dst_dscp_raw_value} field from a {@link DataRecord}.
     */
    public static final PortableExtractor<DataRecord, Byte> DEST_TOS = DataRecordFieldExtractorDefinitions.DEST_TOS.resolve().optimize();
    /**
     * Extract the {@link InfoElement#dst_dscp_raw_value} or {@link InfoElement#src_dscp_raw_value} field from a {@link DataRecord}.
     */
    public static final PortableExtractor<DataRecord, Byte> TOS = DataRecordFieldExtractorDefinitions.TOS.resolve().optimize();
    /**
     * Extract the byte value of a DSCP from a {@link DataRecord}. If one cannot be extracted, {@code null} is returned.
     */
    public static final PortableExtractor<DataRecord, Byte> DSCP_VALUE = DataRecordFieldExtractorDefinitions.DSCP_VALUE.resolve().optimize();
    /**
     * Extract the unsigned byte value of a DSCP from a {@link DataRecord}. If one cannot be extracted, {@link UnsignedByte#INVALID_VALUE} is returned.
     */
    public static final PortableExtractor<DataRecord, UnsignedByte> DSCP_UNSIGNED_BYTE = DataRecordFieldExtractorDefinitions.DSCP_UNSIGNED_BYTE.resolve().optimize();
    /**
     * Extract the DSCP from a {@link DataRecord}, or the default DSCP if one does not exist.
     */
    public static final PortableExtractor<DataRecord, Dscp> DSCP = DataRecordFieldExtractorDefinitions.DSCP.resolve().optimize();
    /**
     * Extract the label of the DSCP in a form that would be displayed in the UI, e.g. AFxx, EF, CSx (replacing 'x' with digits).
     */
    public static final PortableExtractor<DataRecord, String> DSCP_LABEL = DataRecordFieldExtractorDefinitions.DSCP_LABEL.resolve().optimize();
    /**
     * Extract the unsigned value of the DSCP from a {@link DataRecord}.
     */
    public static final PortableExtractor<DataRecord, UnsignedByte> DSCP_UNSIGNED_VALUE = DataRecordFieldExtractorDefinitions.DSCP_UNSIGNED_VALUE.resolve().optimize();

    public static final PortableExtractor<DataRecord, UnsignedByte> DSCP_OR_INVALID_VALUE = DataRecordFieldExtractorDefinitions.DSCP_OR_INVALID_VALUE.resolve().optimize();

    /**
     * Extract the {@link InfoElement#WIRELESS_CLIENT_IP} field.
     */
    public static final PortableExtractor<DataRecord, Ipv4Address> WIRELESS_CLIENT_IP = DataRecordFieldExtractorDefinitions.WIRELESS_CLIENT_IP.resolve().optimize();

    /**
     * Extract the {@link InfoElement#PROTOCOL_VALUE} field as an unsigned byte.
     */
    public static final PortableExtractor<DataRecord, UnsignedByte> PROTOCOL_VALUE = DataRecordFieldExtractorDefinitions.PROTOCOL_VALUE.resolve().optimize();
    /**
     * Extract the {@link InfoElement#PROTOCOL_VALUE} field as a Java short.
     */
    public static final PortableExtractor<DataRecord, Short> PROTOCOL_VALUE_SIGNED = DataRecordFieldExtractorDefinitions.PROTOCOL_VALUE_SIGNED.resolve().optimize();

    /**
     * extractIanaApplication returns null when this yields null. extractCustomApplication passes
     * the value to the resolver as is.
     */
    public static final PortableExtractor<DataRecord, Integer> PROTOCOL_VALUE_INTEGER = DataRecordFieldExtractorDefinitions.PROTOCOL_VALUE_INTEGER.resolve().optimize();

    /**
     * Extract the protocol from a flow record or {@link IpProtocol#UNKNOWN} if not found.
     */
    public static final PortableExtractor<DataRecord, IpProtocol> PROTOCOL = DataRecordFieldExtractorDefinitions.PROTOCOL.resolve().optimize();

    /**
     * Extract the {@link StandardIpProtocol} from a {@link DataRecord} or {@code null} if unavailable.
     */
    public static final PortableExtractor<DataRecord, StandardIpProtocol> STANDARD_PROTOCOL = DataRecordFieldExtractorDefinitions.STANDARD_PROTOCOL.resolve().optimize();

    /**
     * Extract the protocol name from a flow record or the string representation of the protocol number if that information is not available.
     */
    public static final PortableExtractor<DataRecord, String> STANDARD_PROTOCOL_LABEL = DataRecordFieldExtractorDefinitions.STANDARD_PROTOCOL_LABEL.resolve().optimize();

    /**
     * Extract the {@link InfoElement#IN_INTERFACE_INDEX} field as an unsigned integer.
     */
    public static final PortableExtractor<DataRecord, UnsignedInteger> IN_INTERFACE_INDEX = DataRecordFieldExtractorDefinitions.IN_INTERFACE_INDEX.resolve().optimize();

    /**
     * Resolved per call against the two maps passed in, which are keyed by DeviceSerial. No
     * optimize() step is applied here, unlike the shared constants.
     */
    public static final PortableExtractor<DataRecord, UnsignedInteger> extractAdjustedInputInterfaceIndex(final Map<DeviceSerial, OpenIntObjectHashMap> deviceSerialToInterfaceInfoMap,
                                                                                                          final Map<DeviceSerial, OpenIntIntHashMap> deviceSerialToIpAddressesMap) {
        return DataRecordFieldExtractorDefinitions.extractAdjustedInputInterfaceIndex(deviceSerialToInterfaceInfoMap, deviceSerialToIpAddressesMap).resolve();
    }

    /**
     * Extract the {@link InfoElement#IN_INTERFACE_INDEX} field as a signed long.
     */
    public static final PortableExtractor<DataRecord, Long> IN_INTERFACE_INDEX_SIGNED = DataRecordFieldExtractorDefinitions.IN_INTERFACE_INDEX_SIGNED.resolve().optimize();

    /**
     * Extract the {@link InfoElement#IN_INTERFACE_INDEX} field as a truncated signed integer.
     */
    public static final PortableExtractor<DataRecord, Integer> IN_INTERFACE_INDEX_SIGNED_TRUNCATED = DataRecordFieldExtractorDefinitions.IN_INTERFACE_INDEX_SIGNED_TRUNCATED.resolve().optimize();

    /**
     * Extract the {@link InfoElement#OUT_INTERFACE_INDEX} field as an unsigned integer.
     */
    public static final PortableExtractor<DataRecord, UnsignedInteger> OUT_INTERFACE_INDEX = DataRecordFieldExtractorDefinitions.OUT_INTERFACE_INDEX.resolve().optimize();

    /**
     * Same construction as the input-interface variant, with both maps checked against null first.
     */
    public static final PortableExtractor<DataRecord, UnsignedInteger> extractAdjustedOutputInterfaceIndex(final Map<DeviceSerial, OpenIntObjectHashMap> deviceSerialToInterfaceInfoMap,
                                                                                                           final Map<DeviceSerial, OpenIntIntHashMap> deviceSerialToIpAddressesMap) {
        ValidationUtils.checkNull(deviceSerialToInterfaceInfoMap);
        ValidationUtils.checkNull(deviceSerialToIpAddressesMap);
        return DataRecordFieldExtractorDefinitions.extractAdjustedOutputInterfaceIndex(deviceSerialToInterfaceInfoMap, deviceSerialToIpAddressesMap).resolve();

    }

    /**
     * Extract the {@link InfoElement#OUT_INTERFACE_INDEX} field as a signed long.
     */
    public static final PortableExtractor<DataRecord, Long> OUT_INTERFACE_INDEX_SIGNED = DataRecordFieldExtractorDefinitions.OUT_INTERFACE_INDEX_SIGNED.resolve().optimize();

    /**
     * Extract the {@link InfoElement#OUT_INTERFACE_INDEX} field as a truncated signed integer.
     */
    public static final PortableExtractor<DataRecord, Integer> OUT_INTERFACE_INDEX_SIGNED_TRUNCATED = DataRecordFieldExtractorDefinitions.OUT_INTERFACE_INDEX_SIGNED_TRUNCATED.resolve().optimize();

    /**
     * Extract the interface index as an unsigned integer.
     */
    public static final PortableExtractor<DataRecord, UnsignedInteger> INTERFACE_INDEX = DataRecordFieldExtractorDefinitions.INTERFACE_INDEX.resolve().optimize();
    /**
     * Extract the {@link InfoElement#SOURCE_AS} field as an unsigned integer.
     */
    public static final PortableExtractor<DataRecord, UnsignedInteger> SOURCE_AS = DataRecordFieldExtractorDefinitions.SOURCE_AS.resolve().optimize();

    public static final PortableExtractor<DataRecord, Long> SOURCE_AS_SIGNED = DataRecordFieldExtractorDefinitions.SOURCE_AS_SIGNED.resolve().optimize();
    /**
     * Extract the {@link InfoElement#DEST_AS} field as an unsigned integer.
     */
    public static final PortableExtractor<DataRecord, UnsignedInteger> DEST_AS = DataRecordFieldExtractorDefinitions.DEST_AS.resolve().optimize();

    public static final PortableExtractor<DataRecord, Long> DEST_AS_SIGNED = DataRecordFieldExtractorDefinitions.DEST_AS_SIGNED.resolve().optimize();
    /**
     * Extract the {@link InfoElement#SRC_MASK} field.
     */
    public static final PortableExtractor<DataRecord, Byte> SOURCE_MASK = DataRecordFieldExtractorDefinitions.SOURCE_MASK.resolve().optimize();
    /**
     * Extract the {@link InfoElement#DST_MASK} field.
     */
    public static final PortableExtractor<DataRecord, Byte> DEST_MASK = DataRecordFieldExtractorDefinitions.DEST_MASK.resolve().optimize();
    /**
     * Extracts true if the packet value is valid, false otherwise.
     */
    public static final PortableExtractor<Long, Boolean> VALID_NF_PACKET_VALUE_FILTER = DataRecordFieldExtractorDefinitions.VALID_NF_PACKET_VALUE_FILTER.resolve().optimize();
    /**
     * Extract the {@link InfoElement#AVC_ART_COUNT_NEW_CONNECTIONS} field.
     */
    public static final PortableExtractor<DataRecord, Long> AVC_ART_COUNT_NEW_CONNECTIONS = DataRecordFieldExtractorDefinitions.AVC_ART_COUNT_NEW_CONNECTIONS.resolve().optimize();
    /**
     * Extract the {@link InfoElement#AVC_ART_LONG_LIVED_SERVER_NETWORK_TIME_NUM_SAMPLES} field, or {@link #AVC_ART_COUNT_NEW_CONNECTIONS} if not
     * present.
     *
     * @see DataRecordFieldExtractorDefinitions#AVC_ART_LONG_LIVED_SERVER_NETWORK_TIME_SAMPLES_OR_NEW_CONNECTIONS
     */
    public static final PortableExtractor<DataRecord, Long> AVC_ART_LONG_LIVED_SERVER_NETWORK_TIME_SAMPLES_OR_NEW_CONNECTIONS = DataRecordFieldExtractorDefinitions.AVC_ART_LONG_LIVED_SERVER_NETWORK_TIME_SAMPLES_OR_NEW_CONNECTIONS.resolve().optimize();
    /**
     * Extract the {@link InfoElement#AVC_ART_LONG_LIVED_CLIENT_NETWORK_TIME_NUM_SAMPLES} field, or {@link #AVC_ART_COUNT_NEW_CONNECTIONS} if not
     * present.
     *
     * @see DataRecordFieldExtractorDefinitions#AVC_ART_LONG_LIVED_CLIENT_NETWORK_TIME_SAMPLES_OR_NEW_CONNECTIONS
     */
    public static final PortableExtractor<DataRecord, Long> AVC_ART_LONG_LIVED_CLIENT_NETWORK_TIME_SAMPLES_OR_NEW_CONNECTIONS = DataRecordFieldExtractorDefinitions.AVC_ART_LONG_LIVED_CLIENT_NETWORK_TIME_SAMPLES_OR_NEW_CONNECTIONS.resolve().optimize();
    /**
     * Extract the {@link InfoElement#AVC_ART_LONG_LIVED_NETWORK_TIME_NUM_SAMPLES} field, or {@link #AVC_ART_LONG_LIVED_SERVER_NETWORK_TIME_SAMPLES_OR_NEW_CONNECTIONS} if not
     * present.
     *
     * @see DataRecordFieldExtractorDefinitions#AVC_ART_LONG_LIVED_NETWORK_TIME_SAMPLES_OR_NEW_CONNECTIONS
     */
    public static final PortableExtractor<DataRecord, Long> AVC_ART_LONG_LIVED_NETWORK_TIME_SAMPLES_OR_NEW_CONNECTIONS = DataRecordFieldExtractorDefinitions.AVC_ART_LONG_LIVED_NETWORK_TIME_SAMPLES_OR_NEW_CONNECTIONS.resolve().optimize();
    /**
     * A function to adjust sum/count pair for AVC metrics.
     * <p>
     * If the sum is zero, set the count to zero.
     *
     * @see DataRecordFieldExtractorDefinitions#ADJUST_AVC_TIME_SUM_COUNT_PAIR
     */
    public static final PortableExtractor<ImmutablePair<Long, Long>, ImmutablePair<Long, Long>> ADJUST_AVC_TIME_SUM_COUNT_PAIR = DataRecordFieldExtractorDefinitions.ADJUST_AVC_TIME_SUM_COUNT_PAIR.resolve().optimize();

    /**
     * Each extractor is checked, then wrapped as a portable definition so the averaging definition
     * can combine them. The result is resolved per call without optimize().
     */
    public static PortableExtractor<DataRecord, Float> extractAverageAvcMetricFloat(final PortableExtractor<DataRecord, Long> avcSumMetricExtractor,
                                                                                    final PortableExtractor<DataRecord, Long> avcCountFieldExtractor) {
        ValidationUtils.checkAllNull(avcSumMetricExtractor);
        ValidationUtils.checkAllNull(avcCountFieldExtractor);
        return DataRecordFieldExtractorDefinitions.extractAverageAvcMetricFloat(PortableFieldExtractorDefinition.forExtractor(avcSumMetricExtractor), PortableFieldExtractorDefinition.forExtractor(avcCountFieldExtractor)).resolve();
    }

    /**
     * Double-valued counterpart of extractAverageAvcMetricFloat, built the same way.
     */
    public static PortableExtractor<DataRecord, Double> extractAverageAvcMetricDouble(final PortableExtractor<DataRecord, Long> avcSumMetricExtractor,
                                                                                      final PortableExtractor<DataRecord, Long> avcCountFieldExtractor) {
        ValidationUtils.checkAllNull(avcSumMetricExtractor);
        ValidationUtils.checkAllNull(avcCountFieldExtractor);
        return DataRecordFieldExtractorDefinitions.extractAverageAvcMetricDouble(PortableFieldExtractorDefinition.forExtractor(avcSumMetricExtractor), PortableFieldExtractorDefinition.forExtractor(avcCountFieldExtractor)).resolve();
    }

    /**
     * Extract the {@link InfoElement#AVC_ART_CLIENT_NETWORK_TIME_SUM} field, or 0 if not found.
     */
    public static final PortableExtractor<DataRecord, Long> AVC_ART_CLIENT_NETWORK_TIME_SUM = DataRecordFieldExtractorDefinitions.AVC_ART_CLIENT_NETWORK_TIME_SUM.resolve().optimize();
    /**
     * Extract the {@link InfoElement#AVC_ART_CLIENT_NETWORK_TIME_MAX} field, or 0 if not found.
     */
    public static final PortableExtractor<DataRecord, Long> AVC_ART_CLIENT_NETWORK_TIME_MAX = DataRecordFieldExtractorDefinitions.AVC_ART_CLIENT_NETWORK_TIME_MAX.resolve().optimize();
    /**
     * Extract the {@link InfoElement#AVC_ART_CLIENT_NETWORK_TIME_NUM_SAMPLES} field, or 0 if not found.
     */
    public static final PortableExtractor<DataRecord, Long> AVC_ART_LONG_LIVED_CLIENT_NETWORK_TIME_NUM_SAMPLES = DataRecordFieldExtractorDefinitions.AVC_ART_LONG_LIVED_CLIENT_NETWORK_TIME_NUM_SAMPLES.resolve().optimize();
    /**
     * Extract the {@link InfoElement#AVC_ART_SERVER_NETWORK_TIME_SUM} field, or 0 if not found.
     */
    public static final PortableExtractor<DataRecord, Long> AVC_ART_SERVER_NETWORK_TIME_SUM = DataRecordFieldExtractorDefinitions.AVC_ART_SERVER_NETWORK_TIME_SUM.resolve().optimize();
    /**
     * Extract the {@link InfoElement#AVC_ART_SERVER_NETWORK_TIME_MAX} field, or 0 if not found.
     */
    public static final PortableExtractor<DataRecord, Long> AVC_ART_SERVER_NETWORK_TIME_MAX = DataRecordFieldExtractorDefinitions.AVC_ART_SERVER_NETWORK_TIME_MAX.resolve().optimize();
    /**
     * Extract the {@link InfoElement#AVC_ART_SERVER_NETWORK_TIME_NUM_SAMPLES} field, or 0 if not found.
     */
    public static final PortableExtractor<DataRecord, Long> AVC_ART_LONG_LIVED_SERVER_NETWORK_TIME_NUM_SAMPLES = DataRecordFieldExtractorDefinitions.AVC_ART_LONG_LIVED_SERVER_NETWORK_TIME_NUM_SAMPLES.resolve().optimize();
    /**
     * Extract the {@link InfoElement#AVC_ART_NETWORK_TIME_SUM} field, or 0 if not found.
     */
    public static final PortableExtractor<DataRecord, Long> AVC_ART_NETWORK_TIME_SUM = DataRecordFieldExtractorDefinitions.AVC_ART_NETWORK_TIME_SUM.resolve().optimize();
    /**
     * Extract the {@link InfoElement#AVC_ART_NETWORK_TIME_MAX} field, or 0 if not found.
     */
    public static final PortableExtractor<DataRecord, Long> AVC_ART_NETWORK_TIME_MAX = DataRecordFieldExtractorDefinitions.AVC_ART_NETWORK_TIME_MAX.resolve().optimize();
    /**
     * Extract the {@link InfoElement#AVC_ART_NETWORK_TIME_NUM_SAMPLES} field.
     */
    public static final PortableExtractor<DataRecord, Long> AVC_ART_LONG_LIVED_NETWORK_TIME_NUM_SAMPLES = DataRecordFieldExtractorDefinitions.AVC_ART_LONG_LIVED_NETWORK_TIME_NUM_SAMPLES.resolve().optimize();
    /**
     * Extract the {@link InfoElement#AVC_ART_TOTAL_RESPONSE_TIME_SUM} field, or 0 if not found.
     */
    public static final PortableExtractor<DataRecord, Long> AVC_ART_TOTAL_RESPONSE_TIME_SUM = DataRecordFieldExtractorDefinitions.AVC_ART_TOTAL_RESPONSE_TIME_SUM.resolve().optimize();
    /**
     * Extract the {@link InfoElement#AVC_ART_SERVER_RESPONSE_TIME_SUM} field, or 0 if not found.
     */
    public static final PortableExtractor<DataRecord, Long> AVC_ART_SERVER_RESPONSE_TIME_SUM = DataRecordFieldExtractorDefinitions.AVC_ART_SERVER_RESPONSE_TIME_SUM.resolve().optimize();
    /**
     * Extract the {@link InfoElement#AVC_ART_SERVER_RESPONSE_TIME_MAX} field, or 0 if not found.
     */
    public static final PortableExtractor<DataRecord, Long> AVC_ART_SERVER_RESPONSE_TIME_MAX = DataRecordFieldExtractorDefinitions.AVC_ART_SERVER_RESPONSE_TIME_MAX.resolve().optimize();
    /**
     * Extract the {@link InfoElement#AVC_ART_NUM_RESPONSES_COUNT_DELTA} field, or 0 if not found.
     */
    public static final PortableExtractor<DataRecord, Long> AVC_ART_NUM_RESPONSES_COUNT_DELTA = DataRecordFieldExtractorDefinitions.AVC_ART_NUM_RESPONSES_COUNT_DELTA.resolve().optimize();
    /**
     * Extract the {@link InfoElement#AVC_ART_TOTAL_TRANSACTION_TIME_SUM} field, or 0 if not found.
     */
    public static final PortableExtractor<DataRecord, Long> AVC_ART_TOTAL_TRANSACTION_TIME_SUM = DataRecordFieldExtractorDefinitions.AVC_ART_TOTAL_TRANSACTION_TIME_SUM.resolve().optimize();
    /**
     * Extract the {@link InfoElement#AVC_ART_COUNT_TRANSACTIONS} field, or 0 if not found.
     */
    public static final PortableExtractor<DataRecord, Long> AVC_ART_COUNT_TRANSACTIONS = DataRecordFieldExtractorDefinitions.AVC_ART_COUNT_TRANSACTIONS.resolve().optimize();
    /**
     * Extract the {@link InfoElement#AVC_ART_COUNT_RETRANSMISSIONS} field, or 0 if not found.
     */
    public static final PortableExtractor<DataRecord, Long> AVC_ART_COUNT_RETRANSMISSIONS = DataRecordFieldExtractorDefinitions.AVC_ART_COUNT_RETRANSMISSIONS.resolve().optimize();
    /**
     * Extract the {@link InfoElement#AVC_LIVEACTION_CONNECTION_LOST} field, or 0 if not found.
     */
    public static final PortableExtractor<DataRecord, Long> AVC_LIVEACTION_CONNECTION_LOST = DataRecordFieldExtractorDefinitions.AVC_LIVEACTION_CONNECTION_LOST.resolve().optimize();
    /**
     * Extract the {@link InfoElement#AVC_LIVEACTION_CONNECTION_REFUSED} field, or 0 if not found.
     */
    public static final PortableExtractor<DataRecord, Long> AVC_LIVEACTION_CONNECTION_REFUSED = DataRecordFieldExtractorDefinitions.AVC_LIVEACTION_CONNECTION_REFUSED.resolve().optimize();
    /**
     * Extract the {@link InfoElement#AVC_LIVEACTION_ZERO_WINDOW} field, or 0 if not found.
     */
    public static final PortableExtractor<DataRecord, Long> AVC_LIVEACTION_ZERO_WINDOW = DataRecordFieldExtractorDefinitions.AVC_LIVEACTION_ZERO_WINDOW.resolve().optimize();
    /**
     * Extract the {@link InfoElement#AVC_LIVEACTION_LOW_WINDOW} field, or 0 if not found.
     */
    public static final PortableExtractor<DataRecord, Long> AVC_LIVEACTION_LOW_WINDOW = DataRecordFieldExtractorDefinitions.AVC_LIVEACTION_LOW_WINDOW.resolve().optimize();
    /**
     * Extract the calculated average application delay double value.
     *
     * @see DataRecordFieldExtractorDefinitions#AVC_ART_AVG_APP_DELAY_CALCULATED_DOUBLE
     */
    public static final PortableExtractor<DataRecord, Double> AVC_ART_AVG_APP_DELAY_CALCULATED_DOUBLE = DataRecordFieldExtractorDefinitions.AVC_ART_AVG_APP_DELAY_CALCULATED_DOUBLE.resolve().optimize();
    /**
     * Extract the average application delay from the {@link InfoElement#AVC_ART_AVG_APP_DELAY} field, or calculate it if not present and
     * return double value
     *
     * @see DataRecordFieldExtractorDefinitions#AVC_ART_AVG_APP_DELAY_EXTRACTED_OR_CALCULATED_DOUBLE
     */
    public static final PortableExtractor<DataRecord, Double> AVC_ART_AVG_APP_DELAY_EXTRACTED_OR_CALCULATED_DOUBLE = DataRecordFieldExtractorDefinitions.AVC_ART_AVG_APP_DELAY_EXTRACTED_OR_CALCULATED_DOUBLE.resolve().optimize();

    public static final Extractor<DataRecord, Double> AVC_ART_AVG_APP_DELAY_CALCULATED_OR_EXTRACTED_DOUBLE = DataRecordFieldExtractorDefinitions.AVC_ART_AVG_APP_DELAY_CALCULATED_OR_EXTRACTED_DOUBLE.resolve().optimize();
    /**
     * Extract the calculated average server network delay double value.
     *
     * @see DataRecordFieldExtractorDefinitions#AVC_ART_AVG_SERVER_NETWORK_DELAY_CALCULATED_DOUBLE
     */
    public static final PortableExtractor<DataRecord, Double> AVC_ART_AVG_SERVER_NETWORK_DELAY_CALCULATED_DOUBLE = DataRecordFieldExtractorDefinitions.AVC_ART_AVG_SERVER_NETWORK_DELAY_CALCULATED_DOUBLE.resolve().optimize();
    /**
     * Extract the calculated average server network delay double value.
     *
     * @see DataRecordFieldExtractorDefinitions#AVC_ART_AVG_SERVER_NETWORK_DELAY_EXTRACTED_OR_CALCULATED_DOUBLE
     */
    public static final PortableExtractor<DataRecord, Double> AVC_ART_AVG_SERVER_NETWORK_DELAY_EXTRACTED_OR_CALCULATED_DOUBLE = DataRecordFieldExtractorDefinitions.AVC_ART_AVG_SERVER_NETWORK_DELAY_EXTRACTED_OR_CALCULATED_DOUBLE.resolve().optimize();
    /**
     * Extract the calculated average server network delay double value.
     */
    public static final PortableExtractor<DataRecord, Double> AVC_ART_AVG_SERVER_NETWORK_DELAY_CALCULATED_OR_EXTRACTED_DOUBLE = DataRecordFieldExtractorDefinitions.AVC_ART_AVG_SERVER_NETWORK_DELAY_CALCULATED_OR_EXTRACTED_DOUBLE.resolve().optimize();
    /**
     * Extract the calculated average client network delay double value.
     *
     * @see DataRecordFieldExtractorDefinitions#AVC_ART_AVG_CLIENT_NETWORK_DELAY_CALCULATED_DOUBLE
     */
    public static final PortableExtractor<DataRecord, Double> AVC_ART_AVG_CLIENT_NETWORK_DELAY_CALCULATED_DOUBLE = DataRecordFieldExtractorDefinitions.AVC_ART_AVG_CLIENT_NETWORK_DELAY_CALCULATED_DOUBLE.resolve().optimize();
    /**
     * Extract the calculated average client network delay double value.
     *
     * @see DataRecordFieldExtractorDefinitions#AVC_ART_AVG_CLIENT_NETWORK_DELAY_EXTRACTED_OR_CALCULATED_DOUBLE
     */
    public static final PortableExtractor<DataRecord, Double> AVC_ART_AVG_CLIENT_NETWORK_DELAY_EXTRACTED_OR_CALCULATED_DOUBLE = DataRecordFieldExtractorDefinitions.AVC_ART_AVG_CLIENT_NETWORK_DELAY_EXTRACTED_OR_CALCULATED_DOUBLE.resolve().optimize();
    /**
     * Extract the calculated average client network delay double value.
     */
    public static final PortableExtractor<DataRecord, Double> AVC_ART_AVG_CLIENT_NETWORK_DELAY_CALCULATED_OR_EXTRACTED_DOUBLE = DataRecordFieldExtractorDefinitions.AVC_ART_AVG_CLIENT_NETWORK_DELAY_CALCULATED_OR_EXTRACTED_DOUBLE.resolve().optimize();
    /**
     * Extract the calculated average network delay float value.
     *
     * @see DataRecordFieldExtractorDefinitions#AVC_ART_AVG_NETWORK_DELAY_CALCULATED_FLOAT
     */
    public static final PortableExtractor<DataRecord, Float> AVC_ART_AVG_NETWORK_DELAY_CALCULATED_FLOAT = DataRecordFieldExtractorDefinitions.AVC_ART_AVG_NETWORK_DELAY_CALCULATED_FLOAT.resolve().optimize();
    /**
     * Extract the calculated average network delay double value.
     *
     * @see DataRecordFieldExtractorDefinitions#AVC_ART_AVG_NETWORK_DELAY_CALCULATED_DOUBLE
     */
    public static final PortableExtractor<DataRecord, Double> AVC_ART_AVG_NETWORK_DELAY_CALCULATED_DOUBLE = DataRecordFieldExtractorDefinitions.AVC_ART_AVG_NETWORK_DELAY_CALCULATED_DOUBLE.resolve().optimize();
    /**
     * Extract the calculated average network delay long value.
     *
     * @see DataRecordFieldExtractorDefinitions#AVC_ART_AVG_NETWORK_DELAY_CALCULATED_LONG
     */
    public static final PortableExtractor<DataRecord, Long> AVC_ART_AVG_NETWORK_DELAY_CALCULATED_LONG = DataRecordFieldExtractorDefinitions.AVC_ART_AVG_NETWORK_DELAY_CALCULATED_LONG.resolve().optimize();
    /**
     * Extract the calculated average network delay double value.
     *
     * @see DataRecordFieldExtractorDefinitions#AVC_ART_AVG_NETWORK_DELAY_EXTRACTED_OR_CALCULATED_DOUBLE
     */
    public static final PortableExtractor<DataRecord, Double> AVC_ART_AVG_NETWORK_DELAY_EXTRACTED_OR_CALCULATED_DOUBLE = DataRecordFieldExtractorDefinitions.AVC_ART_AVG_NETWORK_DELAY_EXTRACTED_OR_CALCULATED_DOUBLE.resolve().optimize();
    /**
     * Extract the calculated average network delay double value.
     *
     * @see DataRecordFieldExtractorDefinitions#AVC_ART_AVG_NETWORK_DELAY_CALCULATED_OR_EXTRACTED_DOUBLE
     */
    public static final PortableExtractor<DataRecord, Double> AVC_ART_AVG_NETWORK_DELAY_CALCULATED_OR_EXTRACTED_DOUBLE = DataRecordFieldExtractorDefinitions.AVC_ART_AVG_NETWORK_DELAY_CALCULATED_OR_EXTRACTED_DOUBLE.resolve().optimize();
    /**
     * Extract the calculated average total response time float value.
     *
     * @see DataRecordFieldExtractorDefinitions#AVC_ART_AVG_TOTAL_RESPONSE_TIME_FLOAT
     */
    public static final PortableExtractor<DataRecord, Float> AVC_ART_AVG_TOTAL_RESPONSE_TIME_FLOAT = DataRecordFieldExtractorDefinitions.AVC_ART_AVG_TOTAL_RESPONSE_TIME_FLOAT.resolve().optimize();
    /**
     * Extract the {@link InfoElement#AVC_ART_CLIENT_BYTES_NETWORK} field, or 0 if not found.
     */
    @Deprecated
    public static final PortableExtractor<DataRecord, Long> AVC_ART_CLIENT_BYTES_NETWORK = DataRecordFieldExtractorDefinitions.AVC_ART_CLIENT_BYTES_NETWORK.resolve().optimize();
    /**
     * Extract the {@link InfoElement#AVC_ART_SERVER_BYTES_NETWORK} field, or 0 if not found.
     */
    @Deprecated
    public static final PortableExtractor<DataRecord, Long> AVC_ART_SERVER_BYTES_NETWORK = DataRecordFieldExtractorDefinitions.AVC_ART_SERVER_BYTES_NETWORK.resolve().optimize();
    @Deprecated
    public static final PortableExtractor<DataRecord, Long> AVC_MACE_CLIENT_BYTES = DataRecordFieldExtractorDefinitions.AVC_MACE_CLIENT_BYTES.resolve().optimize();
    @Deprecated
    public static final PortableExtractor<DataRecord, Long> AVC_MACE_SERVER_BYTES = DataRecordFieldExtractorDefinitions.AVC_MACE_SERVER_BYTES.resolve().optimize();
    @Deprecated
    public static final PortableExtractor<DataRecord, Long> AVC_ART_CLIENT_BYTES = DataRecordFieldExtractorDefinitions.AVC_ART_CLIENT_BYTES.resolve().optimize();
    @Deprecated
    public static final PortableExtractor<DataRecord, Long> AVC_ART_SERVER_BYTES = DataRecordFieldExtractorDefinitions.AVC_ART_SERVER_BYTES.resolve().optimize();
    /**
     * Extract the {@link InfoElement#ROUND_TRIP_TIME} field.
     */
    public static final PortableExtractor<DataRecord, Long> ROUND_TRIP_TIME_MILLIS = DataRecordFieldExtractorDefinitions.ROUND_TRIP_TIME_MILLIS.resolve().optimize();
    public static final PortableExtractor<DataRecord, Long> INTERARRIVAL_JITTER_MIN_MICRO = DataRecordFieldExtractorDefinitions.INTERARRIVAL_JITTER_MIN_MICRO.resolve().optimize();
    public static final PortableExtractor<DataRecord, Long> INTERARRIVAL_JITTER_MAX_MICRO = DataRecordFieldExtractorDefinitions.INTERARRIVAL_JITTER_MAX_MICRO.resolve().optimize();
    public static final PortableExtractor<DataRecord, Long> INTERARRIVAL_JITTER_MEAN_MICRO = DataRecordFieldExtractorDefinitions.INTERARRIVAL_JITTER_MEAN_MICRO.resolve().optimize();
    /**
     * Extract the {@link InfoElement#LIVEWIRE_MOS} field.
     */
    public static final PortableExtractor<DataRecord, Float> LIVEWIRE_MOS = DataRecordFieldExtractorDefinitions.LIVEWIRE_MOS.resolve().optimize();
    /**
     * Extract the {@link InfoElement#LIVEWIRE_MOS} field.
     */
    public static final PortableExtractor<DataRecord, Long> LIVEWIRE_MOS_LONG_DERIVED = DataRecordFieldExtractorDefinitions.LIVEWIRE_MOS_LONG_DERIVED.resolve().optimize();
    /**
     * Extract the {@link InfoElement#LIVEWIRE_MOS} field.
     */
    public static final PortableExtractor<DataRecord, Float> LIVEWIRE_MOS_FLOAT = DataRecordFieldExtractorDefinitions.LIVEWIRE_MOS_FLOAT.resolve().optimize();
    public static final PortableExtractor<DataRecord, Long> LIVEWIRE_MOS_COUNT = DataRecordFieldExtractorDefinitions.LIVEWIRE_MOS_COUNT.resolve().optimize();
    public static final PortableExtractor<DataRecord, Long> LOSS_EVENT_COUNT = DataRecordFieldExtractorDefinitions.LOSS_EVENT_COUNT.resolve().optimize();
    /**
     * Extract the {@link InfoElement#MEDIA_ENDPOINT_PORT} field.
     */
    public static final PortableExtractor<DataRecord, UnsignedShort> MEDIA_ENDPOINT_PORT = DataRecordFieldExtractorDefinitions.MEDIA_ENDPOINT_PORT.resolve().optimize();
    /**
     * Extract the packet loss percentage.
     */
    public static final PortableExtractor<DataRecord, Float> PACKET_LOSS_PERCENT = DataRecordFieldExtractorDefinitions.PACKET_LOSS_PERCENT.resolve().optimize();
    /**
     * Extract the {@link InfoElement#TRANS_BYTES_LOST_PERCENT} field.
     */
    public static final PortableExtractor<DataRecord, Float> TRANS_BYTES_LOST_PERCENT = DataRecordFieldExtractorDefinitions.TRANS_BYTES_LOST_PERCENT.resolve().optimize();
    /**
     * Extract the {@link InfoElement#RTP_SSRC} field.
     */
    public static final PortableExtractor<DataRecord, Long> RTP_SSRC = DataRecordFieldExtractorDefinitions.RTP_SSRC.resolve().optimize();
    public static final PortableExtractor<DataRecord, FlowStatus> FLOW_STATUS = DataRecordFieldExtractorDefinitions.FLOW_STATUS.resolve().optimize();
    /**
     * Extract the {@link InfoElement#PFRV3_DELAY_RECORD_COUNT} field.
     */
    public static final PortableExtractor<DataRecord, Long> PFRV3_DELAY_RECORD_COUNT = DataRecordFieldExtractorDefinitions.PFRV3_DELAY_RECORD_COUNT.resolve().optimize();
    /**
     * Extract the {@link InfoElement#PFRV3_JITTER_RECORD_COUNT} field.
     */
    public static final PortableExtractor<DataRecord, Long> PFRV3_JITTER_RECORD_COUNT = DataRecordFieldExtractorDefinitions.PFRV3_JITTER_RECORD_COUNT.resolve().optimize();
    /**
     * Extract the {@link InfoElement#PFRV3_LOSS_RECORD_COUNT} field.
     */
    public static final PortableExtractor<DataRecord, Long> PFRV3_LOSS_RECORD_COUNT = DataRecordFieldExtractorDefinitions.PFRV3_LOSS_RECORD_COUNT.resolve().optimize();
    /**
     * Extract the {@link InfoElement#PFRV3_PKT_LOSS_RECORD_COUNT} field.
     */
    public static final PortableExtractor<DataRecord, Long> PFRV3_PKT_LOSS_RECORD_COUNT = DataRecordFieldExtractorDefinitions.PFRV3_PKT_LOSS_RECORD_COUNT.resolve().optimize();

    /**
     * Accepts any Number subtype for both the sum and the count; both are checked in one call
     * before being wrapped as portable definitions.
     */
    public static PortableExtractor<DataRecord, Double> extractAverageMetric(final PortableExtractor<DataRecord, ? extends Number> sumMetricExtractor,
                                                                             final PortableExtractor<DataRecord, ? extends Number> countFieldExtractor) {
        ValidationUtils.checkAllNull(sumMetricExtractor, countFieldExtractor);
        return DataRecordFieldExtractorDefinitions.extractAverageMetric(PortableFieldExtractorDefinition.forExtractor(sumMetricExtractor), PortableFieldExtractorDefinition.forExtractor(countFieldExtractor)).resolve();
    }

    /**
     * Extract the {@link InfoElement#ONE_WAY_DELAY} field in milliseconds.
     */
    public static final PortableExtractor<DataRecord, Long> ONE_WAY_DELAY = DataRecordFieldExtractorDefinitions.ONE_WAY_DELAY.resolve().optimize();
    /**
     * Extracts the average delay from a {@link DataRecord}.
     */
    public static final Extractor<DataRecord, Double> PFRV3_DELAY_AVERAGE = DataRecordFieldExtractorDefinitions.PFRV3_DELAY_AVERAGE.resolve().optimize();
    /**
     * Extract the {@link InfoElement#RTP_JITTER_MEAN}.
     */
    public static final PortableExtractor<DataRecord, Long> RTP_JITTER_MEAN_INFO_ELEMENT = DataRecordFieldExtractorDefinitions.RTP_JITTER_MEAN_INFO_ELEMENT.resolve().optimize();
    /**
     * Extracts the average jitter from a {@link DataRecord}.
     */
    public static final Extractor<DataRecord, Double> PFRV3_JITTER_AVERAGE = DataRecordFieldExtractorDefinitions.PFRV3_JITTER_AVERAGE.resolve().optimize();
    /**
     * Extract the {@link InfoElement#COUNT_FLOWS_MISSING} field.
     */
    public static final PortableExtractor<DataRecord, Long> PACKET_LOSS = DataRecordFieldExtractorDefinitions.PACKET_LOSS.resolve().optimize();
    /**
     * Extracts the average packet loss from a {@link DataRecord}.
     */
    public static final Extractor<DataRecord, Double> PFRV3_PKT_LOSS_AVERAGE = DataRecordFieldExtractorDefinitions.PFRV3_PKT_LOSS_AVERAGE.resolve().optimize();
    /**
     * Extract the {@link InfoElement#TRANS_BYTES_LOST} field.
     */
    public static final PortableExtractor<DataRecord, Long> TRANS_BYTES_LOST = DataRecordFieldExtractorDefinitions.TRANS_BYTES_LOST.resolve().optimize();
    /**
     * Extracts the average loss from a {@link DataRecord}.
     */
    public static final Extractor<DataRecord, Double> PFRV3_LOSS_AVERAGE = DataRecordFieldExtractorDefinitions.PFRV3_LOSS_AVERAGE.resolve().optimize();
    /**
     * Extracts the average packet loss or number of missing flows, depending on which one is available.
     */
    public static final Extractor<DataRecord, Double> PFRV3_COMBINED_LOSS_AVERAGE = DataRecordFieldExtractorDefinitions.PFRV3_COMBINED_LOSS_AVERAGE.resolve().optimize();
    /**
     * Extracts the presence of the unreachable flag in a {@link DataRecord}.
     */
    public static final Extractor<DataRecord, Boolean> PFRV3_UNREACHABLE_FLAG = DataRecordFieldExtractorDefinitions.PFRV3_UNREACHABLE_FLAG.resolve().optimize();

    /**
     * Extract the application ID bytes from a {@link DataRecord} or {@code null} if the required field is not present.
     */
    public static final PortableExtractor<DataRecord, ByteBuffer> APPLICATION_ID_BYTES = DataRecordFieldExtractorDefinitions.APPLICATION_ID_BYTES.resolve().optimize();

    /**
     * Extract the {@link InfoElement#APPLICATION_ID} field.
     */
    public static final PortableExtractor<DataRecord, Long> APPLICATION_ID = DataRecordFieldExtractorDefinitions.APPLICATION_ID.resolve().optimize();
    public static final PortableExtractor<DataRecord, List<ByteBuffer>> OVERLOADED_HTTP_HOST = DataRecordFieldExtractorDefinitions.OVERLOADED_HTTP_HOST.resolve().optimize();
    /**
     * Extract the {@link InfoElement#HTTP_HOST} field.
     */
    public static final PortableExtractor<DataRecord, ByteBuffer> HTTP_HOST = DataRecordFieldExtractorDefinitions.HTTP_HOST.resolve().optimize();
    /**
     * Extract the {@link InfoElement#SSL_COMMON_NAME} field.
     */
    public static final PortableExtractor<DataRecord, ByteBuffer> SSL_COMMON_NAME = DataRecordFieldExtractorDefinitions.SSL_COMMON_NAME.resolve().optimize();
    /**
     * Extract the {@link InfoElement#HTTP_HOST} field.
     */
    public static final PortableExtractor<DataRecord, String> HTTP_HOST_STRING = DataRecordFieldExtractorDefinitions.HTTP_HOST_STRING.resolve().optimize();
    public static final PortableExtractor<DataRecord, String> HTTP_HOST_OR_SSL_COMMON_NAME_STRING_LOWERCASE = DataRecordFieldExtractorDefinitions.HTTP_HOST_OR_SSL_COMMON_NAME_STRING_LOWERCASE.resolve().optimize();
    /**
     * Extract the {@link InfoElement#SSL_COMMON_NAME} field.
     */
    public static final PortableExtractor<DataRecord, String> SSL_COMMON_NAME_STRING = DataRecordFieldExtractorDefinitions.SSL_COMMON_NAME_STRING.resolve().optimize();
    /**
     * Extract the {@link InfoElement#VIPTELA_VPN_ID} field.
     */
    public static final PortableExtractor<DataRecord, UnsignedLong> VIPTELA_VPN_ID = DataRecordFieldExtractorDefinitions.VIPTELA_VPN_ID.resolve().optimize();
    /**
     * Extracts the {@link InfoElement#VIPTELA_VPN_ID} field or {@link UnsignedLong#INVALID_VALUE} if not found.
     */
    public static final PortableExtractor<DataRecord, UnsignedLong> VIPTELA_VPN_ID_OR_INVALID_VALUE = DataRecordFieldExtractorDefinitions.VIPTELA_VPN_ID_OR_INVALID_VALUE.resolve().optimize();
    /**
     * Extract the {@link InfoElement#VRF_INPUT_ID} field.
     */
    public static final PortableExtractor<DataRecord, UnsignedInteger> VRF_INPUT_ID = DataRecordFieldExtractorDefinitions.VRF_INPUT_ID.resolve().optimize();
    /**
     * Extract the {@link InfoElement#VRF_SERVICE_ID} field.
     */
    public static final PortableExtractor<DataRecord, UnsignedInteger> VRF_SERVICE_ID = DataRecordFieldExtractorDefinitions.VRF_SERVICE_ID.resolve().optimize();
    /**
     * Extract the {@link InfoElement#LIVEACTION_VXX_ID} field.
     */
    public static final PortableExtractor<DataRecord, UnsignedLong> LIVEACTION_VXX_ID = DataRecordFieldExtractorDefinitions.LIVEACTION_VXX_ID.resolve().optimize();
    /**
     * Extract the {@link InfoElement#VRF_ID} field.
     */
    public static final PortableExtractor<DataRecord, Integer> VN_ID = DataRecordFieldExtractorDefinitions.VN_ID.resolve().optimize();
    /**
     * Extract the {@link InfoElement#OMNI_CROSS_LAUNCH_TIMESTAMP} field.
     */
    public static final PortableExtractor<DataRecord, Long> OMNI_CROSS_LAUNCH_TIMESTAMP = DataRecordFieldExtractorDefinitions.OMNI_CROSS_LAUNCH_TIMESTAMP.resolve().optimize();
    /**
     * Extracts the VRF ID as an unsigned long. The VRF ID is extracted, in the following order:
     * <ol>
     * <li>{@link InfoElement#VXX_ID} or</li>
     * <li>{@link InfoElement#VRF_SERVICE_ID}</li>
     * </ol>
     *
     * @return the {@link Extractor} for retrieving the VRF ID
     */
    public static final PortableExtractor<DataRecord, UnsignedLong> COMBINED_VXX_ID = DataRecordFieldExtractorDefinitions.COMBINED_VXX_ID.resolve().optimize();
    /**
     * Extracts the VRF Type and ID pair
     *
     * @return the {@link Extractor} for retrieving the VRF Type and ID
     */
    public static final PortableExtractor<DataRecord, ImmutablePair<VxxIdType, Integer>> VXX_ID_AND_TYPE = DataRecordFieldExtractorDefinitions.VXX_ID_AND_TYPE.resolve().optimize();
    public static final PortableExtractor<DataRecord, UnsignedLong> COMBINED_VXX_ID_OR_INVALID_VALUE = DataRecordFieldExtractorDefinitions.COMBINED_VXX_ID_OR_INVALID_VALUE.resolve().optimize();
    public static final PortableExtractor<DataRecord, PollingStatus> DEVICE_POLLING_STATUS_EXTRACTOR = DataRecordFieldExtractorDefinitions.DEVICE_POLLING_STATUS_EXTRACTOR.resolve().optimize();

    /**
     * The element is checked, and a new extractor is resolved for it on every call.
     */
    public static PortableExtractor<DataRecord, Boolean> hasInfoElement(InfoElement<?> infoElement) {
        ValidationUtils.checkNull(infoElement);
        return DataRecordFieldExtractorDefinitions.hasInfoElement(infoElement).resolve();
    }

    public static final PortableExtractor<String, ApplicationSourceType>
        STRING_TO_APPLICATION_SOURCE_TYPE = DataRecordFieldExtractorDefinitions.STRING_TO_APPLICATION_SOURCE_TYPE.resolve().optimize();

    public static final PortableExtractor<ImmutablePair<String, ApplicationSourceType>, DerivedApplication>
        APPLICATION_NAME_TYPE_PAIR_TO_DERIVED_APPLICATION = DataRecordFieldExtractorDefinitions.APPLICATION_NAME_TYPE_PAIR_TO_DERIVED_APPLICATION.resolve().optimize();

    /**
     * The source type is checked and fixed for the returned extractor.
     * extractMappedNbarApplication uses this method with ApplicationSourceType.NBAR.
     */
    public static PortableExtractor<String, DerivedApplication> applicationNameToDerivedApplication(final ApplicationSourceType applicationSourceType) {
        ValidationUtils.checkNull(applicationSourceType);
        return DataRecordFieldExtractorDefinitions.applicationNameToDerivedApplication(applicationSourceType).resolve();
    }

    /**
     * The constant name differs from the definition it resolves, VIPTELA_DPI_APPLICATION.
     */
    public static final PortableExtractor<DataRecord, DerivedApplication> VIPTELA_DPI_APPLICATION_FROM_INFO_ELEMENT = DataRecordFieldExtractorDefinitions.VIPTELA_DPI_APPLICATION.resolve().optimize();

    /**
     * Tries to extract the application ID from the {@link InfoElement#NPROBE_L7_PROTO}
     */
    public static final PortableExtractor<DataRecord, UnsignedShort> NPROBE_L7_PROTO = DataRecordFieldExtractorDefinitions.NPROBE_L7_PROTO.resolve().optimize();

    /**
     * Tries to extract the application name from the {@link InfoElement#NPROBE_L7_PROTO_NAME}
     */
    public static final PortableExtractor<DataRecord, String> NPROBE_L7_PROTO_NAME = DataRecordFieldExtractorDefinitions.NPROBE_L7_PROTO_NAME.resolve().optimize();

    public static final PortableExtractor<DataRecord, DerivedApplication> SMARTPROBE_APPLICATION = DataRecordFieldExtractorDefinitions.SMARTPROBE_APPLICATION.resolve().optimize();


    public static final PortableExtractor<DataRecord, String> APPLICATION_NAME = DataRecordFieldExtractorDefinitions.APPLICATION_NAME.resolve().optimize();

    public static final PortableExtractor<DataRecord, DerivedApplication> HTTP_HOSTNAME_APPLICATION = DataRecordFieldExtractorDefinitions.HTTP_HOSTNAME_APPLICATION.resolve().optimize();

    public static final PortableExtractor<DataRecord, DerivedApplication> SSL_COMMON_NAME_APPLICATION = DataRecordFieldExtractorDefinitions.SSL_COMMON_NAME_APPLICATION.resolve().optimize();

    public static final Extractor<DataRecord, Boolean> DEVICE_POLL_WAS_SUCCESSFUL = DataRecordFieldExtractorDefinitions.DEVICE_POLL_WAS_SUCCESSFUL.resolve().optimize();

    /**
     * Returns an extractor that asks the resolver for a custom application name. It reads only
     * those flow fields for which the resolver has rules. It yields null when the resolver has no
     * custom applications or when the resolved name is null or empty. Otherwise the name is
     * wrapped as a DerivedApplication tagged ApplicationSourceType.CUSTOM.
     */
    public static final Extractor<DataRecord, DerivedApplication> extractCustomApplication(final CustomApplicationResolver customApplicationResolver) {
        ValidationUtils.checkNull(customApplicationResolver);
        return Extractor.extractOrNull(source -> {
            // The capability flags are queried on every record, not once when the extractor is
            // built. The extractor therefore follows whatever the resolver reports at extraction
            // time.
            final boolean hasCustomApplications = customApplicationResolver.hasCustomApplications();
            final boolean hasUrls = customApplicationResolver.hasUrls();
            final boolean hasIpAddress = customApplicationResolver.hasIpAddressRanges();
            final boolean hasPort = customApplicationResolver.hasPorts();
            final boolean hasNbarId = customApplicationResolver.hasNbarIds();

            Integer protocolIndex = null;
            Integer srcPortNumber = null;
            Integer dstPortNumber = null;
            // Without custom applications, nothing is read from the record and the result is null.
            if (hasCustomApplications) {
                Ipv4Address dstIpv4Address = null;
                Ipv4Address srcIpv4Address = null;
                // Addresses are read only when the resolver has IP address ranges; otherwise both
                // stay null.
                if (hasIpAddress) {
                    final IpAddress dstIpAddress = DEST_IP_ADDRESS.extract(source);
                    // Only the IPv4 form of each address is handed to the resolver.
                    dstIpv4Address = dstIpAddress != null ? dstIpAddress.getIpv4Address() : null;
                    final IpAddress srcIpAddress = SOURCE_IP_ADDRESS.extract(source);
                    srcIpv4Address = srcIpAddress != null ? srcIpAddress.getIpv4Address() : null;
                }

                // Protocol and both ports are read together, and only when the resolver has port
                // rules. Otherwise all three are passed as null.
                if (hasPort) {
                    protocolIndex = PROTOCOL_VALUE_INTEGER.extract(source);
                    srcPortNumber = SOURCE_PORT_SIGNED.extract(source);
                    dstPortNumber = DEST_PORT_SIGNED.extract(source);
                }

                Long nbarId = null;
                if (hasNbarId) {
                    // NBAR_ID_LONG is declared further down the class. Reading it here is fine
                    // because this lambda only runs when an extraction happens, after class
                    // initialization has assigned every constant.
                    nbarId = NBAR_ID_LONG.extract(source);
                }

                String url = null;
                if (hasUrls) {
                    // URL rules are matched against the lowercased HTTP host or SSL common name.
                    url = HTTP_HOST_OR_SSL_COMMON_NAME_STRING_LOWERCASE.extract(source);
                }

                // Argument order is source address, destination address, source port, destination
                // port, protocol, NBAR ID, then URL. Any of them may be null, depending on the
                // flags above.
                final String appName = customApplicationResolver.resolveCustomApplicationName(srcIpv4Address, dstIpv4Address, srcPortNumber, dstPortNumber, protocolIndex, nbarId, url);

                // An empty name counts as no match and yields null.
                return !StringUtils.isNullOrEmptyString(appName) ? new DerivedApplication(appName, ApplicationSourceType.CUSTOM) : null;
            }

            return null;
        });
    }

    public static final PortableExtractor<DataRecord, IpAddress> SERVER_IP_ADDRESS = DataRecordFieldExtractorDefinitions.SERVER_IP_ADDRESS.resolve().optimize();

    public static final PortableExtractor<DataRecord, Integer> SERVER_PORT = DataRecordFieldExtractorDefinitions.SERVER_PORT.resolve().optimize();

    /**
     * Extracts the Server IP & Port as {@code IpAddressPort} object.
     */
    public static final PortableExtractor<DataRecord, IpAddressPort> SERVER_IP_ADDRESS_PORT = DataRecordFieldExtractorDefinitions.SERVER_IP_ADDRESS_PORT.resolve().optimize();

    /**
     * Extracts the AVC Server IP & Port as {@code IpAddressPort} object.
     */
    public static final PortableExtractor<DataRecord, IpAddressPort> AVC_SERVER_IP_ADDRESS_PORT = DataRecordFieldExtractorDefinitions.AVC_SERVER_IP_ADDRESS_PORT.resolve().optimize();

    /**
     * Extracts the Source IP & Port as {@code IpAddressPort} object.
     */
    public static final PortableExtractor<DataRecord, IpAddressPort> SOURCE_IP_ADDRESS_PORT = DataRecordFieldExtractorDefinitions.SOURCE_IP_ADDRESS_PORT.resolve().optimize();

    /**
     * Extracts the Destination IP & Port as {@code IpAddressPort} object.
     */
    public static final PortableExtractor<DataRecord, IpAddressPort> DEST_IP_ADDRESS_PORT = DataRecordFieldExtractorDefinitions.DEST_IP_ADDRESS_PORT.resolve().optimize();

    /**
     * Extract the NBAR ID from a {@link DataRecord} as a long, or {@code null} if not found.
     */
    public static final PortableExtractor<DataRecord, Long> NBAR_ID_LONG = DataRecordFieldExtractorDefinitions.NBAR_ID_LONG.resolve().optimize();

    public static final PortableExtractor<DataRecord, DerivedApplication> NBAR_ID_APPLICATION_WITH_RTP_CHECK = DataRecordFieldExtractorDefinitions.NBAR_ID_APPLICATION_WITH_RTP_CHECK.resolve().optimize();

    /**
     * Creates a DataRecord extractor that extracts the application name from the current record and NBAR name extractor,
     * falling back to {@link #RTP_APPLICATION}.
     *
     * @return data record extractor
     */
    public static final Extractor<DataRecord, DerivedApplication> extractMappedNbarApplication(final Extractor<ImmutablePair<ExporterId, ByteBuffer>, String> nbarNameExtractor) {
        // The name extractor is checked before the chain is assembled.
        // extractNonReplaceableMappedNbarApplication relies on this check as well.
        ValidationUtils.checkNull(nbarNameExtractor);

        // The exporter ID and the raw application ID bytes form the key passed to
        // nbarNameExtractor. The name it returns is turned into an NBAR-tagged DerivedApplication.
        // RTP_APPLICATION is used when this chain gives no result. RTP_APPLICATION is declared
        // later in the class, but it is read only when this method runs, after class
        // initialization.
        return Extractor.pair(EXPORTER_ID_FROM_RECORD, APPLICATION_ID_BYTES)
                .andThen(nbarNameExtractor)
                .andThen(applicationNameToDerivedApplication(ApplicationSourceType.NBAR))
                .orElse(RTP_APPLICATION);
    }

    /**
     * Prefers an NBAR application whose name NetFlowEntryBusinessLogic.isClassified accepts. When
     * the NBAR application is not classified, the IANA application wins if there is one; otherwise
     * the unclassified NBAR application is kept. With no NBAR application at all, the IANA result
     * is returned as is, which may be null.
     */
    public static final Extractor<DataRecord, DerivedApplication> extractClassifiedNbarAppWithIanaFallback(
        final Extractor<ImmutablePair<ExporterId, ByteBuffer>, String> nbarNameExtractor,
        final Extractor<DataRecord, DerivedApplication> ianaAppExtractor) {

        // Both extractors are checked in one call before anything is built.
        ValidationUtils.checkAllNull(nbarNameExtractor, ianaAppExtractor);

        // Built once per call, so the lambda below reuses a single NBAR chain for every record.
        final Extractor<DataRecord, DerivedApplication> mappedNbarApplicationExtractor = extractMappedNbarApplication(nbarNameExtractor);
        return Extractor.extractOrNull(dataRecord -> {
            final DerivedApplication nbarApp = mappedNbarApplicationExtractor.extract(dataRecord);
            if (nbarApp != null) {
                // A classified NBAR application is returned without running the IANA extractor.
                if (NetFlowEntryBusinessLogic.isClassified(nbarApp.getName())) {
                    return nbarApp;
                }

                // ianaAppExtractor runs only when the NBAR result is missing or unclassified.
                final DerivedApplication ianaApp = ianaAppExtractor.extract(dataRecord);
                if (ianaApp != null) {
                    return ianaApp;
                } else {
                    return nbarApp;
                }
            } else {
                return ianaAppExtractor.extract(dataRecord);
            }
        });
    }

    /**
     * Creates a DataRecord extractor that extracts the non-replaceable application name from the current record and NBAR name extractor.
     *
     * @return data record extractor
     */
    public static final Extractor<DataRecord, DerivedApplication> extractNonReplaceableMappedNbarApplication(
        final Extractor<ImmutablePair<ExporterId, ByteBuffer>, String> nbarNameExtractor) {

        // Applications whose name NetFlowEntryBusinessLogic.isReplaceable accepts are rejected by
        // filterReject. The null check on the name extractor happens inside
        // extractMappedNbarApplication.
        return extractMappedNbarApplication(nbarNameExtractor)
                .filterReject(Extractor.extractOrNull(nbarApp -> NetFlowEntryBusinessLogic.isReplaceable(nbarApp.getName())));
    }

    /**
     * Fallback used by extractMappedNbarApplication when the NBAR name chain yields nothing.
     */
    public static final PortableExtractor<DataRecord, DerivedApplication> RTP_APPLICATION = DataRecordFieldExtractorDefinitions.RTP_APPLICATION.resolve().optimize();

    /**
     * Creates an extractor that retrieves the application from a {@link DataRecord} instance using the IANA port assignments.
     *
     * @param portAssignmentsManager a {@link PortAssignmentsManager} for resolving IANA port assignments
     * @return the {@link Extractor} for retrieving the application from the data record
     */
    public static final Extractor<DataRecord, DerivedApplication> extractIanaApplication(PortAssignmentsManager portAssignmentsManager) {
        // Returns an extractor that derives the application name from the IANA port assignments.
        // The protocol number and at least one port must be present.
        ValidationUtils.checkNull(portAssignmentsManager);
        return Extractor.extractOrNull(source -> {

            final Integer protocolIndex = PROTOCOL_VALUE_INTEGER.extract(source);
            // Without a protocol number no port lookup is possible, so the ports are not read and
            // the result is null.
            if (protocolIndex == null) {
                return null;
            }

            final Integer srcPortNumber = SOURCE_PORT_SIGNED.extract(source);
            final Integer dstPortNumber = DEST_PORT_SIGNED.extract(source);
            final String appName;
            // When only one port is present, that port alone is looked up. For example, protocol 6
            // with source port 443 and no destination port is looked up as (6, 443).
            if ((srcPortNumber != null) && (dstPortNumber == null)) {
                appName = NFResources.getPortApplicationString(protocolIndex, srcPortNumber, portAssignmentsManager);
            } else if ((srcPortNumber == null) && (dstPortNumber != null)) {
                appName = NFResources.getPortApplicationString(protocolIndex, dstPortNumber, portAssignmentsManager);
            } else if ((srcPortNumber != null) && (dstPortNumber != null)) {
                final String srcApplication = NFResources.getPortApplicationString(protocolIndex, srcPortNumber, portAssignmentsManager);
                final String dstApplication = NFResources.getPortApplicationString(protocolIndex, dstPortNumber, portAssignmentsManager);
                // When both ports are present, each is looked up separately. getApplicationString
                // then combines the two ports and their names into a single string.
                appName = NFResources.getApplicationString(srcPortNumber, srcApplication, dstPortNumber, dstApplication);
            } else {
                // No port at all means no application.
                appName = null;
            }

            // A name that is empty after trimming is treated like null, so a blank lookup never
            // produces a DerivedApplication.
            return appName != null && !appName.trim().isEmpty() ? new DerivedApplication(appName, ApplicationSourceType.IANA) : null;
        });
    }

    /**
     * Creates an extractor that retrieves the flow 5-tuple from a {@link DataRecord} instance.
     *
     * @return the {@link Extractor} for retrieving the flow 5-tuple from the data record
     */
    public static final Extractor<DataRecord, FlowFiveTuple> FLOW_FIVE_TUPLE = Extractor.extractOrNull((DataRecord source) -> {

        // Each part of the tuple is extracted independently and may be null; the parts are passed
        // to FlowFiveTuple as they are. The protocol comes from STANDARD_PROTOCOL, not from the
        // raw protocol number. The referenced constants are declared above, and this lambda runs
        // only after class initialization.
        final IpAddress sourceAddress = DataRecordExtractors.SOURCE_IP_ADDRESS.extract(source);
        final IpAddress destinationAddress = DataRecordExtractors.DEST_IP_ADDRESS.extract(source);
        final Integer sourcePort = DataRecordExtractors.SOURCE_PORT_SIGNED.extract(source);
        final Integer destinationPort = DataRecordExtractors.DEST_PORT_SIGNED.extract(source);
        final StandardIpProtocol protocol = DataRecordExtractors.STANDARD_PROTOCOL.extract(source);
        return new FlowFiveTuple(sourceAddress, destinationAddress, sourcePort, destinationPort, protocol);

    }).optimize();

    public static final PortableExtractor<DataRecord, Integer> DPI_APP_ID = DataRecordFieldExtractorDefinitions.DPI_APP_ID.resolve().optimize();

    public static Extractor<DataRecord, LiveActionCountry> extractSourceCountry(final CountryLookup countryLookup) {
        ValidationUtils.checkNull(countryLookup);
        // Each call builds its own ServiceMap holding only the given lookup under
        // COUNTRY_LOOKUP_SID, and resolves the definition against it. The returned extractor is
        // tied to that lookup and is not optimized like the shared constants.
        final ServiceMap serviceMap = new ServiceMapImpl();
        serviceMap.register(FieldExtractorSids.COUNTRY_LOOKUP_SID, countryLookup);
        return DataRecordFieldExtractorDefinitions.SOURCE_COUNTRY.resolve(serviceMap);
    }

    public static Extractor<DataRecord, String> extractSourceCountryCode(final CountryLookup countryLookup) {
        ValidationUtils.checkNull(countryLookup);
        // Same pattern as extractSourceCountry: a fresh ServiceMap per call, with the lookup under
        // COUNTRY_LOOKUP_SID.
        final ServiceMap serviceMap = new ServiceMapImpl();
        serviceMap.register(FieldExtractorSids.COUNTRY_LOOKUP_SID, countryLookup);
        return DataRecordFieldExtractorDefinitions.SOURCE_COUNTRY_CODE.resolve(serviceMap);
    }

    public static Extractor<DataRecord, String> extractSourceCountryName(final CountryLookup countryLookup) {
        ValidationUtils.checkNull(countryLookup);
        // Same pattern as extractSourceCountry, resolving the source country name definition.
        final ServiceMap serviceMap = new ServiceMapImpl();
        serviceMap.register(FieldExtractorSids.COUNTRY_LOOKUP_SID, countryLookup);
        return DataRecordFieldExtractorDefinitions.SOURCE_COUNTRY_NAME.resolve(serviceMap);
    }

    public static Extractor<DataRecord, LiveActionCountry> extractDestCountry(final CountryLookup countryLookup) {
        ValidationUtils.checkNull(countryLookup);
        // Same pattern as extractSourceCountry, resolving the destination country definition.
        final ServiceMap serviceMap = new ServiceMapImpl();
        serviceMap.register(FieldExtractorSids.COUNTRY_LOOKUP_SID, countryLookup);
        return DataRecordFieldExtractorDefinitions.DEST_COUNTRY.resolve(serviceMap);
    }

    public static Extractor<DataRecord, String> extractDestCountryCode(final CountryLookup countryLookup) {
        ValidationUtils.checkNull(countryLookup);
        // Same pattern as extractSourceCountry, resolving the destination country code definition.
        final ServiceMap serviceMap = new ServiceMapImpl();
        serviceMap.register(FieldExtractorSids.COUNTRY_LOOKUP_SID, countryLookup);
        return DataRecordFieldExtractorDefinitions.DEST_COUNTRY_CODE.resolve(serviceMap);
    }

    public static Extractor<DataRecord, String> extractDestCountryName(final CountryLookup countryLookup) {
        ValidationUtils.checkNull(countryLookup);
        // Same pattern as extractSourceCountry, resolving the destination country name definition.
        final ServiceMap serviceMap = new ServiceMapImpl();
        serviceMap.register(FieldExtractorSids.COUNTRY_LOOKUP_SID, countryLookup);
        return DataRecordFieldExtractorDefinitions.DEST_COUNTRY_NAME.resolve(serviceMap);
    }

    public static Extractor<DataRecord, InterfaceInfo> extractInInterfaceInfo(final InterfaceInfoLookup interfaceInfoLookup) {
        ValidationUtils.checkNull(interfaceInfoLookup);
        // Each call builds its own ServiceMap holding only the interface lookup under
        // INTERFACE_INFO_LOOKUP_SID. The resolved extractor is bound to that lookup.
        final ServiceMap serviceMap = new ServiceMapImpl();
        serviceMap.register(FieldExtractorSids.INTERFACE_INFO_LOOKUP_SID, interfaceInfoLookup);
        return DataRecordFieldExtractorDefinitions.IN_INTERFACE_INFO.resolve(serviceMap);
    }

    public static Extractor<DataRecord, String> extractInInterfaceName(final InterfaceInfoLookup interfaceInfoLookup) {
        ValidationUtils.checkNull(interfaceInfoLookup);
        // Same pattern as extractInInterfaceInfo, resolving the input interface name definition.
        final ServiceMap serviceMap = new ServiceMapImpl();
        serviceMap.register(FieldExtractorSids.INTERFACE_INFO_LOOKUP_SID, interfaceInfoLookup);
        return DataRecordFieldExtractorDefinitions.IN_INTERFACE_NAME.resolve(serviceMap);
    }

    public static Extractor<DataRecord, String> extractInInterfaceAbbreviation(final InterfaceInfoLookup interfaceInfoLookup) {
        ValidationUtils.checkNull(interfaceInfoLookup);
        // Same pattern as extractInInterfaceInfo, resolving the input interface abbreviation
        // definition.
        final ServiceMap serviceMap = new ServiceMapImpl();
        serviceMap.register(FieldExtractorSids.INTERFACE_INFO_LOOKUP_SID, interfaceInfoLookup);
        return DataRecordFieldExtractorDefinitions.IN_INTERFACE_ABBREVIATION.resolve(serviceMap);
    }

    public static Extractor<DataRecord, InterfaceInfo> extractOutInterfaceInfo(final InterfaceInfoLookup interfaceInfoLookup) {
        ValidationUtils.checkNull(interfaceInfoLookup);
        // Same pattern as extractInInterfaceInfo, resolving the output interface info definition.
        final ServiceMap serviceMap = new ServiceMapImpl();
        serviceMap.register(FieldExtractorSids.INTERFACE_INFO_LOOKUP_SID, interfaceInfoLookup);
        return DataRecordFieldExtractorDefinitions.OUT_INTERFACE_INFO.resolve(serviceMap);
    }

    public static Extractor<DataRecord, String> extractOutInterfaceName(final InterfaceInfoLookup interfaceInfoLookup) {
        ValidationUtils.checkNull(interfaceInfoLookup);
        // Same pattern as extractInInterfaceInfo, resolving the output interface name definition.
        final ServiceMap serviceMap = new ServiceMapImpl();
        serviceMap.register(FieldExtractorSids.INTERFACE_INFO_LOOKUP_SID, interfaceInfoLookup);
        return DataRecordFieldExtractorDefinitions.OUT_INTERFACE_NAME.resolve(serviceMap);
    }

    public static Extractor<DataRecord, String> extractOutInterfaceAbbreviation(final InterfaceInfoLookup interfaceInfoLookup) {
        ValidationUtils.checkNull(interfaceInfoLookup);
        // Same pattern as extractInInterfaceInfo, resolving the output interface abbreviation
        // definition.
        final ServiceMap serviceMap = new ServiceMapImpl();
        serviceMap.register(FieldExtractorSids.INTERFACE_INFO_LOOKUP_SID, interfaceInfoLookup);
        return DataRecordFieldExtractorDefinitions.OUT_INTERFACE_ABBREVIATION.resolve(serviceMap);
    }

    public static Extractor<DataRecord, String> extractInServiceProvider(
        InterfaceInfoLookup interfaceInfoLookup, UserDefinedEntityProperties userDefinedEntityProperties) {
        // Both services are checked, then registered in one map under separate SIDs, so the
        // definition is resolved against both.
        ValidationUtils.checkAllNull(interfaceInfoLookup, userDefinedEntityProperties);
        final ServiceMap serviceMap = new ServiceMapImpl();
        serviceMap.register(FieldExtractorSids.INTERFACE_INFO_LOOKUP_SID, interfaceInfoLookup);
        serviceMap.register(FieldExtractorSids.USER_DEFINED_ENTITY_PROPERTIES_SID, userDefinedEntityProperties);
        return DataRecordFieldExtractorDefinitions.IN_SERVICE_PROVIDER.resolve(serviceMap);
    }

    public static Extractor<DataRecord, String> extractOutServiceProvider(
        InterfaceInfoLookup interfaceInfoLookup, UserDefinedEntityProperties userDefinedEntityProperties) {
        // Same construction as extractInServiceProvider, resolving the output-side definition.
        ValidationUtils.checkAllNull(interfaceInfoLookup, userDefinedEntityProperties);
        final ServiceMap serviceMap = new ServiceMapImpl();
        serviceMap.register(FieldExtractorSids.INTERFACE_INFO_LOOKUP_SID, interfaceInfoLookup);
        serviceMap.register(FieldExtractorSids.USER_DEFINED_ENTITY_PROPERTIES_SID, userDefinedEntityProperties);
        return DataRecordFieldExtractorDefinitions.OUT_SERVICE_PROVIDER.resolve(serviceMap);
    }

    public static Extractor<DataRecord, String> extractServiceProvider(
        InterfaceInfoLookup interfaceInfoLookup, UserDefinedEntityProperties userDefinedEntityProperties) {
        // Same two registrations as extractInServiceProvider, with each service checked
        // separately.
        ValidationUtils.checkNull(interfaceInfoLookup);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        final ServiceMap serviceMap = new ServiceMapImpl();
        serviceMap.register(FieldExtractorSids.INTERFACE_INFO_LOOKUP_SID, interfaceInfoLookup);
        serviceMap.register(FieldExtractorSids.USER_DEFINED_ENTITY_PROPERTIES_SID, userDefinedEntityProperties);
        return DataRecordFieldExtractorDefinitions.SERVICE_PROVIDER.resolve(serviceMap);
    }

    public static Extractor<DataRecord, String> extractSourceSiteName(final SiteResolver siteResolver) {
        ValidationUtils.checkNull(siteResolver);
        // A fresh ServiceMap per call holds only the site resolver under SITE_RESOLVER_SID.
        final ServiceMap serviceMap = new ServiceMapImpl();
        serviceMap.register(FieldExtractorSids.SITE_RESOLVER_SID, siteResolver);
        return DataRecordFieldExtractorDefinitions.SOURCE_SITE_NAME.resolve(serviceMap);
    }

    public static Extractor<DataRecord, String> extractDestSiteName(final SiteResolver siteResolver) {
        ValidationUtils.checkNull(siteResolver);
        // Same pattern as extractSourceSiteName, resolving the destination site name definition.
        final ServiceMap serviceMap = new ServiceMapImpl();
        serviceMap.register(FieldExtractorSids.SITE_RESOLVER_SID, siteResolver);
        return DataRecordFieldExtractorDefinitions.DEST_SITE_NAME.resolve(serviceMap);
    }

    public static Extractor<DataRecord, String> extractExporterSiteName(final WanService wanService) {
        ValidationUtils.checkNull(wanService);
        // A fresh ServiceMap per call holds only the WAN service under WAN_SERVICE_SID.
        final ServiceMap serviceMap = new ServiceMapImpl();
        serviceMap.register(FieldExtractorSids.WAN_SERVICE_SID, wanService);
        return DataRecordFieldExtractorDefinitions.EXPORTER_SITE_NAME.resolve(serviceMap);
    }

    public static Extractor<DataRecord, String> extractNextHopSiteName(final WanService wanService) {
        ValidationUtils.checkNull(wanService);
        // Same pattern as extractExporterSiteName, resolving the next hop site name definition.
        final ServiceMap serviceMap = new ServiceMapImpl();
        serviceMap.register(FieldExtractorSids.WAN_SERVICE_SID, wanService);
        return DataRecordFieldExtractorDefinitions.NEXT_HOP_SITE_NAME.resolve(serviceMap);
    }

    public static Extractor<DataRecord, Boolean> extractInInterfaceIsWan(final WanInterfaceResolver resolver) {
        ValidationUtils.checkNull(resolver);
        // A fresh ServiceMap per call holds only the resolver under WAN_INTERFACE_RESOLVER_SID.
        final ServiceMap serviceMap = new ServiceMapImpl();
        serviceMap.register(FieldExtractorSids.WAN_INTERFACE_RESOLVER_SID, resolver);
        return DataRecordFieldExtractorDefinitions.IS_IN_INTERFACE_WAN.resolve(serviceMap);
    }

    public static Extractor<DataRecord, Boolean> extractOutInterfaceIsWan(final WanInterfaceResolver resolver) {
        ValidationUtils.checkNull(resolver);
        // Same pattern as extractInInterfaceIsWan, resolving the output interface definition.
        final ServiceMap serviceMap = new ServiceMapImpl();
        serviceMap.register(FieldExtractorSids.WAN_INTERFACE_RESOLVER_SID, resolver);
        return DataRecordFieldExtractorDefinitions.IS_OUT_INTERFACE_WAN.resolve(serviceMap);
    }

    /**
     * Returns an {@link Extractor} that can extract the {@link AvcStatistics} object as a whole from a {@link DataRecord}.
     *
     * @param statisticsToExtract a set {@link AvcStatistic} containing values to extract from the data record
     * @param defaultValues       an {@link AvcStatistics} containing default values for statistics not extracted
     * @return data record extractor
     * @see #createAvcStatisticsExtractors(Set, AvcStatistics)
     */
    public static Extractor<DataRecord, AvcStatistics> extractAvcStatistics(final Set<AvcStatistic> statisticsToExtract, final AvcStatistics defaultValues) {
        ValidationUtils.checkNull(statisticsToExtract);
        ValidationUtils.checkNull(defaultValues);
        // Only sum, count, sample and byte statistics get extractors here. The four maximum
        // statistics are taken from defaultValues below, so listing a maximum in
        // statisticsToExtract has no effect in this method. createAvcStatisticsExtractors is the
        // variant that reads maxima from the record.
        final Extractor<DataRecord, Long> serverResponseTimeSumExtractor = extractAvcLongValue(AvcStatistic.SERVER_RESPONSE_TIME_SUM, statisticsToExtract, defaultValues, AVC_ART_SERVER_RESPONSE_TIME_SUM);
        final Extractor<DataRecord, Long> countResponsesExtractor = extractAvcLongValue(AvcStatistic.COUNT_RESPONSES_SUM, statisticsToExtract, defaultValues, AVC_ART_NUM_RESPONSES_COUNT_DELTA);
        final Extractor<DataRecord, Long> transactionTimeExtractor = extractAvcLongValue(AvcStatistic.TOTAL_TRANSACTIONS_TIME_SUM, statisticsToExtract, defaultValues, AVC_ART_TOTAL_TRANSACTION_TIME_SUM);
        final Extractor<DataRecord, Long> transactionsExtractor = extractAvcLongValue(AvcStatistic.TRANSACTIONS_SUM, statisticsToExtract, defaultValues, AVC_ART_COUNT_TRANSACTIONS);
        final Extractor<DataRecord, Long> retransmissionCountExtractor = extractAvcLongValue(AvcStatistic.COUNT_RETRANSMISSIONS_SUM, statisticsToExtract, defaultValues, AVC_ART_COUNT_RETRANSMISSIONS);
        final Extractor<DataRecord, Long> serverNetworkTimeSumExtractor = extractAvcLongValue(AvcStatistic.SERVER_NETWORK_TIME_SUM, statisticsToExtract, defaultValues, AVC_ART_SERVER_NETWORK_TIME_SUM);
        final Extractor<DataRecord, Long> clientNetworkTimeSumExtractor = extractAvcLongValue(AvcStatistic.CLIENT_NETWORK_TIME_SUM, statisticsToExtract, defaultValues, AVC_ART_CLIENT_NETWORK_TIME_SUM);
        final Extractor<DataRecord, Long> networkTimeSumExtractor = extractAvcLongValue(AvcStatistic.NETWORK_TIME_SUM, statisticsToExtract, defaultValues, AVC_ART_NETWORK_TIME_SUM);
        final Extractor<DataRecord, Long> newConnectionsExtractor = extractAvcLongValue(AvcStatistic.NEW_CONNECTIONS_SUM, statisticsToExtract, defaultValues, AVC_ART_COUNT_NEW_CONNECTIONS);
        final Extractor<DataRecord, Long> serverNetworkTimeNumSamplesExtractor = extractAvcLongValue(AvcStatistic.SERVER_NETWORK_TIME_NUM_SAMPLES, statisticsToExtract, defaultValues, AVC_ART_LONG_LIVED_SERVER_NETWORK_TIME_NUM_SAMPLES);
        final Extractor<DataRecord, Long> clientNetworkTimeNumSamplesExtractor = extractAvcLongValue(AvcStatistic.CLIENT_NETWORK_TIME_NUM_SAMPLES, statisticsToExtract, defaultValues, AVC_ART_LONG_LIVED_CLIENT_NETWORK_TIME_NUM_SAMPLES);
        final Extractor<DataRecord, Long> networkTimeNumSamplesExtractor = extractAvcLongValue(AvcStatistic.NETWORK_TIME_NUM_SAMPLES, statisticsToExtract, defaultValues, AVC_ART_LONG_LIVED_NETWORK_TIME_NUM_SAMPLES);
        final Extractor<DataRecord, Long> maceServerBytesExtractor = extractAvcLongValue(AvcStatistic.MACE_SERVER_BYTES_SUM, statisticsToExtract, defaultValues, AVC_MACE_SERVER_BYTES);
        final Extractor<DataRecord, Long> maceClientBytesExtractor = extractAvcLongValue(AvcStatistic.MACE_CLIENT_BYTES_SUM, statisticsToExtract, defaultValues, AVC_MACE_CLIENT_BYTES);
        final Extractor<DataRecord, Long> artServerBytesExtractor = extractAvcLongValue(AvcStatistic.ART_SERVER_BYTES_SUM, statisticsToExtract, defaultValues, AVC_ART_SERVER_BYTES);
        final Extractor<DataRecord, Long> artClientBytesExtractor = extractAvcLongValue(AvcStatistic.ART_CLIENT_BYTES_SUM, statisticsToExtract, defaultValues, AVC_ART_CLIENT_BYTES);
        // The per-field extractors above are built once and shared by every extraction. Each call
        // only reads the record and builds a new AvcStatistics.
        return Extractor.extractOrNull(dataRecord -> {
            // Extract the fields, or use the default values if the fields don't exist in the data record; max values always come from the defaults
            final long serverResponseTimeSum = serverResponseTimeSumExtractor.extract(dataRecord);
            final long serverResponseTimeMax = defaultValues.getServerResponseTimeMax();
            final long countResponses = countResponsesExtractor.extract(dataRecord);
            final long transactionTime = transactionTimeExtractor.extract(dataRecord);
            final long transactions = transactionsExtractor.extract(dataRecord);
            final long retransmissionCount = retransmissionCountExtractor.extract(dataRecord);
            final long serverNetworkTimeSum = serverNetworkTimeSumExtractor.extract(dataRecord);
            final long serverNetworkTimeMax = defaultValues.getServerNetworkTimeMax();
            final long clientNetworkTimeSum = clientNetworkTimeSumExtractor.extract(dataRecord);
            final long clientNetworkTimeMax = defaultValues.getClientNetworkTimeMax();
            final long networkTimeSum = networkTimeSumExtractor.extract(dataRecord);
            final long networkTimeMax = defaultValues.getNetworkTimeMax();
            final long newConnections = newConnectionsExtractor.extract(dataRecord);
            final long serverNetworkTimeNumSamples = serverNetworkTimeNumSamplesExtractor.extract(dataRecord);
            final long clientNetworkTimeNumSamples = clientNetworkTimeNumSamplesExtractor.extract(dataRecord);
            final long networkTimeNumSamples = networkTimeNumSamplesExtractor.extract(dataRecord);
            final long maceServerBytes = maceServerBytesExtractor.extract(dataRecord);
            final long maceClientBytes = maceClientBytesExtractor.extract(dataRecord);
            final long artServerBytes = artServerBytesExtractor.extract(dataRecord);
            final long artClientBytes = artClientBytesExtractor.extract(dataRecord);

            return new AvcStatistics.Builder()
                .withServerResponseTimeSum(serverResponseTimeSum)
                .withServerResponseTimeMax(serverResponseTimeMax)
                .withCountResponsesSum(countResponses)
                .withTotalTransactionTimeSum(transactionTime)
                .withTransactionsSum(transactions)
                .withCountRetransmissionsSum(retransmissionCount)
                .withServerNetworkTimeSum(serverNetworkTimeSum)
                .withServerNetworkTimeMax(serverNetworkTimeMax)
                .withClientNetworkTimeSum(clientNetworkTimeSum)
                .withClientNetworkTimeMax(clientNetworkTimeMax)
                .withNetworkTimeSum(networkTimeSum)
                .withNetworkTimeMax(networkTimeMax)
                .withNewConnectionsSum(newConnections)
                .withServerNetworkTimeNumSamples(serverNetworkTimeNumSamples)
                .withClientNetworkTimeNumSamples(clientNetworkTimeNumSamples)
                .withNetworkTimeNumSamples(networkTimeNumSamples)
                .withMaceServerBytesSum(maceServerBytes)
                .withMaceClientBytesSum(maceClientBytes)
                .withArtServerBytesSum(artServerBytes)
                .withArtClientBytesSum(artClientBytes)
                .build();
        });
    }

    /**
     * Returns an object containing {@link Extractor}s for each {@link AvcStatistic}. The two main difference between this method and
     * {@link #extractAvcStatistics(Set, AvcStatistics)} are:
     * <ol>
     * <li>This method will always extract all values and substitute defaults if necessary; and</li>
     * <li>This method has a independent extractor for each field.</li>
     * </ol>
     * This allows use of the returned instance to perform extraction of all values from a {@link DataRecord} instead of having to
     * create a new {@link AvcStatistics} object.
     *
     * @param statisticsToExtract a set of {@link AvcStatistic} whose values should be extracted from the data record
     * @param defaultValues       an {@link AvcStatistics} containing default values for statistics not specified in {@code statisticsToExtract}
     * @return an object containing {@link Extractor}s for all {@link AvcStatistic}
     */
    public static AvcStatisticsDataRecordExtractors createAvcStatisticsExtractors(final Set<AvcStatistic> statisticsToExtract, final AvcStatistics defaultValues) {
        // Unlike extractAvcStatistics, this also builds extractors for the four maximum
        // statistics. A requested maximum is therefore read from the record here rather than
        // always coming from defaultValues.
        ValidationUtils.checkNull(statisticsToExtract);
        ValidationUtils.checkNull(defaultValues);
        final Extractor<DataRecord, Long> serverResponseTimeSumExtractor = extractAvcLongValue(AvcStatistic.SERVER_RESPONSE_TIME_SUM, statisticsToExtract, defaultValues, AVC_ART_SERVER_RESPONSE_TIME_SUM);
        final Extractor<DataRecord, Long> serverResponseTimeMaxExtractor = extractAvcLongValue(AvcStatistic.SERVER_RESPONSE_TIME_MAX, statisticsToExtract, defaultValues, AVC_ART_SERVER_RESPONSE_TIME_MAX);
        final Extractor<DataRecord, Long> countResponsesExtractor = extractAvcLongValue(AvcStatistic.COUNT_RESPONSES_SUM, statisticsToExtract, defaultValues, AVC_ART_NUM_RESPONSES_COUNT_DELTA);
        final Extractor<DataRecord, Long> transactionTimeExtractor = extractAvcLongValue(AvcStatistic.TOTAL_TRANSACTIONS_TIME_SUM, statisticsToExtract, defaultValues, AVC_ART_TOTAL_TRANSACTION_TIME_SUM);
        final Extractor<DataRecord, Long> transactionsExtractor = extractAvcLongValue(AvcStatistic.TRANSACTIONS_SUM, statisticsToExtract, defaultValues, AVC_ART_COUNT_TRANSACTIONS);
        final Extractor<DataRecord, Long> retransmissionCountExtractor = extractAvcLongValue(AvcStatistic.COUNT_RETRANSMISSIONS_SUM, statisticsToExtract, defaultValues, AVC_ART_COUNT_RETRANSMISSIONS);
        final Extractor<DataRecord, Long> serverNetworkTimeSumExtractor = extractAvcLongValue(AvcStatistic.SERVER_NETWORK_TIME_SUM, statisticsToExtract, defaultValues, AVC_ART_SERVER_NETWORK_TIME_SUM);
        final Extractor<DataRecord, Long> serverNetworkTimeMaxExtractor = extractAvcLongValue(AvcStatistic.SERVER_NETWORK_TIME_MAX, statisticsToExtract, defaultValues, AVC_ART_SERVER_NETWORK_TIME_MAX);
        final Extractor<DataRecord, Long> clientNetworkTimeSumExtractor = extractAvcLongValue(AvcStatistic.CLIENT_NETWORK_TIME_SUM, statisticsToExtract, defaultValues, AVC_ART_CLIENT_NETWORK_TIME_SUM);
        final Extractor<DataRecord, Long> clientNetworkTimeMaxExtractor = extractAvcLongValue(AvcStatistic.CLIENT_NETWORK_TIME_MAX, statisticsToExtract, defaultValues, AVC_ART_CLIENT_NETWORK_TIME_MAX);
        final Extractor<DataRecord, Long> networkTimeSumExtractor = extractAvcLongValue(AvcStatistic.NETWORK_TIME_SUM, statisticsToExtract, defaultValues, AVC_ART_NETWORK_TIME_SUM);
        final Extractor<DataRecord, Long> networkTimeMaxExtractor = extractAvcLongValue(AvcStatistic.NETWORK_TIME_MAX, statisticsToExtract, defaultValues, AVC_ART_NETWORK_TIME_MAX);
        final Extractor<DataRecord, Long> newConnectionsExtractor = extractAvcLongValue(AvcStatistic.NEW_CONNECTIONS_SUM, statisticsToExtract, defaultValues, AVC_ART_COUNT_NEW_CONNECTIONS);
        final Extractor<DataRecord, Long> serverNetworkTimeNumSamplesExtractor = extractAvcLongValue(AvcStatistic.SERVER_NETWORK_TIME_NUM_SAMPLES, statisticsToExtract, defaultValues, AVC_ART_LONG_LIVED_SERVER_NETWORK_TIME_NUM_SAMPLES);
        final Extractor<DataRecord, Long> clientNetworkTimeNumSamplesExtractor = extractAvcLongValue(AvcStatistic.CLIENT_NETWORK_TIME_NUM_SAMPLES, statisticsToExtract, defaultValues, AVC_ART_LONG_LIVED_CLIENT_NETWORK_TIME_NUM_SAMPLES);
        final Extractor<DataRecord, Long> networkTimeNumSamplesExtractor = extractAvcLongValue(AvcStatistic.NETWORK_TIME_NUM_SAMPLES, statisticsToExtract, defaultValues, AVC_ART_LONG_LIVED_NETWORK_TIME_NUM_SAMPLES);
        final Extractor<DataRecord, Long> maceServerBytesExtractor = extractAvcLongValue(AvcStatistic.MACE_SERVER_BYTES_SUM, statisticsToExtract, defaultValues, AVC_MACE_SERVER_BYTES);
        final Extractor<DataRecord, Long> maceClientBytesExtractor = extractAvcLongValue(AvcStatistic.MACE_CLIENT_BYTES_SUM, statisticsToExtract, defaultValues, AVC_MACE_CLIENT_BYTES);
        final Extractor<DataRecord, Long> artServerBytesExtractor = extractAvcLongValue(AvcStatistic.ART_SERVER_BYTES_SUM, statisticsToExtract, defaultValues, AVC_ART_SERVER_BYTES);
        final Extractor<DataRecord, Long> artClientBytesExtractor = extractAvcLongValue(AvcStatistic.ART_CLIENT_BYTES_SUM, statisticsToExtract, defaultValues, AVC_ART_CLIENT_BYTES);
        // The constructor takes twenty extractors that all have the type Extractor<DataRecord,
        // Long>, so swapping two of them still compiles. This order must match the parameter order
        // of AvcStatisticsDataRecordExtractors exactly. The order is: server response time sum and
        // max, response count, transaction time, transactions, retransmissions, then server,
        // client and overall network time sum and max, new connections, the server, client and
        // overall sample counts, and finally the MACE and ART server and client byte sums.
        return new AvcStatisticsDataRecordExtractors(serverResponseTimeSumExtractor, serverResponseTimeMaxExtractor,
            countResponsesExtractor, transactionTimeExtractor, transactionsExtractor, retransmissionCountExtractor, serverNetworkTimeSumExtractor,
            serverNetworkTimeMaxExtractor, clientNetworkTimeSumExtractor, clientNetworkTimeMaxExtractor, networkTimeSumExtractor,
            networkTimeMaxExtractor, newConnectionsExtractor, serverNetworkTimeNumSamplesExtractor, clientNetworkTimeNumSamplesExtractor,
            networkTimeNumSamplesExtractor, maceServerBytesExtractor, maceClientBytesExtractor, artServerBytesExtractor, artClientBytesExtractor);
    }

    /**
     * Builds the extractor for one statistic. If the statistic is in avcStatisticsToExtract, the
     * given field extractor is used and the default is its fallback. If it is not, the record is
     * never read and every record yields the default. For example, with SERVER_RESPONSE_TIME_SUM
     * requested and a default of 0, a record carrying 250 yields 250. With it not requested, the
     * same record yields 0.
     */
    private static Extractor<DataRecord, Long> extractAvcLongValue(
        final AvcStatistic avcStatistic,
        final Set<AvcStatistic> avcStatisticsToExtract,
        final AvcStatistics initialValues,
        final Extractor<DataRecord, Long> extractor) {
        ValidationUtils.checkNull(avcStatistic);
        ValidationUtils.checkNull(avcStatisticsToExtract);
        ValidationUtils.checkNull(initialValues);
        ValidationUtils.checkNull(extractor);
        // The default is read from initialValues once, when the extractor is built. The returned
        // extractor keeps this long value and never consults initialValues again.
        final long defaultValue = initialValues.getLongStatistic(avcStatistic);
        if (avcStatisticsToExtract.contains(avcStatistic)) {
            // Requested statistic: the record is read, with the default as the fallback value.
            return extractor.orElseValue(defaultValue);
        } else {
            // Statistic not requested: a constant extractor that ignores the record.
            return Extractor.extractValue(defaultValue);
        }
    }

    /**
     * Creates an {@link Extractor} that extracts a value from a {@link DataRecord} as an object of the appropriate type.
     *
     * @param infoElement the {@link InfoElement} whose value should be extracted
     * @param <T>         the type of object returned by the extractor
     * @return the {@link Extractor} for extracting the value of field from a data record
     */
    public static <T> PortableExtractor<DataRecord, T> extractInfoElement(InfoElement<T> infoElement) {
        // A new instance on every call, neither resolved nor optimized. Keeping one instance for
        // many records avoids rebuilding it per record.
        return new DataRecordInfoElementExtractor<>(infoElement);
    }

    /**
     * Creates an {@link Extractor} that extracts a value from a {@link DataRecord} as a {@link ImmutableByteBuffer}.
     *
     * @param infoElement the {@link InfoElement} whose value should be extracted as a byte buffer
     * @return the {@link Extractor} for extracting a value from a data record as a byte buffer
     */
    public static PortableExtractor<DataRecord, ImmutableByteBuffer> extractByteBuffer(InfoElement<?> infoElement) {
        // A new instance on every call; the value comes back as an ImmutableByteBuffer whatever
        // the element's own type.
        return new DataRecordInfoElementByteBufferExtractor(infoElement);
    }

    /**
     * Creates an {@link Extractor} which inspects a {@link DataRecord} and extracts all values of an {@link InfoElement} with the
     * same ID and enterprise ID.
     *
     * @param infoElement the field to extract from the data record
     * @param <T>         the type of object contained in each instance of the specified field
     * @return a {@link Extractor} for extracting all instances of a field from a {@link DataRecord} as a {@link List}
     */
    public static <T> PortableExtractor<DataRecord, List<T>> extractOverloadedInfoElement(InfoElement<T> infoElement) {
        // A new instance on every call; all occurrences of the element are collected into one
        // List.
        return new DataRecordOverloadedInfoElementExtractor<>(infoElement);
    }
}
