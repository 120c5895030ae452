package com.melritix.lanet.commons.core.tech.flow.extractor;

import cern.colt.map.OpenIntIntHashMap;
import cern.colt.map.OpenIntObjectHashMap;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.function.SerializableFunction;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.service.ServiceMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorDefinition;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorSids;
import com.melritix.lanet.common.core.netflow.report.field.PortableFieldExtractorDefinition;
import com.melritix.lanet.common.core.netflow.report.field.dep.Dep;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsType;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsTypeManager;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.wan.WanInterfaceResolver;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsDevicesQueryResult;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Reusable DataRecord extractor definitions; fields reference earlier fields, so keep dependencies
 * declared above their users.
 */
public final class DataRecordFieldExtractorDefinitions {
    private DataRecordFieldExtractorDefinitions() {}

    public static final PortableFieldExtractorDefinition<DataRecord, ExporterId> EXPORTER_ID_FROM_RECORD = PortableFieldExtractorDefinition.extractOrNull(DataRecord::getExporterId,
            DataRecordFieldExtractorDefinitions.FunctionIdentities.DATA_RECORD_GET_EXPORTER_ID, false);
    public static final PortableFieldExtractorDefinition<DataRecord, DeviceSerial> DEVICE_SERIAL = DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_ANY.andThen(GeneralFieldExtractorDefinitions.EXPORTER_ID_TO_DEVICE_SERIAL);
    public static final PortableFieldExtractorDefinition<DataRecord, String> WIRELESS_SSID = extractInfoElement(SnmpInfoElements.WIRELESS_SSID).andThen(GeneralFieldExtractorDefinitions.TRIM_SPACES);
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedShort> WLAN_SSID_ID = extractInfoElement(SnmpInfoElements.WLAN_SSID_ID);
    public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> SOURCE_IPV4_ADDRESS = extractInfoElement(SnmpInfoElements.IPV4_SRC_ADDR);
    public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> DEST_IPV4_ADDRESS = extractInfoElement(SnmpInfoElements.IPV4_DST_ADDR);
    public static final PortableFieldExtractorDefinition<DataRecord, Ipv4Address> NEXT_HOP_IPV4_ADDRESS = extractInfoElement(SnmpInfoElements.IPV4_NEXT_HOP);
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedInteger> IN_INTERFACE_INDEX = extractInfoElement(SnmpInfoElements.INTERFACE_INDEX);
    /**
     * The WAN resolver takes an Integer index, so the unsigned index is narrowed before being
     * paired with the device serial.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, Integer> IN_INTERFACE_INDEX_SIGNED_TRUNCATED = DataRecordFieldExtractorDefinitions.IN_INTERFACE_INDEX.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_INTEGER_TRUNCATED);
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedInteger> OUT_INTERFACE_INDEX = extractInfoElement(SnmpInfoElements.OUTPUT_SNMP);
    public static final PortableFieldExtractorDefinition<DataRecord, Integer> OUT_INTERFACE_INDEX_SIGNED_TRUNCATED = DataRecordFieldExtractorDefinitions.OUT_INTERFACE_INDEX.andThen(GeneralFieldExtractorDefinitions.UNSIGNED_INTEGER_TO_INTEGER_TRUNCATED);
    public static final FieldExtractorDefinition<DataRecord, String> DEST_SITE_NAME = FieldExtractorDefinition.pairRO(DataRecordFieldExtractorDefinitions.DEST_SITE_ID_OR_IP_ADDRESS.andThen(GeneralFieldExtractorDefinitions.IP_ADDRESS_TO_IPV4_ADDRESS), DataRecordFieldExtractorDefinitions.NEXT_HOP_IPV4_ADDRESS).andThen(DataRecordFieldExtractorDefinitions.DEST_IPV4_ADDRESS_AND_NEXT_HOP_ADDRESS_TO_DEST_SITE_NAME);
    /**
     * Same lookup as DEST_SITE_NAME, but a failed lookup gives "Unknown" instead of nothing.
     */
    public static final FieldExtractorDefinition<DataRecord, String> DEST_SITE_NAME_OR_INTERNET_UNKNOWN = FieldExtractorDefinition.pairRO(DataRecordFieldExtractorDefinitions.DEST_SITE_ID_OR_IP_ADDRESS.andThen(GeneralFieldExtractorDefinitions.IP_ADDRESS_TO_IPV4_ADDRESS), DataRecordFieldExtractorDefinitions.NEXT_HOP_IPV4_ADDRESS).andThen(DataRecordFieldExtractorDefinitions.DEST_IPV4_ADDRESS_AND_NEXT_HOP_ADDRESS_TO_DEST_SITE_NAME_OR_INTERNET_UNKNOWN).orElseValue("Unknown");
    /**
     * Declared above EXPORTER_SITE_NAME because static fields are initialised in text order, and a
     * definition declared below its user would still be null when that user is built.
     */
    private static final FieldExtractorDefinition<DeviceSerial, String> DEVICE_SERIAL_TO_SITE_NAME = FieldExtractorDefinition.forFactory((SerializableFunction & Serializable) given0 -> _lambda$static$aa575d25$1((ServiceMap) given0),
            FunctionIdentities.DEVICE_SERIAL_TO_SITE_NAME, FieldExtractorSids.WAN_SERVICE_SID);
    private static final FieldExtractorDefinition<Ipv4Address, String> WAN_INTERFACE_ADDRESS_TO_SITE_NAME = FieldExtractorDefinition.forFactory((SerializableFunction & Serializable) given0 -> _lambda$static$89c61f9b$1((ServiceMap) given0),
            FunctionIdentities.WAN_INTERFACE_ADDRESS_TO_SITE_NAME, FieldExtractorSids.WAN_SERVICE_SID);

    /**
     * Order matters: the site carried in the record wins, the WAN service lookup by device serial
     * runs only if that fails, and "Unknown" is used when both yield nothing.
     */
    public static final FieldExtractorDefinition<DataRecord, String> EXPORTER_SITE_NAME = FieldExtractorDefinition.firstSuccessful(extractInfoElement(SnmpInfoElements.LIVEACTION_EXPORTER_SITE), DataRecordFieldExtractorDefinitions.DEVICE_SERIAL.andThen(DEVICE_SERIAL_TO_SITE_NAME)).orElseValue("Unknown");
    /**
     * The invalid next-hop value is filtered out before the WAN lookup, so it never reaches the
     * service and ends as "Unknown".
     */
    public static final FieldExtractorDefinition<DataRecord, String> NEXT_HOP_SITE_NAME = FieldExtractorDefinition.firstSuccessful(extractInfoElement(SnmpInfoElements.LIVEACTION_NEXT_HOP_SITE), DataRecordFieldExtractorDefinitions.NEXT_HOP_IPV4_ADDRESS.filterRejectValue(NFResources.INVALID_NEXT_HOP_IPV4_ADDRESS).andThen(WAN_INTERFACE_ADDRESS_TO_SITE_NAME)).orElseValue("Unknown");
    /**
     * Declared above IS_IN_INTERFACE_WAN and IS_OUT_INTERFACE_WAN for the same
     * initialisation-order reason; its input pair is (device serial, signed interface index).
     */
    private static final FieldExtractorDefinition<ImmutablePair<DeviceSerial, Integer>, Boolean> IS_DEVICE_INTERFACE_WAN = FieldExtractorDefinition.forFactory((SerializableFunction & Serializable) given0 -> _lambda$static$4110a42a$1((ServiceMap) given0),
            FunctionIdentities.DEVICE_INTERFACE_TO_INTERFACE_INFO, FieldExtractorSids.WAN_INTERFACE_RESOLVER_SID);
    /**
     * Only the exporter id of this record is used here, not DEVICE_SERIAL's source, so a record
     * without its own exporter id gives no answer.
     */
    public static final FieldExtractorDefinition<DataRecord, Boolean> IS_IN_INTERFACE_WAN = FieldExtractorDefinition.pair(DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_RECORD.andThen(GeneralFieldExtractorDefinitions.EXPORTER_ID_TO_DEVICE_SERIAL), DataRecordFieldExtractorDefinitions.IN_INTERFACE_INDEX_SIGNED_TRUNCATED).andThen(DataRecordFieldExtractorDefinitions.IS_DEVICE_INTERFACE_WAN);
    public static final FieldExtractorDefinition<DataRecord, Boolean> IS_OUT_INTERFACE_WAN = FieldExtractorDefinition.pair(DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_RECORD.andThen(GeneralFieldExtractorDefinitions.EXPORTER_ID_TO_DEVICE_SERIAL), DataRecordFieldExtractorDefinitions.OUT_INTERFACE_INDEX_SIGNED_TRUNCATED).andThen(IS_DEVICE_INTERFACE_WAN);

    /**
     * The record SSID arrives with spaces trimmed; the SSID id mapping is consulted only when the
     * record carries no SSID.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, String> extractWirelessSsidOrMappedSsid(FlowOptionsDevicesQueryResult flowOptionsQueryResult) {
        ValidationUtils.checkNull(flowOptionsQueryResult);

        PortableFieldExtractorDefinition<ImmutablePair<ExporterId, UnsignedShort>, String> extractSsidFromSsidId = extractSsidFromMappedSsidId(flowOptionsQueryResult);

        // Prefer the SSID carried in the record, otherwise map the SSID id through the exporter's options
        return DataRecordFieldExtractorDefinitions.WIRELESS_SSID.orElse(PortableFieldExtractorDefinition.pair(DataRecordFieldExtractorDefinitions.EXPORTER_ID_FROM_RECORD, DataRecordFieldExtractorDefinitions.WLAN_SSID_ID).andThen(extractSsidFromSsidId));
    }

    private static final PortableFieldExtractorDefinition<ImmutablePair<ExporterId, UnsignedShort>, String> extractSsidFromMappedSsidId(FlowOptionsDevicesQueryResult flowOptionsQueryResult) {
        ValidationUtils.checkNull(flowOptionsQueryResult);

        // Looked up by exact name; the string must match the name the options type is registered
        // under.
        FlowOptionsType<String> flowOptionsType = FlowOptionsTypeManager.DEFAULT_INSTANCE.getFlowOptionsType("Wireless SSID ID to SSID");

        // The map fetched here is captured by the returned extractor, so options that arrive later
        // are seen only by a newly built definition.
        ImmutableMap<ExporterId, ImmutableMap<Object, NetFlowEntry>> devicesOptionsTypesMap = flowOptionsQueryResult.getExporterIdSingleOptionTypeMap(flowOptionsType);

        // With no exporter reporting this options type, a null extractor is returned, so the SSID
        // fallback yields nothing without a per-record lookup.
        if (!devicesOptionsTypesMap.isEmpty()) {
            return PortableFieldExtractorDefinition.extractOrNull((SerializableFunction & Serializable) given0 -> _lambda$extractSsidFromMappedSsidId$b1d53735$1(devicesOptionsTypesMap, flowOptionsType, (ImmutablePair) given0), FunctionIdentities.SSID_FROM_MAPPED_SSID_ID);
        } else {
            return PortableFieldExtractorDefinition.extractNull();
        }
    }

    /**
     * The input index is paired with the source IPv4 address; both maps are required non-null and
     * are captured by the returned function.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedInteger> extractAdjustedInputInterfaceIndex(final Map<DeviceSerial, OpenIntObjectHashMap> deviceSerialToInterfaceInfoMap, final Map<DeviceSerial, OpenIntIntHashMap> deviceSerialToIpAddressesMap) {
        ValidationUtils.checkNull(deviceSerialToInterfaceInfoMap);
        ValidationUtils.checkNull(deviceSerialToIpAddressesMap);

        return PortableFieldExtractorDefinition.tripleROO(DataRecordFieldExtractorDefinitions.IN_INTERFACE_INDEX, DataRecordFieldExtractorDefinitions.SOURCE_IPV4_ADDRESS, DataRecordFieldExtractorDefinitions.DEVICE_SERIAL).andThen(PortableFieldExtractorDefinition.forFunction((SerializableFunction & Serializable) given0 -> _lambda$extractAdjustedInputInterfaceIndex$ccdcfd1f$1(deviceSerialToInterfaceInfoMap, deviceSerialToIpAddressesMap, (ImmutableTriple) given0), FunctionIdentities.GET_ADJUSTED_INPUT_INTERFACE_INDEX));
    }

    /**
     * Mirror of the input variant, but the output index is paired with the destination IPv4
     * address.
     */
    public static final PortableFieldExtractorDefinition<DataRecord, UnsignedInteger> extractAdjustedOutputInterfaceIndex(final Map<DeviceSerial, OpenIntObjectHashMap> deviceSerialToInterfaceInfoMap, final Map<DeviceSerial, OpenIntIntHashMap> deviceSerialToIpAddressesMap) {
        ValidationUtils.checkNull(deviceSerialToInterfaceInfoMap);
        ValidationUtils.checkNull(deviceSerialToIpAddressesMap);

        return PortableFieldExtractorDefinition.tripleROO(DataRecordFieldExtractorDefinitions.OUT_INTERFACE_INDEX, DataRecordFieldExtractorDefinitions.DEST_IPV4_ADDRESS, DataRecordFieldExtractorDefinitions.DEVICE_SERIAL).andThen(PortableFieldExtractorDefinition.forFunction((SerializableFunction & Serializable) given0 -> _lambda$extractAdjustedOutputInterfaceIndex$ccdcfd1f$1(deviceSerialToInterfaceInfoMap, deviceSerialToIpAddressesMap, (ImmutableTriple) given0), FunctionIdentities.GET_ADJUSTED_OUTPUT_INTERFACE_INDEX));
    }

    /**
     * Average of an AVC sum over its count; NaN results are rejected.
     */
    public static PortableFieldExtractorDefinition<DataRecord, Float> extractAverageAvcMetricFloat(final PortableFieldExtractorDefinition<DataRecord, Long> avcSumMetricExtractor, final PortableFieldExtractorDefinition<DataRecord, Long> avcCountFieldExtractor) {
        ValidationUtils.checkAllNull(avcSumMetricExtractor);
        ValidationUtils.checkAllNull(avcCountFieldExtractor);

        // The pair passes through the AVC sum/count adjustment before division; an adjusted sum of
        // 300 over a count of 4 gives 75.0.
        return PortableFieldExtractorDefinition.pair(avcSumMetricExtractor, avcCountFieldExtractor).andThen(ADJUST_AVC_TIME_SUM_COUNT_PAIR).andThen(GeneralFieldExtractorDefinitions.DIVIDE_LONG_PAIR_TO_FLOAT_WITH_NAN).filterRejectValue(Float.NaN);
    }

    /**
     * Average of an AVC sum over its count; NaN results are rejected.
     */
    public static PortableFieldExtractorDefinition<DataRecord, Double> extractAverageAvcMetricDouble(final PortableFieldExtractorDefinition<DataRecord, Long> avcSumMetricExtractor, final PortableFieldExtractorDefinition<DataRecord, Long> avcCountFieldExtractor) {
        ValidationUtils.checkAllNull(avcSumMetricExtractor);
        ValidationUtils.checkAllNull(avcCountFieldExtractor);

        return PortableFieldExtractorDefinition.pair(avcSumMetricExtractor, avcCountFieldExtractor).andThen(ADJUST_AVC_TIME_SUM_COUNT_PAIR).andThen(GeneralFieldExtractorDefinitions.DIVIDE_LONG_PAIR_TO_DOUBLE_WITH_NAN).filterRejectValue(Double.NaN);
    }

    /**
     * Unlike the AVC variants, there is no sum/count adjustment or NaN filter here, and any Number
     * type is accepted for both parts.
     */
    public static PortableFieldExtractorDefinition<DataRecord, Double> extractAverageMetric(final PortableFieldExtractorDefinition<DataRecord, ? extends Number> sumMetricExtractor, final PortableFieldExtractorDefinition<DataRecord, ? extends Number> countFieldExtractor) {
        ValidationUtils.checkAllNull(sumMetricExtractor, countFieldExtractor);

        return PortableFieldExtractorDefinition.pair(sumMetricExtractor, countFieldExtractor).andThen(PortableFieldExtractorDefinition.forFunction((SerializableFunction & Serializable) given0 -> _lambda$extractAverageMetric$49ebc8e6$1((ImmutablePair) given0), FunctionIdentities.EXTRACT_AVERAGE_METRIC));
    }

    /**
     * The IPFIX and NetFlow v9 elements are resolved once, when the definition is built; either
     * may be null if the element has no id in that version.
     */
    public static PortableFieldExtractorDefinition<DataRecord, Boolean> hasInfoElement(InfoElement<?> infoElement) {
        ValidationUtils.checkNull(infoElement);

        InfoElement<?> ipfixInfoElement = SnmpInfoElements.getInfoElementOrNull(FlowVersion.IPFIX, infoElement);
        InfoElement<?> netflowInfoElement = SnmpInfoElements.getInfoElementOrNull(FlowVersion.NETFLOW_V9, infoElement);

        // The element is part of the identity, so definitions built for different elements stay
        // distinct.
        return PortableFieldExtractorDefinition.extractOrNull((SerializableFunction & Serializable) given0 -> _lambda$hasInfoElement$b6b8606f$1(ipfixInfoElement, netflowInfoElement, (DataRecord) given0), Arrays.asList(FunctionIdentities.DATA_RECORD_HAS_INFO_ELEMENT, infoElement));
    }

    public static PortableFieldExtractorDefinition<String, DerivedApplication> applicationNameToDerivedApplication(ApplicationSourceType applicationSourceType) {
        ValidationUtils.checkNull(applicationSourceType);

        // Empty names are rejected before the mapping runs; the source type is part of the
        // identity so each type gets its own definition.
        return PortableFieldExtractorDefinition.extractOrNull((SerializableFunction & Serializable) given0 -> _lambda$applicationNameToDerivedApplication$83104b37$1(applicationSourceType, (String) given0), Arrays.asList(FunctionIdentities.APPLICATION_NAME_TO_DERIVED_APPLICATION, applicationSourceType)).prefilterAccept(GeneralFieldExtractorDefinitions.IS_NOT_EMPTY_STRING);
    }

    public static <T> PortableFieldExtractorDefinition<DataRecord, T> extractInfoElement(final InfoElement<T> infoElement) {
        ValidationUtils.checkNull(infoElement);

        final DataRecordInfoElementExtractor<T> extractor = new DataRecordInfoElementExtractor<>(infoElement);
        final InfoElement<T> netflowInfoElement = extractor.getNetflowInfoElement();
        final InfoElement<T> ipfixInfoElement = extractor.getIpfixInfoElement();

        // Dependencies are declared for both the NetFlow and IPFIX ids, with null for a version
        // the element lacks.
        return PortableFieldExtractorDefinition.forExtractor(extractor, Dep.of(netflowInfoElement != null ? netflowInfoElement.getId() : null), Dep.of(ipfixInfoElement != null ? ipfixInfoElement.getId() : null));
    }

    public static PortableFieldExtractorDefinition<DataRecord, ImmutableByteBuffer> extractByteBuffer(final InfoElement<?> infoElement) {
        ValidationUtils.checkNull(infoElement);

        final DataRecordInfoElementByteBufferExtractor extractor = new DataRecordInfoElementByteBufferExtractor(infoElement);
        final InfoElement<?> netflowInfoElement = extractor.getNetflowInfoElement();
        final InfoElement<?> ipfixInfoElement = extractor.getIpfixInfoElement();

        return PortableFieldExtractorDefinition.forExtractor(extractor, Dep.of(netflowInfoElement != null ? netflowInfoElement.getId() : null), Dep.of(ipfixInfoElement != null ? ipfixInfoElement.getId() : null));
    }

    public static <T> PortableFieldExtractorDefinition<DataRecord, List<T>> extractOverloadedInfoElement(final InfoElement<T> infoElement) {
        ValidationUtils.checkNull(infoElement);

        // Yields every occurrence of the element in the record as a list rather than a single
        // value.
        final DataRecordOverloadedInfoElementExtractor<T> extractor = new DataRecordOverloadedInfoElementExtractor<>(infoElement);
        final InfoElement<T> netflowInfoElement = extractor.getNetflowInfoElement();
        final InfoElement<T> ipfixInfoElement = extractor.getIpfixInfoElement();

        return PortableFieldExtractorDefinition.forExtractor(extractor, Dep.of(netflowInfoElement != null ? netflowInfoElement.getId() : null), Dep.of(ipfixInfoElement != null ? ipfixInfoElement.getId() : null));
    }

    // Builds the WAN-interface check for a (device serial, interface index) pair from the resolver service
    private static Extractor _lambda$static$4110a42a$1(ServiceMap services) {
        WanInterfaceResolver resolver = (WanInterfaceResolver) services.get(FieldExtractorSids.WAN_INTERFACE_RESOLVER_SID);
        // First is the device serial, second the signed interface index.
        return Extractor.extractOrNull((ImmutablePair<DeviceSerial, Integer> serialIfIndex) -> resolver.isWanInterface(serialIfIndex.getFirst(),
                serialIfIndex.getSecond()));
    }

    // Builds the WAN interface address to site name lookup from the WAN service
    private static Extractor _lambda$static$89c61f9b$1(ServiceMap services) {
        // Needs a WanService registered under the WAN service SID, matching the SID given to
        // forFactory.
        WanService wanService = (WanService) services.get(FieldExtractorSids.WAN_SERVICE_SID);
        return Extractor.extractOrNull(wanService::getSiteNameFromWanInterfaceIp);
    }

    // Builds the device serial to site name lookup from the WAN service
    private static Extractor _lambda$static$aa575d25$1(ServiceMap services) {
        // Needs a WanService registered under the WAN service SID, matching the SID given to
        // forFactory.
        WanService wanService = (WanService) services.get(FieldExtractorSids.WAN_SERVICE_SID);
        return Extractor.extractOrNull(wanService::getSiteNameForDevice);
    }
}
