package com.melritix.lanet.commons.core.tech.flow.extractor;

import cern.colt.map.OpenIntIntHashMap;
import cern.colt.map.OpenIntObjectHashMap;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.service.ServiceMap;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorSids;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.devicestore.InterfaceInfoHelper;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoLookup;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.IpAddressPort;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.Algorithms;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultShortValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.Layer2OverlayNetworkEncapsulationTypes;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.ParsedLayer2SegmentIdField;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsType;
import com.melritix.lanet.commons.core.site.resolver.ChainedSiteResolver;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.site.resolver.SpecialSiteResolver;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.PollingStatus;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.poller.domain.SnmpPollErrorCode;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.Pfrv3FieldsToLaSemanticsMapper;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static builders and converters for field extractors. Tuple arguments are cast slot by slot, so a
 * slot of the wrong type throws ClassCastException, and a null slot that is unboxed throws
 * NullPointerException.
 */
public final class DataRecordFieldExtractorDefinitions {

    private static final Logger LOGGER = LogManager.getLogger();

    private enum FunctionIdentities {
        LONG_PAIR_SECOND_MINUS_FIRST,
        FLOAT_PAIR_FIRST_DIVIDED_BY_SECOND,
        DATA_RECORD_GET_EXPORTER_ID,
        DATA_RECORD_GET_FLOW_VERSION,
        DATA_RECORD_GET_TIME_MILLIS,
        DATA_RECORD_GET_SYSTEM_TIME_MILLIS,
        DATA_RECORD_GET_SYSTEM_UPTIME_MILLIS,
        IS_FLOW_VERSION_IPFIX,
        CALCULATE_IPFIX_FIRST_SWITCHED_MILLIS,
        CALCULATE_NETFLOW_FIRST_SWITCHED_MILLIS,
        CALCULATE_NETFLOW_LAST_SWITCHED_MILLIS,
        CALCULATE_BIT_RATE_PER_MILLI,
        CALCULATE_PACKET_RATE_PER_MILLI,
        PROTOCOL_VERSION_TO_CASE_INDEXES,
        SWITCH_DEST_ADDRESS_BY_PROTOCOL_VERSION,
        TCP_FLAGS_BYTE_TO_TCP_FLAGS_VALUE,
        UNSIGNED_BYTE_TO_NF_DATA_DIRECTION,
        DSCP_TO_APP_GROUP_NAME,
        DSCP_BYTE_TO_TOS_BYTE,
        TOS_BYTE_TO_DSCP_BYTE,
        DSCP_VALUE_TO_DSCP,
        PROTOCOL_VALUE_TO_PROTOCOL,
        PROTOCOL_VALUE_TO_STANDARD_IP_PROTOCOL,
        IS_VALID_MEDIANET_UINT,
        IS_VALID_MEDIANET_PACKET_lOSS,
        UNSIGNED_BYTE_TO_POLLING_STATUS,
        DATA_RECORD_HAS_INFO_ELEMENT,
        GET_ADJUSTED_INPUT_INTERFACE_INDEX,
        GET_ADJUSTED_OUTPUT_INTERFACE_INDEX,
        ADJUST_AVC_TIME_SUM_COUNT_PAIR,
        IS_BYTE_BUFFER_HTTP_HOST,
        EXTRACT_AVERAGE_METRIC,
        IS_BYTE_BUFFER_SSL_COMMON_NAME,
        PARSED_LAYER2_SEGMENT_ID_FIELD_IS_VLAN,
        PARSED_LAYER2_SEGMENT_ID_FIELD_GET_SEGMENT_IDENTIFIER,
        STRING_TO_APPLICATION_SOURCE_TYPE,
        APPLICATION_NAME_TYPE_PAIR_TO_DERIVED_APPLICATION,
        APPLICATION_NAME_TO_DERIVED_APPLICATION,
        IS_APPLICATION_NAME_CLASSIFIED,
        DEVICE_POLL_WAS_SUCCESSFUL,
        IP_ADDRESS_PORT_PAIR_TO_IP_ADDRESS_PORT,
        IS_RTP_APPLICATION_BY_ENGINE_ID_AND_RTP_SSRC,
        DEVICE_INTERFACE_TO_INTERFACE_INFO,
        INTERFACE_INFO_TO_INTERFACE_NAME,
        INTERFACE_INFO_TO_INTERFACE_ABBREVIATION,
        OUT_INTERFACE_INDEX_AND_BORDER_ROUTER_IPV4_ADDRESS_TO_SERVICE_PROVIDER,
        EXPORTER_ID_TO_SITE_NAME,
        SOURCE_IPV4_ADDRESS_AND_DEVICE_SERIAL_TO_SOURCE_SITE_NAME,
        DEST_IPV4_ADDRESS_AND_NEXT_HOP_ADDRESS_TO_DEST_SITE_NAME,
        DEVICE_SERIAL_TO_SITE_NAME,
        WAN_INTERFACE_ADDRESS_TO_SITE_NAME,
        SSID_FROM_MAPPED_SSID_ID,
        IS_VALID_LONG
    }

    private static Extractor buildDestSiteNameExtractorWithSpecialResolver(ServiceMap services) {
        // The resolver is fetched from the service map once at build time, not per record.
        SiteResolver originalSiteResolver = services.get(FieldExtractorSids.SITE_RESOLVER_SID);
        // The configured resolver and its chain are built once, when the extractor is built, and
        // are then shared by every record.
        SiteResolver siteResolver = new ChainedSiteResolver(originalSiteResolver, new SpecialSiteResolver());
        return Extractor.extractOrNull(addressNextHop ->
                siteResolver.resolveDestSiteName((Ipv4Address) addressNextHop.getFirst(),
                        (Ipv4Address) addressNextHop.getSecond()));
    }

    private static Extractor buildDestSiteNameExtractor(ServiceMap services) {
        SiteResolver siteResolver = services.get(FieldExtractorSids.SITE_RESOLVER_SID);
        return Extractor.extractOrNull(addressNextHop ->
                siteResolver.resolveDestSiteName((Ipv4Address) addressNextHop.getFirst(),
                (Ipv4Address) addressNextHop.getSecond()));
    }

    private static Extractor buildSourceSiteNameExtractorWithSpecialResolver(ServiceMap services) {
        SiteResolver originalSiteResolver = services.get(FieldExtractorSids.SITE_RESOLVER_SID);
        SiteResolver siteResolver = new ChainedSiteResolver(originalSiteResolver, new SpecialSiteResolver());
        return Extractor.extractOrNull(addressSerial ->
                siteResolver.resolveSourceSiteName((Ipv4Address) addressSerial.getFirst(),
                        (DeviceSerial) addressSerial.getSecond()));
    }

    private static Extractor buildSourceSiteNameExtractor(ServiceMap services) {
        SiteResolver siteResolver = services.get(FieldExtractorSids.SITE_RESOLVER_SID);
        return Extractor.extractOrNull(addressSerial ->
                siteResolver.resolveSourceSiteName((Ipv4Address) addressSerial.getFirst(),
                (DeviceSerial) addressSerial.getSecond()));
    }

    private static Extractor buildSiteExtractorFromMapper(ServiceMap services) {
        Pfrv3FieldsToLaSemanticsMapper mapper = services.get(FieldExtractorSids.PFRV3_FIELDS_TO_LA_SEMANTICS_MAPPER_SID);
        return Extractor.extractOrNull(mapper::resolveSite);
    }

    private static Extractor buildServiceProviderExtractor(ServiceMap services) {
        Pfrv3FieldsToLaSemanticsMapper mapper = services.get(FieldExtractorSids.PFRV3_FIELDS_TO_LA_SEMANTICS_MAPPER_SID);
        return Extractor.extractOrNull(interfaceAddress ->
                mapper.resolveServiceProvider((UnsignedInteger) interfaceAddress.getFirst(),
                        (Ipv4Address) interfaceAddress.getSecond()));
    }

    private static Extractor buildInterfaceInfoExtractor(ServiceMap services) {
        InterfaceInfoLookup interfaceInfoLookup = services.get(FieldExtractorSids.INTERFACE_INFO_LOOKUP_SID);
        return Extractor.extractOrNull(pair ->
                interfaceInfoLookup.lookup((DeviceSerial) pair.getFirst(), (int) ((Long) pair.getSecond()).longValue()));
    }

    private static Boolean isRtpByEngineIdAndSsrc(ImmutablePair engineIdSsrc) {
        // True only when the engine id byte is 0 and the SSRC is non-zero; a null slot throws on
        // unboxing.
        return (((Byte) engineIdSsrc.getFirst()) == 0x00) && ((Long) engineIdSsrc.getSecond()) != 0L;
    }

    private static IpAddressPort toIpAddressPort(ImmutablePair addressPort) {
        return new IpAddressPort((IpAddress) addressPort.getFirst(), (Integer) addressPort.getSecond());
    }

    private static Boolean isDevicePollSuccessful(DataRecord datarecord) {
        // If none of these three elements is present, the record is not device poll data, so the
        // answer is null rather than true or false.
        if (!datarecord.hasInfoElementId(SnmpInfoElements.CPM_CPU_TOTAL_1MIN_REV.getId())
                && !datarecord.hasInfoElementId(SnmpInfoElements.DEVICE_POLL_ERROR.getId())
                && !datarecord.hasInfoElementId(SnmpInfoElements.DEVICE_MEMORY_POOL_USED_PCT.getId())) {
            return null;
        }
        try {
            Integer value = datarecord.readFieldValueOrNull(SnmpInfoElements.DEVICE_POLL_ERROR);
            // The null check must come first, because comparing a null Integer would throw on
            // unboxing. Only a reported device-down code counts as failure; a missing or any other
            // error code counts as success.
            return (value == null || value != SnmpPollErrorCode.DEVICE_DOWN_ERROR.getValue());
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to get int value from device availability data record", e);
        }
        return null;
    }

    /**
     * The arguments are in the reverse order of the DerivedApplication constructor, which takes
     * the name first.
     */
    private static DerivedApplication toDerivedApplication(ApplicationSourceType applicationSourceType, String name) {
        return new DerivedApplication(name, applicationSourceType);
    }

    private static DerivedApplication pairToDerivedApplication(ImmutablePair pair) {
        // The pair must hold the name first and the source type second.
        return new DerivedApplication((String) pair.getFirst(), (ApplicationSourceType) pair.getSecond());
    }

    private static ApplicationSourceType parseApplicationSourceType(String sourceTypeString) {
        try {
            // An unrecognised name yields null instead of an exception.
            return ApplicationSourceType.valueOf(sourceTypeString);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Boolean hasInfoElementForVersion(InfoElement ipfixInfoElement, InfoElement netflowInfoElement, DataRecord record) {
        // IPFIX records use the first element, all other versions the second. A null element for
        // the chosen version yields false.
        InfoElement<?> ie = (record.getFlowVersion() == FlowVersion.IPFIX) ? ipfixInfoElement : netflowInfoElement;
        return (ie != null) && record.hasInfoElementId(ie.getId());
    }

    private static PollingStatus toPollingStatus(UnsignedByte value) {
        return PollingStatus.fromByte(value.getUnsignedValue());
    }

    private static Boolean isVxlanField(ParsedLayer2SegmentIdField field) {
        return field.getEncapsulationType() == Layer2OverlayNetworkEncapsulationTypes.VXLAN.getValue();
    }

    private static Boolean isSslCommonNameBuffer(ByteBuffer buffer) {
        // Only a prefix match is checked; the rest of the buffer is not examined.
        return buffer.startsWith(NetFlowEntryBusinessLogic.SSL_COMMON_NAME_PATTERN);
    }

    private static Boolean isHttpHostBuffer(ByteBuffer buffer) {
        return buffer.startsWith(NetFlowEntryBusinessLogic.HTTP_HOST_PATTERN);
    }

    /**
     * Compute metric/count to find average value.
     *
     * Null is returned if the metric or the count is missing, or if the count is 0.
     *
     * @return the average value, or null if it can't be computed
     */
    private static Double computeAverage(ImmutablePair metricPair) {
        final Number metric = (Number) metricPair.getFirst();
        final Number countField = (Number) metricPair.getSecond();

        // The zero check uses longValue(), so a fractional count below 1 (e.g. 0.5) is treated as
        // zero and yields null. Example: metric 300 and count 4 give 75.0.
        if (metric != null && countField != null && countField.longValue() != 0) {
            return metric.doubleValue() / countField.doubleValue();
        }
        return null;
    }

    private static ImmutablePair adjustAvcTimeSumCount(ImmutablePair pair) {
        final Long first;
        final Long second;
        // The pair is adjusted only when both values are present; otherwise the same pair instance
        // is returned unchanged. The first value is kept and only the count is replaced.
        if ((first = (Long) pair.getFirst()) != null) {
            if ((second = (Long) pair.getSecond()) != null) {
                final long count = NFUtils.adjustAvcCount(first, second);
                return new ImmutablePair(first, count);
            }
        }
        return pair;
    }

    private static Boolean isValidMedianetUint(UnsignedInteger value) {
        // Returns false for a value equal to -1 or 65535; every other value is accepted.
        return value.getUnsignedValue() != -1 && value.getUnsignedValue() != 65535;
    }

    private static Boolean isValidUnsignedInt(UnsignedInteger value) {
        // Same as the Medianet check, but only -1 is rejected.
        return value.getUnsignedValue() != -1;
    }

    private static UnsignedInteger adjustOutputInterfaceIndex(Map deviceSerialToInterfaceInfoMap,
                                                              Map deviceSerialToIpAddressesMap,
                                                              ImmutableTriple triple) {
        final UnsignedInteger originalIndex = (UnsignedInteger) triple.getFirst();
        final Ipv4Address destIp = (Ipv4Address) triple.getSecond();
        final DeviceSerial deviceSerial = (DeviceSerial) triple.getThird();
        // The original index is kept when the destination address or serial is null, or when
        // either per-device map has no entry for the serial. The lookup uses the destination
        // address, unlike the input variant.
        if (destIp != null && deviceSerial != null) {
            // Both maps are keyed by DeviceSerial; their values must be OpenIntObjectHashMap and
            // OpenIntIntHashMap, or the casts throw.
            final OpenIntObjectHashMap interfaceInfoMap = (OpenIntObjectHashMap) deviceSerialToInterfaceInfoMap.get(deviceSerial);
            if (interfaceInfoMap != null) {
                final OpenIntIntHashMap interfaceIpAddresses = (OpenIntIntHashMap) deviceSerialToIpAddressesMap.get(deviceSerial);
                if (interfaceIpAddresses != null) {
                    final int adjustedIndex = InterfaceInfoHelper.getInterfaceIndex(
                            originalIndex.getUnsignedValue(), interfaceIpAddresses, interfaceInfoMap, destIp.getValue()
                    );
                    return new UnsignedInteger(adjustedIndex);
                }
            }
        }
        return originalIndex;
    }

    private static UnsignedInteger adjustInputInterfaceIndex(Map deviceSerialToInterfaceInfoMap,
                                                             Map deviceSerialToIpAddressesMap,
                                                             ImmutableTriple triple) {
        final UnsignedInteger originalIndex = (UnsignedInteger) triple.getFirst();
        final Ipv4Address sourceIp = (Ipv4Address) triple.getSecond();
        final DeviceSerial deviceSerial = (DeviceSerial) triple.getThird();
        // Same fallback rules as the output variant, but the lookup uses the source address.
        if (sourceIp != null && deviceSerial != null) {
            final OpenIntObjectHashMap interfaceInfoMap = (OpenIntObjectHashMap) deviceSerialToInterfaceInfoMap.get(deviceSerial);
            if (interfaceInfoMap != null) {
                final OpenIntIntHashMap interfaceIpAddresses = (OpenIntIntHashMap) deviceSerialToIpAddressesMap.get(deviceSerial);
                if (interfaceIpAddresses != null) {
                    final int adjustedIndex = InterfaceInfoHelper.getInterfaceIndex(
                            originalIndex.getUnsignedValue(), interfaceIpAddresses, interfaceInfoMap, sourceIp.getValue()
                    );
                    return new UnsignedInteger(adjustedIndex);
                }
            }
        }
        return originalIndex;
    }

    private static StandardIpProtocol toStandardIpProtocol(UnsignedByte value) {
        // Protocol numbers with no standard constant map to null here, while toIpProtocol accepts
        // any value.
        return StandardIpProtocol.getEnumOrNullForValue(value.intValue());
    }

    private static IpProtocol toIpProtocol(UnsignedByte value) {
        return new IpProtocol(value.intValue());
    }

    private static Dscp toDscp(Byte value) {
        return Dscp.forValue(value);
    }

    private static Byte tosByteToDscpByte(Byte value) {
        // The 0xff mask stops sign extension before the shift, so TOS 0xB8 (byte -72) gives 0xB8
        // >> 2 = 46; without the mask the shift would give -18.
        return (byte) ((value & 0xff) >> 2);
    }

    private static Byte dscpByteToTosByte(Byte value) {
        // The cast keeps only the low 8 bits, so DSCP 46 becomes 184, stored as byte -72 (0xB8); a
        // value of 64 or more loses its high bits, e.g. 64 << 2 = 256 becomes 0.
        return (byte) (value << 2);
    }

    private static Extractor buildDscpToAppGroupExtractor(ServiceMap services) {
        ImmutableMap<Byte, String> dscpToAppGroup = services.get(FieldExtractorSids.DSCP_TO_APP_GROUP_NAME_SID);
        return GeneralExtractors.mapGet(dscpToAppGroup);
    }

    private static NFDataDirection toNfDataDirection(UnsignedByte value) {
        return NFDataDirection.getEnumFromFlowValue(value.getUnsignedValue());
    }

    private static Integer protocolVersionToCaseIndex(Byte protocolVersion) {
        // Unboxing a null Byte here throws. Version 4 maps to case 0 and version 6 to case 1;
        // every other version yields null.
        switch (protocolVersion) {
            case 4:
                return 0;
            case 6:
                return 1;
            default:
                return null;
        }
    }

    private static String lookupSsid(ImmutableMap devicesOptionsTypesMap, FlowOptionsType flowOptionsType,
                                     ImmutablePair pair) {
        ExporterId exporterId = (ExporterId)pair.getFirst();
        // The outer map is keyed by exporter and the inner map by FFDefaultShortValue, so the SSID
        // id is wrapped before lookup. Null is returned when the exporter, entry or value is
        // missing; a found value is trimmed.
        final Map<Object, NetFlowEntry> nfEntryMap = (Map<Object, NetFlowEntry>) devicesOptionsTypesMap.get(exporterId);
        if (nfEntryMap != null) {
            UnsignedShort ssidId = (UnsignedShort)pair.getSecond();
            final NetFlowEntry nfEntry = nfEntryMap.get(new FFDefaultShortValue(ssidId.getUnsignedValue()));
            if (nfEntry != null) {
                final String ssid = (String) flowOptionsType.getFlowOptionsTypeValueProcessor().getValue(nfEntry);
                if (ssid != null) {
                    return ssid.trim();
                }
            }
        }
        return null;
    }

    private static Double computePacketRate(ImmutablePair pair) {
        return Algorithms.computePacketRate((Long) pair.getFirst(), (Long) pair.getSecond());
    }

    private static Float computeBitRate(ImmutablePair pair) {
        long bytes = (Long) pair.getFirst();
        long duration = (Long) pair.getSecond();
        // A zero or negative duration yields 0 instead of dividing. A null in either slot throws
        // on unboxing.
        return duration > 0L ? NFUtils.computeBitRate(bytes, duration) : 0f;
    }

    private static Long firstPlusSecondMinusThird(ImmutableTriple t) {
        // The difference is computed first. Example: 1000 + (500 - 200) = 1300.
        return (Long) t.getFirst() + ((Long) t.getSecond() - (Long) t.getThird());
    }

    private static Long firstPlusSecondMinusThirdSecondVariant(ImmutableTriple t) {
        return (Long) t.getFirst() + ((Long) t.getSecond() - (Long) t.getThird());
    }

    private static Long firstMinusDiffOfThirdAndSecond(ImmutableTriple t) {
        // Example: 1000 - (700 - 500) = 800.
        return (Long) t.getFirst() - ((Long) t.getThird() - (Long) t.getSecond());
    }

    private static Boolean isIpfix(FlowVersion version) {
        return version == FlowVersion.IPFIX;
    }

    private static Long getSystemUptimeMillis(DataRecord record) {
        return record.getSystemUptimeMillis();
    }

    private static Long getSystemTimeMillis(DataRecord record) {
        return record.getSystemTimeMillis();
    }

    private static Long getTimeMillis(DataRecord record) {
        return record.getTimeMillis();
    }

    private static FlowVersion getFlowVersion(DataRecord record) {
        return record.getFlowVersion();
    }

    private static Long secondMinusFirst(ImmutablePair pair) {
        // Example: pair (100, 350) gives 250; the result is negative when the second value is
        // smaller.
        return (Long) pair.getSecond() - (Long) pair.getFirst();
    }

}
