/*
 * Static helpers for netflow report jobs that prepare queries and then enrich and regroup top-N
 * results. Query helpers map direction strings and interface names to enums and indexes, and
 * register lookup tables in a FlexFlowOptionsManager. Result helpers walk maps of integer key to
 * FlexDataEntry lists and write derived ghost values into each record in place. aggregateTopNData
 * then regroups entries by chosen field values, rewriting the top-N, dataset and totals maps under
 * key 0; it reads ghost values that setUserIdLookup writes, so that lookup must run first. The
 * only shared mutable object is a batching logger.
 */
package com.melritix.lanet.server.core.tech.netflow.job;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.comparator.Comparators;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.log.BatchingItemLogger;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.country.CountryParser;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.dns.DnsUtils;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.IpAddressNameResolver;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.util.TypeConversionUtils;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsType;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsTypeManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDataset;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDatasets;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.InterfaceHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.omni.OmniHelperUtils;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedNetflowDisplayFilterSettingsEntry;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayUtils;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexDataEntriesMerger;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexDataUserEntryCreator;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressPairKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.filter.FastExporterIdInterfaceFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.FastInterfaceFilterValidator;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionInfoDto;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionStorageManager;
import com.melritix.lanet.server.core.sdaccess.VnNameResolver;
import com.melritix.lanet.server.core.tech.netflow.job.device.NFJobInterfaceQuery;
import com.melritix.lanet.server.core.user.UserType;
import com.melritix.lanet.server.core.userid.UserIdInfo;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.util.RuntimeArgumentsUtils;
import com.maxmind.geoip.Country;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All members are static; apart from constants the only shared object is VN_NAME_BATCH_LOGGER, so
 * callers pass in every service and every map they want read or changed.
 */
public class NFJobUtils {

    /**
     * Static fields initialize in textual order, and MAX_AGGREGATION_SIZE below may log through
     * this logger from its fallback path, so this field must stay declared before that one.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * 2^30 bytes, used to scale the heap thresholds of HeapSizeToAggregationSizeMappings; for
     * example 31L * GB_TO_BYTES is 33,285,996,544 bytes.
     */
    private static final long GB_TO_BYTES = 1073741824;
    /**
     * Used as the aggregation size only when reading the maximum heap setting throws; it equals
     * the largest table entry, so a failed read yields 10,000,000 rather than the smallest size,
     * 2,500,000.
     */
    private static final int DEFAULT_AGGREGATION_LIMIT = 10000000;

    private static final String VN_NAME_ERROR_MSG = "Unable to resolve VN name, defaulting to empty string vn name. {}";
    /**
     * Collects VN-name resolution failures from setVnName and writes them at WARN with the
     * template above, configured with a fixed batch duration of Duration.ofMinutes(2).toMillis(),
     * that is 120,000 ms.
     */
    private static final BatchingItemLogger VN_NAME_BATCH_LOGGER = new BatchingItemLogger(
            new BatchingItemLogger.BatchingItemLoggerConfigBuilder(LOGGER, Level.WARN, VN_NAME_ERROR_MSG, Duration.ofMinutes(2).toMillis())
                    .withBatchingMillisAsFixedBatchDuration(true).withDistinctItems(false).build());

    /**
     * Aggregation limit derived from the maximum heap size.
     */
    public static final int MAX_AGGREGATION_SIZE = deriveAggregationSizeFromHeapSize();

    public static final int DEFAULT_TOP_N = 10;
    public static final int MAX_RETURN_SIZE = 1000;
    /**
     * Max number of time series allowed per report.
     */
    public static final int MAX_TIME_SERIES_PER_REPORT = 50;

    /**
     * Written as the user ghost value when no lookup finds a name, and used by
     * createFilterKeyObject when a record has no user ghost value, so all unnamed users fall into
     * one group.
     */
    public static final String DEFAULT_USER_NAME = "Unknown";

    /**
     * Written by setSessionInfoAsGhostValue when no session id is known;
     * addSessionCountAsGhostValue excludes this value, so placeholder ids never count as sessions.
     */
    public static final String DEFAULT_SESSION_ID = "Unknown";

    /**
     * Endpoint profile ghost value written for combined-address records whose IPv4 address has no
     * session entry.
     */
    public static final String DEFAULT_ENDPOINT_PROFILE = "Unknown";

    /**
     * Upper bound on the number of accountName and sid terms
     * getDefaultFlexSearchForUserEntitySummaryReport puts into one search string; both of its
     * loops share a single counter against it.
     */
    public static final int TOP_USERS_RECORD_RETURN_SIZE = 1000;

    /**
     * Obtains the {@link InterfaceInfoMap InterfaceInfoMap} corresponding to {@code deviceSerial} from the
     * historical device information extracted from the connected devices.
     *
     * @param deviceSerial a non-{@code null} device serial number
     * @return a non-{@code null} interface information
     */
    public static InterfaceInfoMap getAllInterfaceInfoMap(final HistoricalDeviceInfoService historicalDeviceInfoService,
                                                          final HierarchyMonitorModel hierarchyModel,
                                                          final DeviceSerial deviceSerial) {

        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(hierarchyModel);
        ValidationUtils.checkNull(deviceSerial);

        // A new NFJobInterfaceQuery is built on every call, so no query object is reused between
        // calls; the result is whatever that query returns for the device.
        NFJobInterfaceQuery interfaceQuery = new NFJobInterfaceQuery();
        return interfaceQuery.getAllInterfaceInfoMap(historicalDeviceInfoService, hierarchyModel, deviceSerial);
    }

    /**
     * Returns true as soon as any key maker's key template holds a field that needs flow-options
     * data: the QoS classification hierarchy, the application name, or the key field or any
     * additional mapped field of a type from flowOptionsTypeManager. A report with no key makers,
     * or with none of these fields, returns false.
     */
    public static boolean doesJobRequireOptionsQuery(final ReportDefinition reportDefinition,
                                                     final FlowOptionsTypeManager flowOptionsTypeManager) {
        ValidationUtils.checkNull(reportDefinition);
        ValidationUtils.checkNull(flowOptionsTypeManager);

        for (final FlexKeyMaker flexKeyMaker : reportDefinition.getFlexKeyMakers()) {
            final Template keyTemplate = flexKeyMaker.getKeyTemplate();
            // Each element id is paired with the template's own flow version before the membership
            // test; the same pairing is repeated for every check below.
            boolean hasField = keyTemplate.hasInfoElementId(SnmpInfoElements.getInfoElementId(
                    keyTemplate.getFlowVersion(), SnmpInfoElements.POLICY_QOS_CLASSIFICATION_HIERARCHY.getId()));

            if (hasField) {
                return true;
            }

            hasField = keyTemplate.hasInfoElementId(SnmpInfoElements.getInfoElementId(
                    keyTemplate.getFlowVersion(), SnmpInfoElements.APPLICATION_NAME.getId()));

            if (hasField) {
                return true;
            }

            // Every registered options type is checked for both its key element and its additional
            // mapped elements; the nested loops return on the first hit, so all combinations are
            // visited only when nothing matches.
            for (final FlowOptionsType<?> flowOptionsType : flowOptionsTypeManager.getFlowTechnologyTypes()) {
                hasField = keyTemplate.hasInfoElementId(SnmpInfoElements.getInfoElementId(
                        keyTemplate.getFlowVersion(),
                        flowOptionsType.getKeyInfoElementId()));
                if (hasField) {
                    return true;
                }

                for (final InfoElementId mappedFieldType : flowOptionsType.getAdditionalMappedDataFieldTypes()) {
                    hasField = keyTemplate.hasInfoElementId(SnmpInfoElements.getInfoElementId(
                            keyTemplate.getFlowVersion(),
                            mappedFieldType));

                    if (hasField) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /*
     * Helper methods to deal with interfaces
     */

    /**
     * Is interface query null or local
     */
    public static boolean isNullOrLocalInterfaceQuery(final FastExporterIdInterfaceFilter fastExporterIdInterfaceFilter) {


        // A null filter yields false, the same answer as a filter whose validators hold neither
        // interface index 0 nor Integer.MAX_VALUE.
        if (fastExporterIdInterfaceFilter == null) {
            return false;
        }

        // A single exporter whose interface index set contains 0 or Integer.MAX_VALUE makes the
        // whole filter match, regardless of the other exporters.
        for (final Entry<ExporterId, FastInterfaceFilterValidator> entry : fastExporterIdInterfaceFilter.getFastInterfaceFilterValidatorMap().entrySet()) {
            if (entry.getValue().getInterfaceIndexes().contains(0)) {
                return true;
            }

            if (entry.getValue().getInterfaceIndexes().contains(Integer.MAX_VALUE)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Is interface query null or local
     */
    public static boolean isNullOrLocalInterfaceQuery(final ResolvedNFDisplayFilter[] taskFiltersWithInterface) {

        // A null array yields false, and an empty array also falls through to false.
        if (taskFiltersWithInterface == null) {
            return false;
        }

        for (final ResolvedNFDisplayFilter resolvedFilter : taskFiltersWithInterface) {
            for (final ResolvedNetflowDisplayFilterSettingsEntry entry : resolvedFilter.getFilterEntries()) {
                // An entry filtering on INTERFACE is judged only by its interface filter's index;
                // because of the else-if, an entry whose FilterOn set holds both INTERFACE and
                // DATA_RECORD never has its data record inspected.
                if (entry.getFilterOnSet().contains(FilterOn.INTERFACE)) {
                    if (entry.getInterfaceFilter().getInterfaceIndex() == 0) {
                        return true;
                    }

                    if (entry.getInterfaceFilter().getInterfaceIndex() == Integer.MAX_VALUE) {
                        return true;
                    }
                } else if (entry.getFilterOnSet().contains(FilterOn.DATA_RECORD)) {
                    // A data-record entry without a record is skipped rather than treated as a
                    // match.
                    final DataRecord dataRecord = entry.getDataRecordFilter().getDataRecord();
                    if (dataRecord == null) {
                        continue;
                    }

                    // The input interface index is read first, then OUTPUT_SNMP; either field
                    // equal to 0 or Integer.MAX_VALUE returns true, and a missing field just moves
                    // on. For example INTERFACE_INDEX 5 with OUTPUT_SNMP 0 returns true on the
                    // second read.
                    try {
                        UnsignedInteger interfaceIndex = dataRecord.readFieldValueOrNull(SnmpInfoElements.INTERFACE_INDEX);
                        if (interfaceIndex != null) {
                            if (interfaceIndex.intValue() == 0) {
                                return true;
                            }

                            if (interfaceIndex.intValue() == Integer.MAX_VALUE) {
                                return true;
                            }
                        }

                        interfaceIndex = dataRecord.readFieldValueOrNull(SnmpInfoElements.OUTPUT_SNMP);
                        if (interfaceIndex == null) {
                            continue;
                        }
                        if (interfaceIndex.intValue() == 0) {
                            return true;
                        }
                        if (interfaceIndex.intValue() != Integer.MAX_VALUE) {
                            continue;
                        }
                        return true;
                    } catch (final InvalidDataException exception) {
                        LOGGER.error("", exception);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Maps an interface name to its interface index for one device. "Null0" maps to 0 without
     * consulting the map; otherwise the map is scanned linearly and the key of the first entry
     * whose name matches exactly, case included, is returned. -1 means not found, including when
     * the map is null.
     */
    public static int getInterfaceIndex(final String interfaceName, final InterfaceInfoMap interfaceInfoMap) {

        if ("Null0".equals(interfaceName)) {
            return 0;
        }


        // With duplicate names the result depends on the map's iteration order.
        if (interfaceInfoMap != null) {
            for (final Entry<Integer, ? extends InterfaceInfo> entry : interfaceInfoMap.entrySet()) {
                if (entry.getValue().getInterfaceName().equals(interfaceName)) {
                    return entry.getKey();
                }
            }
        }

        return -1;
    }


    /**
     * Maps a report direction label to an NFFlowInterface by exact, case-sensitive match. Both
     * "Inbound and Outbound" labels map to INPUT_OR_OUTPUT, so the combined versus separated
     * distinction is not carried in the result.
     */
    public static NFFlowInterface getDirection(final String direction) {

        if ("Inbound".equals(direction)) {
            return NFFlowInterface.INPUT;
        }

        if ("Outbound".equals(direction)) {
            return NFFlowInterface.OUTPUT;
        }


        if ("Inbound and Outbound Combined".equals(direction) || "Inbound and Outbound Separated".equals(direction)) {
            return NFFlowInterface.INPUT_OR_OUTPUT;
        }

        // Reached for null as well, because each equals call above is made on the literal and
        // returns false for a null argument.
        throw new IllegalArgumentException("Unsupported direction: " + direction);
    }

    /**
     * Enum counterpart of the String overload: INGRESS gives INPUT, EGRESS gives OUTPUT and ANY
     * gives INPUT_OR_OUTPUT; a null direction or any other constant throws
     * IllegalArgumentException.
     */
    public static NFFlowInterface getDirection(final NFDataDirectionMatchType direction) {

        if (NFDataDirectionMatchType.INGRESS.equals(direction)) {
            return NFFlowInterface.INPUT;
        }

        if (NFDataDirectionMatchType.EGRESS.equals(direction)) {
            return NFFlowInterface.OUTPUT;
        }


        if (NFDataDirectionMatchType.ANY.equals(direction)) {
            return NFFlowInterface.INPUT_OR_OUTPUT;
        }

        throw new IllegalArgumentException("Unsupported direction: " + direction);
    }

    /**
     * Only a single direction yields a match type: "Inbound" gives INGRESS and "Outbound" gives
     * EGRESS. null returns null without a lookup, while an unknown label still throws from
     * getDirection.
     */
    public static NFDataDirectionMatchType getDirectionMatchType(final String direction) {
        if (direction == null) {
            return null;
        }

        final NFFlowInterface directionEnum = getDirection(direction);

        if (directionEnum == NFFlowInterface.INPUT) {
            return NFDataDirectionMatchType.INGRESS;
        }

        if (directionEnum == NFFlowInterface.OUTPUT) {
            return NFDataDirectionMatchType.EGRESS;
        }

        // Both combined labels end here, so callers receive null for "Inbound and Outbound
        // Combined" and "Inbound and Outbound Separated" alike.
        return null;
    }

    /**
     * Gathers every address a name lookup may need: source, destination, combined and next hop. An
     * extractor returning null is skipped, and the HashSet drops repeats, so an address seen in
     * many entries is resolved once.
     */
    private static Set<IpAddress> getIpAddressSetFromEntries(final List<? extends FlexDataEntry> entries) {
        ValidationUtils.checkNull(entries);

        final Set<IpAddress> ipAddressSet = new HashSet<>();
        for (final FlexDataEntry entry : entries) {
            final FlexDataRecord flexDataRecord = entry.getFlexDataRecord();
            final IpAddress srcAddress = DataRecordExtractors.SOURCE_IP_ADDRESS.extract(flexDataRecord.getDataRecord());
            final IpAddress dstAddress = DataRecordExtractors.DEST_IP_ADDRESS.extract(flexDataRecord.getDataRecord());
            final IpAddress srcOrDstAddress = DataRecordExtractors.IP_ADDRESS_COMBINED.extract(flexDataRecord.getDataRecord());
            final IpAddress nexthopAddress = DataRecordExtractors.NEXT_HOP_IP_ADDRESS.extract(flexDataRecord.getDataRecord());

            if (srcAddress != null) {
                ipAddressSet.add(srcAddress);
            }

            if (dstAddress != null) {
                ipAddressSet.add(dstAddress);
            }

            if (srcOrDstAddress != null) {
                ipAddressSet.add(srcOrDstAddress);
            }

            if (nexthopAddress != null) {
                ipAddressSet.add(nexthopAddress);
            }
        }
        return ipAddressSet;
    }

    /*
     * Helper methods to deal with DNS lookups
     */

    public static Map<String, String> getIpAddressToNameMapNoWait(final List<? extends FlexDataEntry> entries,
                                                                  final IpAddressNameResolver ipAddressNameResolver) {
        ValidationUtils.checkNull(ipAddressNameResolver);
        // A null list returns an immutable empty map, so callers must not add to the result in
        // that case; otherwise the resolver's no-wait lookup receives the collected address set.
        if (entries == null) {
            return Collections.emptyMap();
        }

        return ipAddressNameResolver.getIpAddressToNameMapNoWait(getIpAddressSetFromEntries(entries));
    }

    /**
     * @return map from ip address string to DNS name string
     */
    public static Map<String, String> getIpAddressToNameMap(final List<? extends FlexDataEntry> entries,
                                                            final IpAddressNameResolver ipAddressNameResolver,
                                                            final boolean shouldWaitForDnsResolution) {
        ValidationUtils.checkNull(ipAddressNameResolver);

        // Same address collection as the no-wait variant; shouldWaitForDnsResolution is passed
        // straight to the resolver, and a null list again gives an immutable empty map.
        if (entries == null) {
            return Collections.emptyMap();
        }

        return ipAddressNameResolver.getIpAddressToNameMap(getIpAddressSetFromEntries(entries), shouldWaitForDnsResolution);
    }

    /**
     * Variant for dashboard entries: the records of both lists are pooled and their source,
     * destination and combined addresses are resolved without waiting. Next-hop addresses are not
     * collected here, unlike getIpAddressSetFromEntries.
     */
    public static Map<String, String> getIpAddressToNameMap(final List<SystemFlexEntry> topBytes,
                                                            final List<SystemFlexEntry> topFlows,
                                                            final IpAddressNameResolver ipAddressNameResolver) {

        ValidationUtils.checkNull(ipAddressNameResolver);

        Map<String, String> ipAddressToNameMap = new HashMap<>();
        // If either list is null, both are ignored and an empty, mutable HashMap is returned.
        if (topBytes == null || topFlows == null) {
            return ipAddressToNameMap;
        }
        final List<DataRecord> dataRecords = Stream.of(topBytes, topFlows).flatMap(Collection::stream)
                .map(entry -> entry.getAggregateEntry().getDataRecord()).collect(Collectors.toList());


        final Set<IpAddress> ipAddressSet = new HashSet<>();
        for (final DataRecord dataRecord : dataRecords) {

            final IpAddress srcAddress = DataRecordExtractors.SOURCE_IP_ADDRESS.extract(dataRecord);
            final IpAddress dstAddress = DataRecordExtractors.DEST_IP_ADDRESS.extract(dataRecord);
            final IpAddress srcOrDstAddress = DataRecordExtractors.IP_ADDRESS_COMBINED.extract(dataRecord);

            if (srcAddress != null) {
                ipAddressSet.add(srcAddress);
            }

            if (dstAddress != null) {
                ipAddressSet.add(dstAddress);
            }

            if (srcOrDstAddress != null) {
                ipAddressSet.add(srcOrDstAddress);
            }
        }
        // The HashMap created above is replaced by the resolver's map, so the mutable empty map is
        // returned only from the early exit.
        ipAddressToNameMap = ipAddressNameResolver.getIpAddressToNameMap(ipAddressSet, false);
        return ipAddressToNameMap;
    }

    /*
     * Helper methods to deal with Flex Options
     */

    public static void setupFlexFlowOptionsManager(final DeviceToInterfaceInfoMap deviceToAllInterfaceInfoMap,
                                                   final InterfaceInfoMap allInterfaceInfoMap, final ResolvedNFDisplayFilter displayFilter,
                                                   final FlexFlowOptionsManager flexFlowOptionsManager) {
        // Each table maps an interface index written as a decimal string to its interface name,
        // for example index 12 becomes key "12"; the same table is registered for the input,
        // output and combined interface elements under FlowTechnologyType.ALL.
        if (allInterfaceInfoMap != null) {
            final Map<String, String> interfaceMap = new HashMap<>();
            for (final Entry<Integer, ? extends InterfaceInfo> mapEntry : allInterfaceInfoMap.entrySet()) {
                interfaceMap.put("" + mapEntry.getKey(), mapEntry.getValue().getInterfaceName());
            }
            FlexFlowOptionsMapper<?> interfaceMapping = new FlexFlowOptionsMapper<>(SnmpInfoElements.INTERFACE_INDEX.getId(), interfaceMap);
            flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.INTERFACE_INDEX.getId(), interfaceMapping);

            interfaceMapping = new FlexFlowOptionsMapper<>(SnmpInfoElements.OUTPUT_SNMP.getId(), interfaceMap);
            flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.OUTPUT_SNMP.getId(), interfaceMapping);
            interfaceMapping = new FlexFlowOptionsMapper<>(SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED.getId(), interfaceMap);
            flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(),
                    SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED.getId(), interfaceMapping);
        }

        // Per-device tables repeat the same three registrations through addDevice, keyed by device
        // serial, so an index is translated with that device's own interface names. Either
        // interface map may be null, and then its tables are not registered.
        if (deviceToAllInterfaceInfoMap != null) {
            for (final Entry<DeviceSerial, InterfaceInfoMap> deviceMappingEntry : deviceToAllInterfaceInfoMap.entrySetDeviceSerial()) {

                final Map<String, String> interfaceMap = new HashMap<>();
                for (final Entry<Integer, ? extends InterfaceInfo> mapEntry : deviceMappingEntry.getValue().entrySet()) {
                    interfaceMap.put("" + mapEntry.getKey(), mapEntry.getValue().getInterfaceName());
                }


                final DeviceSerial deviceSerial = deviceMappingEntry.getKey();
                FlexFlowOptionsMapper<?> mapper = new FlexFlowOptionsMapper<>(SnmpInfoElements.OUTPUT_SNMP.getId(), interfaceMap);

                flexFlowOptionsManager.addDevice(deviceSerial, FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.OUTPUT_SNMP.getId(), mapper);

                mapper = new FlexFlowOptionsMapper<>(SnmpInfoElements.INTERFACE_INDEX.getId(), interfaceMap);

                flexFlowOptionsManager.addDevice(deviceSerial, FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.INTERFACE_INDEX.getId(), mapper);
                mapper = new FlexFlowOptionsMapper<>(SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED.getId(), interfaceMap);
                flexFlowOptionsManager.addDevice(deviceSerial, FlowTechnologyType.ALL.getDisplayName(),
                        SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED.getId(), mapper);
            }
        }

        // The filter's colour mapping definitions are keyed by list position: the definition at
        // position 0 is keyed "0", at position 1 "1", and so on, and each key maps to that
        // definition's label.
        if (displayFilter != null) {
            final Map<String, String> filterColorMapping = new HashMap<>();
            for (int i = 0; i < displayFilter.getColorMappingDefinitions().size(); i++) {
                filterColorMapping.put(String.valueOf(i),
                        displayFilter.getColorMappingDefinitions().get(i).getLabel());
            }

            FlexFlowOptionsMapper<?> mapping = new FlexFlowOptionsMapper<>(SnmpInfoElements.LIVEACTION_MAPPING_FIELD.getId(), filterColorMapping);

            flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.LIVEACTION_MAPPING_FIELD.getId(), mapping);
        }

        // Country tables are registered on every call. Each country code goes through
        // TypeConversionUtils.encodeCountryCode, the same encoding setCountryLookup writes into
        // records, so stored values map back to country names; one table serves both the source
        // and destination country elements.
        final Map<String, String> countryMapping = new HashMap<>();
        for (final Country country : CountryParser.getAllCountries()) {
            final long encodedCountryCode = TypeConversionUtils.encodeCountryCode(country.getCode());
            countryMapping.put(String.valueOf(encodedCountryCode), country.getName());
        }

        FlexFlowOptionsMapper<?> mapping = new FlexFlowOptionsMapper<>(SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId(), countryMapping);
        flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId(), mapping);
        mapping = new FlexFlowOptionsMapper<>(SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId(), countryMapping);
        flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId(), mapping);
    }

    /**
     * Resolves the country of each entry's source and destination address and records it twice: on
     * the address objects of NetFlowEntry instances and, for every entry type, as an
     * encoded-country-code ghost value. An entry without an address on one side is left unchanged
     * for that side.
     */
    public static void setCountryLookup(final Map<Integer, List<FlexDataEntry>> flexTopNTotalData,
                                        final CountryLookup countryLookup) {
        for (final List<FlexDataEntry> entryLists : flexTopNTotalData.values()) {
            for (final FlexDataEntry flexDataEntry : entryLists) {
                final IpAddress srcIpAddress = NetFlowEntryBusinessLogic.getSrcIpAddress(flexDataEntry.getFlexDataRecord());
                if (srcIpAddress != null) {
                    // getCountryOrUnknown is called once per address occurrence, so an address
                    // present in many entries is looked up each time.
                    final LiveActionCountry country = countryLookup.getCountryOrUnknown(srcIpAddress);
                    if (country != null) {
                        if (flexDataEntry instanceof NetFlowEntry) {
                            ((NetFlowEntry) flexDataEntry).getSrcIPAddress().setCountry(country);
                        }
                        // Stored as the encoded country code from TypeConversionUtils, matching
                        // the keys registered by setupFlexFlowOptionsManager.
                        flexDataEntry.getFlexDataRecord().setGhostValue(SnmpInfoElements.LIVEACTION_SRC_COUNTRY,
                                new UnsignedInteger(TypeConversionUtils.encodeCountryCode(country.getCode())));
                    }
                }
                final IpAddress dstIpAddress = NetFlowEntryBusinessLogic.getDstIpAddress(flexDataEntry.getFlexDataRecord());
                if (dstIpAddress != null) {
                    final LiveActionCountry country = countryLookup.getCountryOrUnknown(dstIpAddress);
                    if (country != null) {
                        if (flexDataEntry instanceof NetFlowEntry) {
                            ((NetFlowEntry) flexDataEntry).getDstIPAddress().setCountry(country);
                        }
                        flexDataEntry.getFlexDataRecord().setGhostValue(SnmpInfoElements.LIVEACTION_DST_COUNTRY,
                                new UnsignedInteger(TypeConversionUtils.encodeCountryCode(country.getCode())));
                    }
                }
            }
        }
    }

    /**
     * Writes a VN name ghost value on each record, trying the VXLAN VNI first, then the source
     * IPv4 address, then falling back to the raw VNI text. A resolved name gets the VNI appended,
     * so name N with VNI "5001" becomes "N (5001)".
     */
    public static void setVnName(final List<FlexDataRecord> flexDataRecords, final VnNameResolver vnNameResolver) {
        ValidationUtils.checkAllNull(flexDataRecords, vnNameResolver);

        for (final FlexDataRecord flexDataRecord : flexDataRecords) {
            String vnName = null;
            try {
                // The VNI is read as a string and parsed as a long only when non-empty; a
                // non-numeric value throws NumberFormatException, which the catch below handles.
                String vniString = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_VXLAN_VNI);
                if (vniString != null && !vniString.isEmpty()) {
                    vnName = vnNameResolver.resolveVnNameViaVni(Long.parseLong(vniString));
                }

                // The address route is tried only when the VNI route gave no name, and only for an
                // address where isIpv4Compatible holds.
                if (StringUtils.isNullOrEmptyString(vnName)) {
                    IpAddress srcIpAddress = DataRecordExtractors.SOURCE_IP_ADDRESS.extract(flexDataRecord.getDataRecord());
                    if (srcIpAddress != null && srcIpAddress.isIpv4Compatible()) {
                        vnName = vnNameResolver.resolveVnNameViaIp(srcIpAddress.getIpv4Address());
                    }
                }

                // With no name, the VNI text itself becomes the value, so an empty VNI string
                // yields "" without reaching the null branch below.
                if (StringUtils.isNullOrEmptyString(vnName)) {
                    if (vniString != null) {
                        vnName = vniString;
                    }
                } else {
                    if (vniString != null) {
                        vnName += " (" + vniString + ")";
                    }
                }
            } catch (InvalidDataException | NumberFormatException e) {
                // Any read or parse failure is handed to the batching logger and leaves an empty
                // name, so the record still gets a value.
                VN_NAME_BATCH_LOGGER.addItem(e.getMessage());
                vnName = "";
            }
            // Reached when neither a name nor a VNI field exists; the record gets "" here too, so
            // each record that completes the loop ends with a VN name ghost value.
            if (vnName == null) {
                VN_NAME_BATCH_LOGGER.addItem("Unable to fallback to VNI value due to null or empty VNI");
                vnName = "";
            }

            flexDataRecord.setGhostValue(SnmpInfoElements.LIVEACTION_VXLAN_VN_NAME, vnName);
        }
    }

    /**
     * Adds a cross-launch URL ghost value to records that carry a cross-launch timestamp and whose
     * exporter's device passes OmniHelperUtils.isOmniTaggedDevice; all other records are left
     * unchanged. biDir is handed to the filter builder as is.
     */
    public static void setOmniCrosslaunch(final List<FlexDataRecord> flexDataRecords, final boolean biDir,
                                          final UserDefinedEntityProperties userDefinedEntityProperties, final SdfConfigManager sdfConfigManager) {

        ValidationUtils.checkNull(flexDataRecords);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(sdfConfigManager);

        for (final FlexDataRecord flexDataRecord : flexDataRecords) {
            try {
                final DataRecord dataRecord = flexDataRecord.getDataRecord();
                final ExporterId exporterId = DataRecordExtractors.EXPORTER_ID_FROM_FIELD.extract(dataRecord);
                final DeviceSerial deviceSerial = exporterId != null ? exporterId.toDeviceSerial() : null;
                final Long recordTimestamp = DataRecordExtractors.OMNI_CROSS_LAUNCH_TIMESTAMP.extract(dataRecord);
                // All three conditions are checked before any address or port extraction, so
                // records that fail them cost only the two extractions above.
                if ((recordTimestamp != null) && (deviceSerial != null) && (OmniHelperUtils.isOmniTaggedDevice(deviceSerial, userDefinedEntityProperties))) {
                    final String ipOrHostnameString = AlertDisplayUtils.getDeviceIpAddressOrHostname(sdfConfigManager, deviceSerial);

                    IpAddress srcIp = DataRecordExtractors.SOURCE_IP_ADDRESS.extract(dataRecord);
                    IpAddress dstIp = DataRecordExtractors.DEST_IP_ADDRESS.extract(dataRecord);
                    UnsignedShort srcPort = DataRecordExtractors.SOURCE_PORT.extract(dataRecord);
                    UnsignedShort dstPort = DataRecordExtractors.DEST_PORT.extract(dataRecord);

                    // When the record has neither a source nor a destination address, the combined
                    // element's address is used as the source with the destination left null;
                    // ports follow the same rule with the media endpoint port.
                    if ((srcIp == null) && (dstIp == null)) {
                        srcIp = DataRecordExtractors.IP_ADDRESS_COMBINED_ELEMENT_IP.extract(dataRecord);
                    }
                    if ((srcPort == null) && (dstPort == null)) {
                        srcPort = DataRecordExtractors.MEDIA_ENDPOINT_PORT.extract(dataRecord);
                    }

                    // Ports are converted from UnsignedShort to int only when present; a missing
                    // port reaches the filter builder as null.
                    final String filter = OmniHelperUtils.buildFilter(srcIp, dstIp,
                            srcPort != null ? srcPort.intValue() : null,
                            dstPort != null ? dstPort.intValue() : null,
                            DataRecordExtractors.STANDARD_PROTOCOL.extract(dataRecord), biDir);

                    // The URL is built from the device's IP address or hostname, a time range
                    // derived from the record timestamp, and the filter. A record whose fields
                    // fail to read is skipped by the empty catch.
                    flexDataRecord.setGhostValue(SnmpInfoElements.OMNI_PEEK_CROSS_LAUNCH, OmniHelperUtils.buildOmniPeekUrl(
                            ipOrHostnameString, OmniHelperUtils.createCrosslaunchTimeRange(recordTimestamp), filter));
                }
            } catch (InvalidDataException ignore) {
            }
        }
    }

    /**
     * Writes source, destination and combined site names as ghost values, each computed by one
     * FlexSiteAddressPairKeyMaker that is given the services once before the loop.
     */
    public static void setSiteIpMappingLookup(final Map<Integer, List<FlexDataEntry>> flexTopNTotalData,
                                              final UserDefinedEntityProperties entityProperties, final SiteResolver siteResolver) {
        ValidationUtils.checkNull(flexTopNTotalData);
        ValidationUtils.checkNull(entityProperties);
        ValidationUtils.checkNull(siteResolver);

        final FlexSiteAddressPairKeyMaker flexSiteAddressPairKeyMaker = new FlexSiteAddressPairKeyMaker(false);
        flexSiteAddressPairKeyMaker.setServices(entityProperties, siteResolver);

        for (final List<FlexDataEntry> entryLists : flexTopNTotalData.values()) {
            for (final FlexDataEntry flexDataEntry : entryLists) {
                final IpAddress srcIpAddress = DataRecordExtractors.SOURCE_IP_ADDRESS.extract(flexDataEntry.getDataRecord());
                final IpAddress dstIpAddress = DataRecordExtractors.DEST_IP_ADDRESS.extract(flexDataEntry.getDataRecord());
                final IpAddress combinedIpAddress = NetFlowEntryBusinessLogic.getCombinedIpV4Address(flexDataEntry.getFlexDataRecord());
                if (srcIpAddress != null) {
                    // The lambda ignores its record argument and returns the address already
                    // extracted, so the key maker resolves the site of exactly that address.
                    String site = flexSiteAddressPairKeyMaker.extractSourceSiteName(flexDataEntry.getFlexDataRecord(), r -> srcIpAddress);
                    flexDataEntry.getFlexDataRecord().setGhostValue(SnmpInfoElements.LIVEACTION_SOURCE_SITE, site);
                }
                if (dstIpAddress != null) {
                    String site = flexSiteAddressPairKeyMaker.extractDestSiteName(flexDataEntry.getFlexDataRecord(), r -> dstIpAddress);
                    flexDataEntry.getFlexDataRecord().setGhostValue(SnmpInfoElements.LIVEACTION_DESTINATION_SITE, site);
                }

                if (combinedIpAddress != null) {
                    // The combined address also goes through extractSourceSiteName; only the ghost
                    // field it is stored in differs.
                    String site = flexSiteAddressPairKeyMaker.extractSourceSiteName(flexDataEntry.getFlexDataRecord(), r -> combinedIpAddress);
                    flexDataEntry.getFlexDataRecord().setGhostValue(SnmpInfoElements.LIVEACTION_SITE_COMBINED, site);
                }
            }
        }
    }

    /**
     * Sets LIVEACTION_SITE_COMBINED from the site of the exporting device. setSiteIpMappingLookup
     * writes the same ghost field, so for entries both handle, whichever runs later decides the
     * value.
     */
    public static void setSiteNameMappingLookup(final Map<Integer, List<FlexDataEntry>> flexTopNTotalData,
                                                final UserDefinedEntityProperties entityProperties) {
        for (final List<FlexDataEntry> entryLists : flexTopNTotalData.values()) {
            for (final FlexDataEntry flexDataEntry : entryLists) {
                try {
                    // Device serial and site lookup run as one extractor chain; a null site leaves
                    // any existing value, and any exception skips just this entry.
                    final String siteFromExporterId = DataRecordExtractors.DEVICE_SERIAL.andThen(Extractor.forFunction(
                            (deviceSerial) -> SiteHelperUtils.getSiteForDevice(deviceSerial, entityProperties))).extract(flexDataEntry.getDataRecord());
                    if (siteFromExporterId != null) {
                        flexDataEntry.getFlexDataRecord().setGhostValue(SnmpInfoElements.LIVEACTION_SITE_COMBINED, siteFromExporterId);
                    }
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Tags each entry with its interface's service provider by following device serial to router
     * model, interface configuration, interface name and provider. Any missing link leaves the
     * entry unchanged, and any exception is swallowed for that entry only.
     */
    public static void setServiceProviderMappingLookup(final Map<Integer, List<FlexDataEntry>> flexTopNTotalData,
                                                       final UserDefinedEntityProperties entityProperties,
                                                       final HierarchyMonitorModel hierarchyMonitorModel) {
        for (final List<FlexDataEntry> entryLists : flexTopNTotalData.values()) {
            for (final FlexDataEntry flexDataEntry : entryLists) {

                try {
                    final DeviceSerial deviceSerial = DataRecordExtractors.DEVICE_SERIAL.extract(flexDataEntry.getDataRecord());
                    final RouterMonitorModel routerMonitorModel = hierarchyMonitorModel.getRouter(deviceSerial);
                    if (routerMonitorModel != null) {
                        InterfaceConfiguration ifConfig = routerMonitorModel.getInterfaceConfiguration();
                        if (ifConfig != null) {
                            // The output interface index is preferred; the combined interface
                            // field is read only when OUTPUT_SNMP is absent.
                            UnsignedInteger ifIndex = flexDataEntry.getDataRecord()
                                    .readFieldValueOrNull(SnmpInfoElements.OUTPUT_SNMP);
                            if (ifIndex == null) {
                                ifIndex = flexDataEntry.getDataRecord()
                                        .readFieldValueOrNull(SnmpInfoElements.LIVEACTION_INTERFACE_COMBINED);
                            }
                            if (ifIndex != null) {
                                String interfaceName = ifConfig.getInterfaceName(ifIndex.intValue());
                                if (interfaceName != null) {
                                    String serviceProvider = InterfaceHelperUtils.getServiceProviderForInterface(deviceSerial,
                                            interfaceName, entityProperties);
                                    if (serviceProvider != null) {
                                        flexDataEntry.getFlexDataRecord().setGhostValue(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER,
                                                serviceProvider);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Builds a flex search string for users with sessions in the time window and fills both caller
     * maps as a side effect. Account-name terms come first, then security-id terms, joined by "|",
     * wrapped in parentheses and followed by the window bounds. Users u1, u2 and sid S1 for 1000
     * to 2000 give "(flow.user.accountName=u1|flow.user.accountName=u2|flow.user.sid=S1) &
     * flow.user.startTime=1000 & flow.user.endTime=2000".
     */
    public static String getDefaultFlexSearchForUserEntitySummaryReport(final UserIdManager userIdManager,
                                                                        final PxGridSessionStorageManager pxGridSessionStorageManager, final long startTimeMillis,
                                                                        final long endTimeMillis, final Map<Ipv4Address, String> userIdAddressUserMap,
                                                                        final Map<Ipv4Address, PxGridSessionInfoDto> pxGridAddressUserMap) {
        ValidationUtils.checkAllNull(userIdManager, pxGridSessionStorageManager, userIdAddressUserMap, pxGridAddressUserMap);

        try {
            final StringBuilder flexSearchString = new StringBuilder();
            final Set<String> userNamesList = new HashSet<>();
            final Set<String> securityIdList = new HashSet<>();
            // The caller's user-id map receives the query result for the window before the search
            // is built; its values are read as security ids in the second loop.
            userIdAddressUserMap.putAll(userIdManager.queryBySessionTime(startTimeMillis, endTimeMillis));
            final List<PxGridSessionInfoDto> accountNameList = pxGridSessionStorageManager.getSessionByTime(
                    Instant.ofEpochMilli(startTimeMillis), Instant.ofEpochMilli(endTimeMillis), null, null, true);
            int count = 0;
            for (PxGridSessionInfoDto pxGridSessionInfoDto : accountNameList) {
                // A user name is added to the search only the first time it appears, but every
                // session still updates the address map below.
                if (!userNamesList.contains(pxGridSessionInfoDto.getUserName())) {
                    // The separator depends on whether an accountName term already exists, so the
                    // first term has no leading "|".
                    if ((flexSearchString.indexOf("flow.user.accountName=")) >= 0) {
                        flexSearchString.append("|flow.user.accountName=" + pxGridSessionInfoDto.getUserName());
                    } else {
                        flexSearchString.append("flow.user.accountName=" + pxGridSessionInfoDto.getUserName());
                    }
                    count++;
                }
                userNamesList.add(pxGridSessionInfoDto.getUserName());

                final Ipv4Address ipv4Address = Ipv4Address.tryParse(pxGridSessionInfoDto.getIpAddress());
                // Per IPv4 address the map keeps the session with the latest start time: an
                // existing entry is replaced only by a strictly later start. Addresses that do not
                // parse are skipped.
                if (ipv4Address != null) {
                    /* if ip address already existing in pxGridAddressUserMap then update the existing map with recent one */
                    if (pxGridAddressUserMap.containsKey(ipv4Address) && (pxGridSessionInfoDto.getStartTime().toEpochMilli() > pxGridAddressUserMap
                            .get(ipv4Address).getStartTime().toEpochMilli())) {
                        pxGridAddressUserMap.put(ipv4Address, pxGridSessionInfoDto);
                    } else if (!pxGridAddressUserMap.containsKey(ipv4Address)) {
                        pxGridAddressUserMap.put(ipv4Address, pxGridSessionInfoDto);
                    }
                }
                // The cap is checked after the current session's address is recorded, so the
                // session that reaches the limit still updates the map.
                if (count >= TOP_USERS_RECORD_RETURN_SIZE) {
                    break;
                }
            }
            /* count for username in  flex search and for sid in userIdSet*/
            for (String securityId : userIdAddressUserMap.values()) {
                // Repeated security ids are skipped without using up the count.
                if (securityIdList.contains(securityId)) {
                    continue;
                }
                // Shares the counter with the account-name loop, so with 1000 names already added
                // no sid terms are added. For the separator, a prior term of either kind counts.
                if (count < TOP_USERS_RECORD_RETURN_SIZE) {
                    if (((flexSearchString.indexOf("flow.user.accountName=")) >= 0) || (flexSearchString
                            .indexOf("flow.user.sid=")) >= 0) {
                        flexSearchString.append("|flow.user.sid=" + securityId);
                    } else {
                        flexSearchString.append("flow.user.sid=" + securityId);
                    }
                    count++;
                    securityIdList.add(securityId);
                } else {
                    break;
                }
            }
            // An empty string means no users or sids were found and is returned without time
            // bounds. Any exception also returns "", though the caller maps may already be partly
            // filled.
            if (!flexSearchString.toString().isEmpty()) {
                flexSearchString.insert(0, '(');
                flexSearchString.append(')');
                flexSearchString.append(
                        " & flow.user.startTime=" + startTimeMillis + " & flow.user.endTime=" + endTimeMillis);
            }
            return flexSearchString.toString();
        } catch (Exception e) {
            LOGGER.error("Error while creating flexSearch", e);
        }
        return "";
    }

    /**
     * If user id or px-grid is configured on the slave,
     * then for all the ips in the flex data records, query the user name based on the last session.
     */
    public static void setUserIdLookup(final Map<Integer, List<FlexDataEntry>> flexTopNTotalData,
                                       final UserIdManager userIdManager, final PxGridSessionStorageManager pxGridSessionStorageManager,
                                       final long startTimeMillis, final long endTimeMillis,
                                       Map<Ipv4Address, String> userIdAddressUserMap,
                                       Map<Ipv4Address, PxGridSessionInfoDto> pxGridAddressUserMap,
                                       final UserType userType) {
        ValidationUtils.checkAllNull(flexTopNTotalData, userIdManager, pxGridSessionStorageManager, userIdAddressUserMap,
                pxGridAddressUserMap, userType);


        // When neither the user-id manager nor the PxGrid session store is set up, the method
        // returns at once and records keep their existing ghost values.
        if (!userIdManager.isConfigured() && !pxGridSessionStorageManager.isPxGridEnabled()) {
            return;
        }

        try {
            final Set<Ipv4Address> ipAddrs = new HashSet<>();
            final SetMultimap<Ipv4Address, FlexDataRecord> srcIpAddrRecMap = HashMultimap.create();
            final SetMultimap<Ipv4Address, FlexDataRecord> dstIpAddrRecMap = HashMultimap.create();
            final SetMultimap<Ipv4Address, FlexDataRecord> combinedIpAddrRecMap = HashMultimap.create();

            // Addresses are gathered per user type into separate multimaps so each record later
            // gets the matching ghost field; SRC_OR_DST_USER fills both the source and destination
            // maps, and every other type uses the combined IPv4 address. Addresses without an IPv4
            // form are dropped by addIpAddressRecord.
            for (final List<FlexDataEntry> entryLists : flexTopNTotalData.values()) {
                for (final FlexDataEntry flexDataEntry : entryLists) {
                    if (userType == UserType.SRC_USER) {
                        addSourceUserToFlexDataRecord(flexDataEntry, srcIpAddrRecMap, ipAddrs);
                    } else if (userType == UserType.DST_USER) {
                        addDestinationUserToFlexDataRecord(flexDataEntry, dstIpAddrRecMap, ipAddrs);
                    } else if (userType == UserType.SRC_OR_DST_USER) {
                        addSourceUserToFlexDataRecord(flexDataEntry, srcIpAddrRecMap, ipAddrs);
                        addDestinationUserToFlexDataRecord(flexDataEntry, dstIpAddrRecMap, ipAddrs);
                    } else {
                        final IpAddress ipAddress =
                                NetFlowEntryBusinessLogic.getCombinedIpV4Address(flexDataEntry.getFlexDataRecord());
                        addIpAddressRecord(ipAddrs, combinedIpAddrRecMap, ipAddress, flexDataEntry.getFlexDataRecord());
                    }
                }
            }

            // The stores are queried only when both supplied maps are empty, for example when
            // getDefaultFlexSearchForUserEntitySummaryReport has not filled them. The assignments
            // replace only the local references, so the caller's maps are not changed by these
            // queries.
            if (userIdAddressUserMap.isEmpty() && pxGridAddressUserMap.isEmpty()) {
                if (userIdManager.isConfigured()) {
                    userIdAddressUserMap = userIdManager.queryLastLogonUsersByIpAddresses(ipAddrs, startTimeMillis,
                            endTimeMillis);
                }
                if (pxGridSessionStorageManager.isPxGridEnabled()) {
                    pxGridAddressUserMap = pxGridSessionStorageManager.queryLastLogonUsersByIpAddresses(ipAddrs,
                            startTimeMillis, endTimeMillis);
                }
            }

            final Map<String, UserIdInfo> securityIdUserMap = userIdManager.getUserMap();
            // Reindexes the user-id records by account name for matching PxGrid user names; when
            // two records share an account name the first one encountered is kept.
            final Map<String, UserIdInfo> accountUserMap =
                    securityIdUserMap.values().stream().collect(Collectors.toMap(UserIdInfo::getAccountName, Function.identity(), (account1, account2) -> account1));

            // Every record in an address's bucket receives the same name, written to the source
            // user field.
            for (final Ipv4Address ipAddr : srcIpAddrRecMap.keySet()) {
                for (final FlexDataRecord fdr : srcIpAddrRecMap.get(ipAddr)) {
                    String userName = getUserName(userIdAddressUserMap, pxGridAddressUserMap, ipAddr, securityIdUserMap, accountUserMap);
                    setUserNameAsGhostValue(fdr, userName, SnmpInfoElements.LIVEACTION_SOURCE_USER);
                }
            }
            for (final Ipv4Address ipAddr : dstIpAddrRecMap.keySet()) {
                for (final FlexDataRecord fdr : dstIpAddrRecMap.get(ipAddr)) {
                    String userName = getUserName(userIdAddressUserMap, pxGridAddressUserMap, ipAddr, securityIdUserMap, accountUserMap);
                    setUserNameAsGhostValue(fdr, userName, SnmpInfoElements.LIVEACTION_DESTINATION_USER);
                }
            }

            // Combined records also get session id, times and endpoint profile, which the source
            // and destination paths do not set. Any exception in this method is logged and stops
            // processing, possibly after only some records were updated.
            for (final Ipv4Address ipAddr : combinedIpAddrRecMap.keySet()) {
                for (final FlexDataRecord fdr : combinedIpAddrRecMap.get(ipAddr)) {
                    String userName = getUserName(userIdAddressUserMap, pxGridAddressUserMap, ipAddr, securityIdUserMap, accountUserMap);
                    setUserNameAsGhostValue(fdr, userName, SnmpInfoElements.LIVEACTION_USER_NAME_COMBINED);
                    setSessionInfoAsGhostValue(fdr, pxGridAddressUserMap, ipAddr);
                    setEndpointDeviceProfileAsGhostValue(fdr, pxGridAddressUserMap, ipAddr);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error while looking username during report generation", e);
        }
    }

    /**
     * Adds the entry's source address to the address set and its record to the source multimap;
     * nothing is added when the source is missing or has no IPv4 form.
     */
    private static void addSourceUserToFlexDataRecord(final FlexDataEntry flexDataEntry,
                                                      final SetMultimap<Ipv4Address, FlexDataRecord> srcIpAddrRecMap, final Set<Ipv4Address> ipAddrs) {
        ValidationUtils.checkAllNull(flexDataEntry, srcIpAddrRecMap, ipAddrs);

        final IpAddress ipAddress = DataRecordExtractors.SOURCE_IP_ADDRESS.extract(flexDataEntry.getDataRecord());
        addIpAddressRecord(ipAddrs, srcIpAddrRecMap, ipAddress, flexDataEntry.getFlexDataRecord());
    }

    private static void addDestinationUserToFlexDataRecord(final FlexDataEntry flexDataEntry,
                                                           final SetMultimap<Ipv4Address, FlexDataRecord> dstIpAddrRecMap, final Set<Ipv4Address> ipAddrs) {
        ValidationUtils.checkAllNull(flexDataEntry, dstIpAddrRecMap, ipAddrs);

        final IpAddress ipAddress = DataRecordExtractors.DEST_IP_ADDRESS.extract(flexDataEntry.getDataRecord());
        addIpAddressRecord(ipAddrs, dstIpAddrRecMap, ipAddress, flexDataEntry.getFlexDataRecord());
    }

    /**
     * A null name is written as DEFAULT_USER_NAME, so each record passed in gets a user ghost
     * value.
     */
    private static void setUserNameAsGhostValue(final FlexDataRecord flexDataRecord, String userName,
                                                final InfoElement<String> infoElement) {
        ValidationUtils.checkAllNull(flexDataRecord, infoElement);

        if (userName == null) {
            userName = DEFAULT_USER_NAME;
        }
        flexDataRecord.setGhostValue(infoElement, userName);
    }

    /**
     * Shared by all user types: the IPv4 address goes into the set used for the store queries and
     * the record into the multimap under that address. As a SetMultimap, adding the same record
     * twice under one address keeps one copy.
     */
    private static void addIpAddressRecord(final Set<Ipv4Address> ipAddrs, final SetMultimap<Ipv4Address, FlexDataRecord> ipAddrRecMap,
                                           final IpAddress ipAddress, final FlexDataRecord flexDataRecord) {
        ValidationUtils.checkAllNull(ipAddrs, ipAddrRecMap, flexDataRecord);

        if (ipAddress != null) {
            final Ipv4Address ipv4Address = ipAddress.getIpv4Address();
            if (ipv4Address != null) {
                ipAddrs.add(ipv4Address);
                ipAddrRecMap.put(ipv4Address, flexDataRecord);
            }
        }
    }

    /**
     * Copies the session id, start time and, when present, end time of the address's session as
     * ghost values. Without a session, or with a session lacking an audit id, only
     * DEFAULT_SESSION_ID is written and no times.
     */
    private static void setSessionInfoAsGhostValue(final FlexDataRecord flexDataRecord,
                                                   final Map<Ipv4Address, PxGridSessionInfoDto> pxGridAddressUserMap, Ipv4Address ipAddress) {
        ValidationUtils.checkNull(flexDataRecord);
        ValidationUtils.checkNull(pxGridAddressUserMap);
        ValidationUtils.checkNull(ipAddress);

        if (pxGridAddressUserMap.containsKey(ipAddress) && pxGridAddressUserMap.get(ipAddress).getAuditSessionId() != null) {
            flexDataRecord.setGhostValue(SnmpInfoElements.LIVEACTION_SESSION_ID,
                    pxGridAddressUserMap.get(ipAddress).getAuditSessionId());
            flexDataRecord.setGhostValue(SnmpInfoElements.LIVEACTION_SESSION_START_TIME,
                    pxGridAddressUserMap.get(ipAddress).getStartTime().toEpochMilli());
            if (pxGridAddressUserMap.get(ipAddress).getEndTime() != null) {
                flexDataRecord.setGhostValue(SnmpInfoElements.LIVEACTION_SESSION_END_TIME,
                        pxGridAddressUserMap.get(ipAddress).getEndTime().toEpochMilli());
            }
        } else {
            flexDataRecord.setGhostValue(SnmpInfoElements.LIVEACTION_SESSION_ID, DEFAULT_SESSION_ID);
        }
    }

    /**
     * Copies session start and end ghost values from an original entry onto a merged entry,
     * skipping either value when missing; aggregateTopNData relies on it because the merged entry
     * is a separate object.
     */
    public static void addSessionInfoAsGhostValue(final FlexDataEntry oldFlexDataEntry,
                                                  final FlexDataEntry newFlexDataEntry) {
        ValidationUtils.checkNull(oldFlexDataEntry);
        ValidationUtils.checkNull(newFlexDataEntry);

        final Long sessionStartTime = oldFlexDataEntry.getFlexDataRecord().readGhostValue(
                SnmpInfoElements.LIVEACTION_SESSION_START_TIME);
        final Long sessionEndTime = oldFlexDataEntry.getFlexDataRecord().readGhostValue(
                SnmpInfoElements.LIVEACTION_SESSION_END_TIME);

        if (sessionStartTime != null) {
            newFlexDataEntry.getFlexDataRecord().setGhostValue(SnmpInfoElements.LIVEACTION_SESSION_START_TIME,
                    sessionStartTime);
        }
        if (sessionEndTime != null) {
            newFlexDataEntry.getFlexDataRecord().setGhostValue(SnmpInfoElements.LIVEACTION_SESSION_END_TIME,
                    sessionEndTime);
        }
    }

    /**
     * Same copy for the endpoint profile ghost value; a missing profile leaves the target
     * unchanged.
     */
    public static void addEndpointDeviceProfileAsGhostValue(final FlexDataEntry oldFlexDataEntry,
                                                            final FlexDataEntry newFlexDataEntry) {
        ValidationUtils.checkNull(oldFlexDataEntry);
        ValidationUtils.checkNull(newFlexDataEntry);

        final String endpointProfile = oldFlexDataEntry.getFlexDataRecord()
                .readGhostValue(SnmpInfoElements.LIVEACTION_ENDPOINT_PROFILE);
        if (endpointProfile != null) {
            newFlexDataEntry.getFlexDataRecord().setGhostValue(SnmpInfoElements.LIVEACTION_ENDPOINT_PROFILE,
                    endpointProfile);
        }
    }

    /**
     * The profile comes from the address's session even if that session reports null; only an
     * address with no session gets DEFAULT_ENDPOINT_PROFILE.
     */
    private static void setEndpointDeviceProfileAsGhostValue(final FlexDataRecord flexDataRecord,
                                                             final Map<Ipv4Address, PxGridSessionInfoDto> pxGridAddressUserMap, final Ipv4Address ipAddress) {
        ValidationUtils.checkNull(flexDataRecord);
        ValidationUtils.checkNull(pxGridAddressUserMap);
        ValidationUtils.checkNull(ipAddress);

        if (pxGridAddressUserMap.containsKey(ipAddress)) {
            flexDataRecord.setGhostValue(SnmpInfoElements.LIVEACTION_ENDPOINT_PROFILE,
                    pxGridAddressUserMap.get(ipAddress).getEndpointProfile());
        } else {
            flexDataRecord.setGhostValue(SnmpInfoElements.LIVEACTION_ENDPOINT_PROFILE, DEFAULT_ENDPOINT_PROFILE);
        }
    }

    /**
     * Resolves the user for one IPv4 address, with a PxGrid session for the address taking
     * precedence over user-id data. Returns null when neither source knows the address or on any
     * exception, leaving the default to the caller.
     */
    private static String getUserName(final Map<Ipv4Address, String> userIdAddressUserMap,
                                      final Map<Ipv4Address, PxGridSessionInfoDto> pxGridAddressUserMap, final Ipv4Address ipAddress,
                                      final Map<String, UserIdInfo> securityIdUserMap, final Map<String, UserIdInfo> accountUserMap) {
        ValidationUtils.checkAllNull(userIdAddressUserMap, pxGridAddressUserMap, ipAddress, securityIdUserMap, accountUserMap);

        try {
            if (pxGridAddressUserMap.containsKey(ipAddress)) {
                PxGridSessionInfoDto pxGridSessionInfoDto = pxGridAddressUserMap.get(ipAddress);
                // The directory name is used only when an account with the session's user name
                // exists and its DN equals the session's resolved DNs; otherwise the session's own
                // user name is returned.
                UserIdInfo userIdInfo = accountUserMap.get(pxGridSessionInfoDto.getUserName());
                if (userIdInfo != null && userIdInfo.getDn().equals(pxGridSessionInfoDto.getAdUserResolvedDNs())) {
                    return userIdInfo.getName();
                } else {
                    return pxGridSessionInfoDto.getUserName();
                }
            } else if (userIdAddressUserMap.containsKey(ipAddress) && securityIdUserMap.get(
                    userIdAddressUserMap.get(ipAddress)) != null) {
                // The user-id map gives a security id for the address, which is then looked up for
                // the name; an id without a user record falls through to null.
                return securityIdUserMap.get(userIdAddressUserMap.get(ipAddress)).getName();
            }
        } catch (Exception e) {
            LOGGER.error("Error while getting username for ip address " + ipAddress.getDisplayName(), e);
        }
        return null;
    }

    /**
     * Only NetFlowEntry instances carry a technology type; other entry types in the lists are left
     * alone.
     */
    public static void setFlowTechnologyType(final Map<Integer, List<FlexDataEntry>> flexTopNTotalData,
                                             final FlowTechnologyType flowTechnologyType) {
        for (final List<FlexDataEntry> entryLists : flexTopNTotalData.values()) {
            for (final FlexDataEntry netFlowEntry : entryLists) {
                if (netFlowEntry instanceof NetFlowEntry) {
                    ((NetFlowEntry) netFlowEntry).setFlowTechnologyType(flowTechnologyType);
                }
            }
        }
    }

    /**
     * Registers one DNS table for each element id in DnsUtils.SUPPORTED_DNS_COMBINED_IDS, all
     * sharing one mapper created with the IPV4_SRC_ADDR id. A null or empty map registers nothing.
     */
    @SuppressWarnings("unchecked")
    public static void setDnsMap(final Map<String, String> dnsMap, final FlexFlowOptionsManager flexFlowOptionsManager) {
        if ((dnsMap != null) && dnsMap.size() > 0) {
            final FlexFlowOptionsMapper<?> mapping = new FlexFlowOptionsMapper<>(SnmpInfoElements.IPV4_SRC_ADDR.getId(), dnsMap);

            DnsUtils.SUPPORTED_DNS_COMBINED_IDS.forEach((infoElementId) -> flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), infoElementId, mapping));
        }
    }

    /**
     * Registers the SGT table for VXLAN_SGT only; a null or empty map registers nothing.
     */
    @SuppressWarnings("unchecked")
    public static void setSgtMap(final Map<String, String> sgtMap, final FlexFlowOptionsManager flexFlowOptionsManager) {
        if ((sgtMap != null) && sgtMap.size() > 0) {
            final FlexFlowOptionsMapper<?> mapping = new FlexFlowOptionsMapper<>(SnmpInfoElements.VXLAN_SGT.getId(), sgtMap);
            flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.VXLAN_SGT.getId(), mapping);
        }
    }

    /**
     * Collects distinct application names per grouping key, creating the set the first time a key
     * is seen. A record without an application name adds null, which then counts as one name; a
     * read failure is logged at debug and the record adds nothing.
     */
    private static void addOrUpdateApplicationCount(final Map<FlexDataAggregatorDto, Set<String>> userNameToApplicationNames,
                                                    final FlexDataEntry flexDataEntry,
                                                    final FlexDataAggregatorDto flexDataAggregatorDto) {
        ValidationUtils.checkAllNull(userNameToApplicationNames, flexDataEntry, flexDataAggregatorDto);

        try {
            if (!userNameToApplicationNames.containsKey(flexDataAggregatorDto)) {
                final Set<String> applicationNames = new HashSet<>();
                applicationNames.add(flexDataEntry.getFlexDataRecord().readFieldValueOrNull(SnmpInfoElements.APPLICATION_NAME));
                userNameToApplicationNames.put(flexDataAggregatorDto, applicationNames);
            } else {
                userNameToApplicationNames.get(flexDataAggregatorDto).add(
                        flexDataEntry.getFlexDataRecord().readFieldValueOrNull(SnmpInfoElements.APPLICATION_NAME));
            }
        } catch (InvalidDataException e) {
            LOGGER.debug("", e);
        }
    }

    /**
     * Same collection for session ids per key; null and placeholder ids are filtered out only
     * later, when counted.
     */
    private static void addOrUpdateSessionCount(final Map<FlexDataAggregatorDto, Set<String>> userNameToSessionIds,
                                                final FlexDataEntry flexDataEntry,
                                                final FlexDataAggregatorDto flexDataAggregatorDto) {
        ValidationUtils.checkAllNull(userNameToSessionIds, flexDataEntry, flexDataAggregatorDto);

        try {

            if (!userNameToSessionIds.containsKey(flexDataAggregatorDto)) {
                final Set<String> sessionIds = new HashSet<>();
                sessionIds.add(flexDataEntry.getFlexDataRecord().readFieldValueOrNull(
                        SnmpInfoElements.LIVEACTION_SESSION_ID));
                userNameToSessionIds.put(flexDataAggregatorDto, sessionIds);
            } else {
                userNameToSessionIds.get(flexDataAggregatorDto).add(
                        flexDataEntry.getFlexDataRecord().readFieldValueOrNull(SnmpInfoElements.LIVEACTION_SESSION_ID));
            }

        } catch (InvalidDataException e) {
            LOGGER.debug("", e);
        }
    }

    /**
     * Writes the number of distinct application names for the key as a long ghost value; a key
     * never seen gets no count.
     */
    private static void addApplicationCountAsGhostValue(
            final Map<FlexDataAggregatorDto, Set<String>> userNameToApplicationNames,
            final FlexDataEntry aggregatedFlexDataEntry,
            final FlexDataAggregatorDto flexDataAggregatorDtoKey) {
        ValidationUtils
                .checkAllNull(userNameToApplicationNames, aggregatedFlexDataEntry, flexDataAggregatorDtoKey);

        if (userNameToApplicationNames.containsKey(flexDataAggregatorDtoKey)) {
            aggregatedFlexDataEntry.getFlexDataRecord().setGhostValue(
                    SnmpInfoElements.LIVEACTION_APPLICATION_COUNT,
                    (long) userNameToApplicationNames.get(flexDataAggregatorDtoKey).size());
        }
    }

    /**
     * Counts distinct session ids other than null and DEFAULT_SESSION_ID; for example {"a", "b",
     * "Unknown", null} gives 2.
     */
    private static void addSessionCountAsGhostValue(
            final Map<FlexDataAggregatorDto, Set<String>> userNameToSessionIds,
            final FlexDataEntry aggregatedFlexDataEntry,
            final FlexDataAggregatorDto flexDataAggregatorDtoKey) {
        ValidationUtils.checkAllNull(userNameToSessionIds, aggregatedFlexDataEntry, flexDataAggregatorDtoKey);

        if (userNameToSessionIds.containsKey(flexDataAggregatorDtoKey)) {
            aggregatedFlexDataEntry.getFlexDataRecord().setGhostValue(
                    SnmpInfoElements.LIVEACTION_SESSION_COUNT,
                    userNameToSessionIds.get(flexDataAggregatorDtoKey).stream().filter(
                            sessionId -> (sessionId != null && !sessionId.equals(DEFAULT_SESSION_ID))).count());
        }
    }

    /**
     * Merges the top N entries that share the same additional filter key values (such as the user name) into one
     * entry per key, and merges their time series datasets and totals accordingly.
     */
    public static void aggregateTopNData(final ReportDefinition reportDefinition,
                                         final Map<Integer, List<FlexDataEntry>> flexTopNTotalData,
                                         final Map<Integer, FlexAggregatorDatasets> flexDatasets,
                                         final Map<Integer, Map<Long, FlexDataEntry>> flexTotalsDatasets,
                                         final List<InfoElementId> additionalFilterIds,
                                         final boolean isEntityReport,
                                         final TotalDataSortBy totalDataSortBy) throws Exception {

        // flexDatasets and flexTotalsDatasets are not part of this check and may be null, which
        // limits the work to the top-N list.
        ValidationUtils
                .checkAllNull(reportDefinition, flexTopNTotalData, additionalFilterIds, totalDataSortBy);

        // LinkedHashMaps keep keys in first-seen order, so groups are merged in the order their
        // first entry appears, before the sort below.
        final Map<FlexDataAggregatorDto, Set<String>> userNameToApplicationNames = new LinkedHashMap<>();
        final Map<FlexDataAggregatorDto, Set<String>> userNameToSessionIds = new LinkedHashMap<>();

        // Links each user-augmented copy back to its original entry, because datasets in the pool
        // are found by the original entries later.
        final Map<FlexDataEntry, FlexDataEntry> dataEntryWithGhostUserToNormalUser = new LinkedHashMap<>();

        final Map<FlexDataAggregatorDto, List<FlexDataEntry>> userNameToFlexDataEntriesMap = new LinkedHashMap<>();
        /* Below has the main aggregation definition on which all the merging should be done */
        final FlexAggregationAlgorithmDefinition bytesAggregationDefinition = reportDefinition
                .getFlexAggregationDefinition();

        /* Below is the map of flex aggregator datasets putting all the dataset in one list to merge by username */
        final FlexAggregatorDatasets flexAggregatorDatasets = new FlexAggregatorDatasets();
        // Datasets of all integer keys are pooled into one collection, since one group can combine
        // entries that came from different keys.
        if (flexDatasets != null) flexDatasets.values()
                .forEach(datasets -> datasets.getDatasets().forEach(flexAggregatorDatasets::addDataset));

        boolean ignoreApplicationAsKey = false;
        // Only NETWORK_USERS_SUMMARY reports pass true as FlexDataUserEntryCreator's second
        // argument; every other report type passes false.
        if (reportDefinition.getReportType() == ReportTypeDto.NETWORK_USERS_SUMMARY) {
            ignoreApplicationAsKey = true;
        }

        //Here we create username as ghost field and prepare map to do the merging by username as key
        for (final List<FlexDataEntry> flexDataEntries : flexTopNTotalData.values()) {
            for (final FlexDataEntry flexDataEntry : flexDataEntries) {
                // Two entries fall into the same group when their additional filter values are
                // equal in the same order, for example both yield ["Unknown", "web"].
                final FlexDataAggregatorDto flexDataAggregatorDto =
                        createFilterKeyObject(flexDataEntry, additionalFilterIds);
                final FlexDataEntry flexDataEntryWithUser = new FlexDataUserEntryCreator(
                        flexDataEntry, ignoreApplicationAsKey).createFlexDataEntryWithUser();
                if (!userNameToFlexDataEntriesMap.containsKey(flexDataAggregatorDto)) {
                    final List<FlexDataEntry> usersFlexDataEntriesList = new ArrayList<>();
                    usersFlexDataEntriesList.add(flexDataEntryWithUser);
                    userNameToFlexDataEntriesMap.put(flexDataAggregatorDto, usersFlexDataEntriesList);
                } else {
                    userNameToFlexDataEntriesMap.get(flexDataAggregatorDto).add(flexDataEntryWithUser);
                }
                /* Calculate application names and session ids for each user */
                if (isEntityReport) {
                    // Application names and session ids are read from the original entry, not from
                    // the user-augmented copy.
                    addOrUpdateApplicationCount(userNameToApplicationNames, flexDataEntry, flexDataAggregatorDto);
                    addOrUpdateSessionCount(userNameToSessionIds, flexDataEntry, flexDataAggregatorDto);
                }
                dataEntryWithGhostUserToNormalUser.put(flexDataEntryWithUser, flexDataEntry);
            }
        }

        final List<FlexDataEntry> flexDataEntryList = new ArrayList<>();
        // Keeps each merged entry together with the user-augmented entries it came from, so the
        // dataset pass can reach their originals' datasets.
        final Map<FlexDataAggregatorDto, Pair<FlexDataEntry, List<FlexDataEntry>>>
                userVsNewFlexEntryToOldEntriesPairMap =
                new LinkedHashMap<>();
        //Merge the top entries of each key
        for (final Entry<FlexDataAggregatorDto, List<FlexDataEntry>> userToFlexDataEntries : userNameToFlexDataEntriesMap
                .entrySet()) {
            // Each group is merged into one entry using the report's aggregation definition.
            final FlexDataEntry aggregatedFlexDataEntry =
                    new FlexDataEntriesMerger(bytesAggregationDefinition, userToFlexDataEntries.getValue())
                            .aggregate();
            // Session times and endpoint profile come from the group's first entry only; values on
            // its later entries are not carried over.
            addSessionInfoAsGhostValue(userToFlexDataEntries.getValue().get(0), aggregatedFlexDataEntry);
            addEndpointDeviceProfileAsGhostValue(userToFlexDataEntries.getValue().get(0), aggregatedFlexDataEntry);
            if (isEntityReport) {
                addApplicationCountAsGhostValue(userNameToApplicationNames, aggregatedFlexDataEntry,
                        userToFlexDataEntries.getKey());
                addSessionCountAsGhostValue(userNameToSessionIds, aggregatedFlexDataEntry,
                        userToFlexDataEntries.getKey());
            }
            flexDataEntryList.add(aggregatedFlexDataEntry);

            final Pair<FlexDataEntry, List<FlexDataEntry>> newFlexEntryToNewFlexEntriesPair = new ImmutablePair<>(
                    aggregatedFlexDataEntry, userToFlexDataEntries.getValue());
            userVsNewFlexEntryToOldEntriesPairMap.put(userToFlexDataEntries.getKey(),
                    newFlexEntryToNewFlexEntriesPair);
        }

        // Sorts descending by the sortBy field. When the first value is not Comparable, or a read
        // or comparison throws, the pair compares as equal.
        flexDataEntryList.sort(Comparators.getReverseComparator((flexEntry1, flexEntry2) -> {
            try {
                final Object o1 = flexEntry1.getFlexDataRecord().readFieldValue(
                        SnmpInfoElements.getInfoElement(totalDataSortBy.getInfoElementId()));
                final Object o2 = flexEntry2.getFlexDataRecord().readFieldValue(
                        SnmpInfoElements.getInfoElement(totalDataSortBy.getInfoElementId()));

                if (!(o1 instanceof Comparable))
                    return 0;
                return ((Comparable) o1).compareTo(o2);
            } catch (final Exception e) {
                LOGGER.debug("", e);
                return 0;
            }
        }));

        //Clear the map and put back
        flexTopNTotalData.clear();
        // The caller's map is cleared and refilled with one list under key 0, whatever keys it
        // held; this happens even when the dataset maps are null.
        flexTopNTotalData.put(0, flexDataEntryList);

        // Without both dataset maps there are no time series to regroup.
        if (flexDatasets == null || flexTotalsDatasets == null) {
            return;
        }

        final Map<FlexDataEntry, List<FlexAggregatorDataset>> datasetListToBeMerged = new LinkedHashMap<>();
        for (final Entry<FlexDataAggregatorDto, Pair<FlexDataEntry, List<FlexDataEntry>>>
                userOldNewEntriesMap : userVsNewFlexEntryToOldEntriesPairMap.entrySet()) {
            final Pair<FlexDataEntry, List<FlexDataEntry>> newToOldEntriesPair =
                    userOldNewEntriesMap.getValue();
            final List<FlexAggregatorDataset> flexAggregatorDatasetListToBeMerged = new ArrayList<>();
            for (final FlexDataEntry flexDataEntry : newToOldEntriesPair.getSecond()) {
                // The group holds the user-augmented copies, so each is mapped back to its
                // original to find its dataset; entries without a dataset are skipped.
                final FlexAggregatorDataset flexAggregatorDataset =
                        flexAggregatorDatasets.getDataset(dataEntryWithGhostUserToNormalUser.get(
                                flexDataEntry));
                if (flexAggregatorDataset != null) {
                    flexAggregatorDatasetListToBeMerged.add(flexAggregatorDataset);
                }
            }
            datasetListToBeMerged.put(newToOldEntriesPair.getFirst(),
                    flexAggregatorDatasetListToBeMerged);
        }

        final FlexAggregatorDatasets aggregatedFlexAggregatorDatasets = new FlexAggregatorDatasets();
        for (final Entry<FlexDataEntry, List<FlexAggregatorDataset>> flexDataEntryListEntry : datasetListToBeMerged
                .entrySet()) {
            final TreeMap<Long, List<FlexDataEntry>> allFlexDataEntriesByTime = new TreeMap<>();
            TreeMap<Long, FlexDataEntry> mergedFlexDataEntries = new TreeMap<>();
            // A group with one dataset takes that dataset's data as is; several are merged per
            // timestamp. Datasets with times {t1, t2} and {t2, t3} give t1 and t3 merged from one
            // entry each and t2 from two.
            if (flexDataEntryListEntry.getValue().size() == 1) {
                mergedFlexDataEntries = flexDataEntryListEntry
                        .getValue()
                        .get(0)
                        .getData();
            } else {
                flexDataEntryListEntry.getValue()
                        .forEach(datasetToMerge -> datasetToMerge.getData().forEach((timestamp, dataEntry) -> {
                            if (!allFlexDataEntriesByTime.containsKey(timestamp))
                                allFlexDataEntriesByTime.put(timestamp, new ArrayList<>());
                            allFlexDataEntriesByTime.get(timestamp).add(dataEntry);
                        }));
                for (final Entry<Long, List<FlexDataEntry>> longListEntry : allFlexDataEntriesByTime.entrySet()) {
                    mergedFlexDataEntries.put(longListEntry.getKey(),
                            new FlexDataEntriesMerger(bytesAggregationDefinition, longListEntry.getValue())
                                    .aggregate());
                }
            }

            // A group whose entries had no datasets gets no merged dataset; otherwise the interval
            // comes from the group's first dataset.
            if (flexDataEntryListEntry.getValue().size() > 0)
                aggregatedFlexAggregatorDatasets.addDataset(
                        new FlexAggregatorDataset(flexDataEntryListEntry.getKey(),
                                flexDataEntryListEntry.getValue().get(0).getInterval(), mergedFlexDataEntries));
        }

        flexDatasets.clear();
        // Datasets are replaced in place under key 0, now keyed by the new merged entries.
        flexDatasets.put(0, aggregatedFlexAggregatorDatasets);

        // Totals merge every group's entry at each timestamp; the TreeMap orders timestamps
        // ascending and the LinkedHashMap below keeps that order.
        final TreeMap<Long, List<FlexDataEntry>> allFlexDataEntries = new TreeMap<>();
        final FlexAggregatorDatasets flexAggregatorDatasetsForTotal = flexDatasets.get(0);
        flexAggregatorDatasetsForTotal.getDatasets()
                .forEach(fds -> {
                    final TreeMap<Long, FlexDataEntry> flexDataEntryTreeMap = fds.getData();
                    flexDataEntryTreeMap.keySet().forEach(timestamp -> {
                        if (!allFlexDataEntries.containsKey(timestamp))
                            allFlexDataEntries.put(timestamp, new ArrayList<>());
                        allFlexDataEntries.get(timestamp).add(flexDataEntryTreeMap.get(timestamp));
                    });
                });

        final Map<Long, FlexDataEntry> flexTotalDataEntries = new LinkedHashMap<>();
        for (final Entry<Long, List<FlexDataEntry>> longListEntry : allFlexDataEntries.entrySet()) {
            flexTotalDataEntries.put(longListEntry.getKey(),
                    new FlexDataEntriesMerger(bytesAggregationDefinition, longListEntry.getValue()).aggregate());
        }

        flexTotalsDatasets.clear();
        // Totals are likewise replaced in place under key 0.
        flexTotalsDatasets.put(0, flexTotalDataEntries);
    }

    /**
     * Builds the grouping key from the record's value for each additional filter id, in list
     * order. The combined user name is read from ghost values with DEFAULT_USER_NAME when absent;
     * every other id is read as a field.
     */
    private static FlexDataAggregatorDto createFilterKeyObject(final FlexDataEntry flexDataEntry,
                                                               final List<InfoElementId> additionalFilterIds) {
        final List<Object> additionalFilterObjectList = new ArrayList<>();
        for (final InfoElementId additionalFilterId : additionalFilterIds) {
            Object object = null;
            try {
                if (additionalFilterId.equals(SnmpInfoElements.LIVEACTION_USER_NAME_COMBINED.getId())) {
                    String userName = flexDataEntry.getFlexDataRecord().readGhostValue(
                            SnmpInfoElements.LIVEACTION_USER_NAME_COMBINED);
                    if(userName == null) {
                        object = DEFAULT_USER_NAME;
                    } else {
                        object = userName;
                    }
                } else {
                    object = flexDataEntry.getFlexDataRecord().readFieldValueOrNull(
                            SnmpInfoElements.getInfoElement(additionalFilterId));
                }
            } catch (InvalidDataException e) {
                LOGGER.warn(String.format(
                        "Unable to get key value for additional filter id [%s] from flex data record.",
                        additionalFilterId), e);
            }

            // Nulls from missing fields or failed reads are left out, so the key can be shorter
            // than the id list; ids [user, application] with no readable application give
            // ["Unknown"] for a record with no user ghost value.
            if (object != null) {
                additionalFilterObjectList.add(object);
            }
        }

        return new FlexDataAggregatorDto(additionalFilterObjectList);
    }

    /**
     * Runs once, during class initialization, to set MAX_AGGREGATION_SIZE; any failure to read the
     * maximum heap setting logs a warning and falls back to DEFAULT_AGGREGATION_LIMIT.
     */
    private static int deriveAggregationSizeFromHeapSize() {
        // heapSize >= 64GB: 10M, heapSize >= 31GB: 5M, otherwise 2.5M
        try {
            long heapSizeBytes = RuntimeArgumentsUtils.getXmxValueInBytes();
            return deriveAggregationSizeFromHeapSize(heapSizeBytes);
        } catch (final Exception e) {
            LOGGER.warn("Heap size is not valid, using default aggregation limit - " + NFJobUtils.DEFAULT_AGGREGATION_LIMIT);
            return NFJobUtils.DEFAULT_AGGREGATION_LIMIT;
        }
    }

    /**
     * Returns the size of the first mapping whose threshold the heap reaches, scanning constants
     * in declaration order; below the smallest threshold the last constant's size applies. A 40 GB
     * heap is at least 31 GB but below 64 GB and gives 5,000,000; 8 GB matches none and gives
     * 2,500,000.
     */
    static int deriveAggregationSizeFromHeapSize(long heapSize) {
        HeapSizeToAggregationSizeMappings[] heapSizeToAggregationSizeMappingsArray = HeapSizeToAggregationSizeMappings
                .values();
        for (HeapSizeToAggregationSizeMappings heapSizeToAggregationSizeMapping : heapSizeToAggregationSizeMappingsArray) {
            if (heapSize >= heapSizeToAggregationSizeMapping.getHeapSize()) {
                return heapSizeToAggregationSizeMapping.getAggregationSize();
            }
        }
        return heapSizeToAggregationSizeMappingsArray[heapSizeToAggregationSizeMappingsArray.length - 1]
                .getAggregationSize();
    }

    /**
     * Constants must stay in descending heap order: the lookup returns the first match, so a
     * smaller threshold placed first would hide larger ones, and the last constant also serves as
     * the result for small heaps.
     */
    private enum HeapSizeToAggregationSizeMappings {
        /**
         * Thresholds use long arithmetic; 64 GB is 68,719,476,736 bytes, beyond the int range.
         */
        HEAP_64_GB(64L * GB_TO_BYTES, 10000000), HEAP_31_GB(31L * GB_TO_BYTES, 5000000), HEAP_16_GB(16L * GB_TO_BYTES, 2500000);

        private final long heapSize;
        private final int aggregationSize;

        HeapSizeToAggregationSizeMappings(long heapSize, int aggregationSize) {
            this.heapSize = heapSize;
            this.aggregationSize = aggregationSize;
        }

        public long getHeapSize() {
            return heapSize;
        }

        public int getAggregationSize() {
            return aggregationSize;
        }
    }

    /**
     * Grouping key for aggregateTopNData; equality and hash depend only on list contents and
     * order, so it works as a map key as long as the list and its elements are not changed after
     * insertion.
     */
    @Immutable
    public static class FlexDataAggregatorDto {
        private final List<?> flexDataAggregatorKeysList;

        public FlexDataAggregatorDto(final List<?> flexDataAggregatorKeysList) {
            ValidationUtils.checkNull(flexDataAggregatorKeysList);
            this.flexDataAggregatorKeysList = flexDataAggregatorKeysList;
        }

        public List<?> getList() {
            return flexDataAggregatorKeysList;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == null) {
                return false;
            }

            if (this == o) {
                return true;
            }
            if (!(o instanceof FlexDataAggregatorDto)) {
                return false;
            }
            FlexDataAggregatorDto that = (FlexDataAggregatorDto) o;
            // Compares through List.equals, so lists of different implementations with equal
            // elements in the same order are equal.
            return Objects.equals(flexDataAggregatorKeysList, that.flexDataAggregatorKeysList);
        }

        @Override
        public int hashCode() {
            // Consistent with equals, since List.hashCode is computed from the same elements in
            // order.
            return flexDataAggregatorKeysList.hashCode();
        }
    }
}
