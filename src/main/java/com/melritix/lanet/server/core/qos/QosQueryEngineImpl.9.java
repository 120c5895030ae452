package com.melritix.lanet.server.core.qos;

import com.google.common.collect.Maps;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.qos.QosClassData;
import com.melritix.lanet.commons.core.qos.QosClassDataType;
import com.melritix.lanet.commons.core.qos.QosNbarData;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.qos.util.QosClassDataKey;
import com.melritix.lanet.commons.core.tech.qos.util.RootPolicyId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.state.DeviceInterfaceAvailabilityDataDto;
import com.melritix.lanet.commons.remote.dto.state.InterfaceSummaryDataDto;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceCombinedQueryProperties;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceCombinedQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceInterfaceAvailabilityCombinedQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosClassQueryProperties;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosClassQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosCombinedQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosNbarQueryProperties;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosNbarQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosQueryProperties;
import com.melritix.lanet.server.core.tech.qos.util.QosObjectIdToConfigIndexMapper;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreCalcUtils;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

public class QosQueryEngineImpl implements QosQueryEngine {
    private static final Logger LOGGER = LogManager.getLogger();

    private final SdfConfigManager configManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;

    private final Set<String> cancelSet = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Merges per-device results into one, cutting each list to the top N across all devices while
     * summing key counts over everything. With 3 devices of 10 inbound entries and N = 5, the 30
     * entries merge and 5 are returned, but the count still covers all devices.
     */
    private QosCombinedQueryResultsDto processQosCombinedDataMulti(Map<DeviceSerial, QosCombinedQueryResultsDto> allResults, FlowStore snmpStore, long start, long end, QosQueryProperties qosQueryProperties) {
        // The size is passed as a supplier, so it is only read if debug logging is enabled.
        LOGGER.debug("processing {} combined query results...", new Supplier[]{() -> allResults.size()});
        // start with a new result
        QosCombinedQueryResultsDto truncatedCombinedResult = new QosCombinedQueryResultsDto();

        QosClassQueryProperties classQueryProperties = qosQueryProperties.getClassQueryProperties();
        QosNbarQueryProperties nbarQueryProperties = qosQueryProperties.getNbarQueryProperties();

        // **** nbar ****
        QosNbarQueryResultsDto truncatedNbarResult = new QosNbarQueryResultsDto();

        // cache map of application id to name to avoid repeated lookups
        Map<DeviceSerial, Map<Integer, String>> applicationIdToNameCache = new HashMap<>();

        List<QosNbarData> inboundNbarResults = new ArrayList<>();
        List<QosNbarData> outboundNbarResults = new ArrayList<>();

        // Summed before truncation, so these totals describe all matched keys, not only the
        // entries kept.
        long totalInNbarKeyCount = 0;
        long totalOutNbarKeyCount = 0;

        // combine all nbar results into two large concat lists
        for (Map.Entry<DeviceSerial, QosCombinedQueryResultsDto> aResult : allResults.entrySet()) {
            DeviceSerial serial = aResult.getKey();

            QosCombinedQueryResultsDto dto = aResult.getValue();
            QosNbarQueryResultsDto aNbarResult = dto.getQosNbarQueryResultsDto();

            // gather inbound and outbound nbar data results
            inboundNbarResults.addAll(aNbarResult.getNbarData(InterfaceDirection.INPUT));
            outboundNbarResults.addAll(aNbarResult.getNbarData(InterfaceDirection.OUTPUT));

            // keep track of total key counts
            totalInNbarKeyCount += aNbarResult.getTotalKeyCount(InterfaceDirection.INPUT);
            totalOutNbarKeyCount += aNbarResult.getTotalKeyCount(InterfaceDirection.OUTPUT);
        }

        // sort, truncate and name the nbar results
        List<QosNbarData> topInboundNbarResults = processNbarDataV2(inboundNbarResults, nbarQueryProperties.getNumNbarResults(), applicationIdToNameCache, snmpStore, start, end);
        List<QosNbarData> topOutboundNbarResults = processNbarDataV2(outboundNbarResults, nbarQueryProperties.getNumNbarResults(), applicationIdToNameCache, snmpStore, start, end);

        truncatedNbarResult.setNbarData(InterfaceDirection.INPUT, topInboundNbarResults);
        truncatedNbarResult.setNbarData(InterfaceDirection.OUTPUT, topOutboundNbarResults);

        truncatedNbarResult.setTotalKeyCount(InterfaceDirection.INPUT, totalInNbarKeyCount);
        truncatedNbarResult.setTotalKeyCount(InterfaceDirection.OUTPUT, totalOutNbarKeyCount);

        // **** class ****
        QosClassQueryResultsDto truncatedClassResult = new QosClassQueryResultsDto();

        // cache mapping maps -- we will need these later to group data
        Map<DeviceSerial, Map<ImmutablePair<Integer, RootPolicyId>, QosClassDataKey>> serialToObjectIdKeyMap = new HashMap<>();
        Map<DeviceSerial, QosObjectIdToConfigIndexMapper> serialToConfigIndexMapper = new HashMap<>();

        // class data individual concat lists to fill with all data and keep track
        List<QosClassData> inPrePolResults = new ArrayList<>();
        List<QosClassData> inPostPolResults = new ArrayList<>();
        List<QosClassData> inDropsResults = new ArrayList<>();

        List<QosClassData> outPrePolResults = new ArrayList<>();
        List<QosClassData> outPostPolResults = new ArrayList<>();
        List<QosClassData> outDropsResults = new ArrayList<>();

        long totalInClassKeyCount = 0;
        long totalOutClassKeyCount = 0;

        // Each device's options manager is kept so entries are processed with their own device's
        // settings.
        Map<DeviceSerial, QosOptionsManager> qosOptionsManagerCache = new HashMap<>();

        // combine all class results into concat lists
        for (Map.Entry<DeviceSerial, QosCombinedQueryResultsDto> aResult : allResults.entrySet()) {
            DeviceSerial serial = aResult.getKey();

            QosCombinedQueryResultsDto dto = aResult.getValue();
            qosOptionsManagerCache.put(serial, dto.getQosOptionsManager());

            QosClassQueryResultsDto aClassResult = dto.getQosClassQueryResultsDto();

            // gather key mapping maps and all result lists
            serialToObjectIdKeyMap.put(serial, aClassResult.getObjectIdToKeyMap());
            serialToConfigIndexMapper.put(serial, aClassResult.getConfigIndexMapper());

            inPrePolResults.addAll(aClassResult.getPrePolicyData(InterfaceDirection.INPUT));
            inPostPolResults.addAll(aClassResult.getPostPolicyData(InterfaceDirection.INPUT));
            inDropsResults.addAll(aClassResult.getDroppedData(InterfaceDirection.INPUT));

            outPrePolResults.addAll(aClassResult.getPrePolicyData(InterfaceDirection.OUTPUT));
            outPostPolResults.addAll(aClassResult.getPostPolicyData(InterfaceDirection.OUTPUT));
            outDropsResults.addAll(aClassResult.getDroppedData(InterfaceDirection.OUTPUT));

            // gather global key counts
            totalInClassKeyCount += aClassResult.getTotalInKeyCount();
            totalOutClassKeyCount += aClassResult.getTotalOutKeyCount();
        }

        // now that data lists have been compiled, sort/reduce/process them
        int numClassResults = classQueryProperties.getNumClassResults();
        boolean includeClassDefault = classQueryProperties.shouldIncludeClassDefault();
        QosClassDataType prePolicyDataType = classQueryProperties.getProcessPrePolicyType();
        QosClassDataType classDropsDataType = classQueryProperties.getProcessClassDropsType();

        // process incoming data first (pre type, post, drops)
        List<QosClassData> topInPrePolResults = null;
        // A null pre-policy type skips that section and stores an immutable empty list, so later
        // code must not add to these lists.
        if (prePolicyDataType != null) {
            topInPrePolResults = processClassDataV2(prePolicyDataType, inPrePolResults, numClassResults, serialToObjectIdKeyMap, serialToConfigIndexMapper, qosOptionsManagerCache, includeClassDefault);
        } else {
            topInPrePolResults = CollectionUtils.emptyImmutableList();
        }

        List<QosClassData> topInPostPolResults = null;
        if (classQueryProperties.shouldProcessPostPolicy()) {
            // Post-policy data is always ranked as BIT_RATE, whatever types were chosen for
            // pre-policy and drops.
            topInPostPolResults = processClassDataV2(QosClassDataType.BIT_RATE, inPostPolResults, numClassResults, serialToObjectIdKeyMap, serialToConfigIndexMapper, qosOptionsManagerCache, includeClassDefault);
        } else {
            topInPostPolResults = CollectionUtils.emptyImmutableList();
        }

        List<QosClassData> topInDroppedResults = null;
        if (classDropsDataType != null) {
            topInDroppedResults = processClassDataV2(classDropsDataType, inDropsResults, numClassResults, serialToObjectIdKeyMap, serialToConfigIndexMapper, qosOptionsManagerCache, includeClassDefault);
        } else {
            topInDroppedResults = CollectionUtils.emptyImmutableList();
        }

        // populate new results for global class
        truncatedClassResult.setTotalInKeyCount(totalInClassKeyCount);
        truncatedClassResult.setPrePolicyData(InterfaceDirection.INPUT, topInPrePolResults);
        truncatedClassResult.setPostPolicyData(InterfaceDirection.INPUT, topInPostPolResults);
        truncatedClassResult.setDroppedData(InterfaceDirection.INPUT, topInDroppedResults);

        // process outgoing data second (pre type, post, drops)
        List<QosClassData> topOutPrePolResults = null;
        if (prePolicyDataType != null) {
            topOutPrePolResults = processClassDataV2(prePolicyDataType, outPrePolResults, numClassResults, serialToObjectIdKeyMap, serialToConfigIndexMapper, qosOptionsManagerCache, includeClassDefault);
        } else {
            topOutPrePolResults = CollectionUtils.emptyImmutableList();
        }

        List<QosClassData> topOutPostPolResults = null;
        if (classQueryProperties.shouldProcessPostPolicy()) {
            topOutPostPolResults = processClassDataV2(QosClassDataType.BIT_RATE, outPostPolResults, numClassResults, serialToObjectIdKeyMap, serialToConfigIndexMapper, qosOptionsManagerCache, includeClassDefault);
        } else {
            topOutPostPolResults = CollectionUtils.emptyImmutableList();
        }

        List<QosClassData> topOutDroppedResults = null;
        if (classDropsDataType != null) {
            topOutDroppedResults = processClassDataV2(classDropsDataType, outDropsResults, numClassResults, serialToObjectIdKeyMap, serialToConfigIndexMapper, qosOptionsManagerCache, includeClassDefault);
        } else {
            topOutDroppedResults = CollectionUtils.emptyImmutableList();
        }

        // populate final results
        truncatedClassResult.setTotalOutKeyCount(totalOutClassKeyCount);
        truncatedClassResult.setPrePolicyData(InterfaceDirection.OUTPUT, topOutPrePolResults);
        truncatedClassResult.setPostPolicyData(InterfaceDirection.OUTPUT, topOutPostPolResults);
        truncatedClassResult.setDroppedData(InterfaceDirection.OUTPUT, topOutDroppedResults);

        // populate full combined result
        truncatedCombinedResult.setQosNbarQueryResultsDto(truncatedNbarResult);
        // The totals go on both the nbar DTO and the combined result; both must be updated
        // together.
        truncatedCombinedResult.setTotalNbarKeyCount(InterfaceDirection.INPUT, totalInNbarKeyCount);
        truncatedCombinedResult.setTotalNbarKeyCount(InterfaceDirection.OUTPUT, totalOutNbarKeyCount);

        truncatedCombinedResult.setQosClassQueryResultsDto(truncatedClassResult);
        truncatedCombinedResult.setTotalClassKeyCount(InterfaceDirection.INPUT, totalInClassKeyCount);
        truncatedCombinedResult.setTotalClassKeyCount(InterfaceDirection.OUTPUT, totalOutClassKeyCount);

        // return the final, truncated result
        return truncatedCombinedResult;
    }

    private static List<QosNbarData> processNbarDataV2(List<QosNbarData> data, int numResults, Map<DeviceSerial, Map<Integer, String>> applicationIdToNameCache, FlowStore snmpStore, long start, long end) {
        // first sort and trim data
        List<QosNbarData> sortedAndTruncated = sortAndTruncateNbarData(data, numResults);

        List<QosNbarData> namedSortedAndTruncated = new ArrayList<>();
        // now populate names
        for (QosNbarData nbarData : sortedAndTruncated) {
            DeviceSerial serial = nbarData.getDeviceSerial();

            // check app name map cache for serial
            Map<Integer, String> applicationIdToNameMap = applicationIdToNameCache.get(serial);
            if (applicationIdToNameMap == null) {
                // get application name map from snmp store
                applicationIdToNameMap = SnmpStoreCalcUtils.getApplicationIdToNameMap(snmpStore, serial, end - 1, end);

                // save to cache
                applicationIdToNameCache.put(serial, applicationIdToNameMap);
            }

            // An id the map does not know keeps its number as its name, so 13 becomes "13" and no
            // entry is left unnamed.
            String applicationName = applicationIdToNameMap.get(nbarData.getApplicationId());
            if (applicationName == null) {
                applicationName = nbarData.getApplicationId() + "";
            }

            // A new object is built instead of changing the input, carrying the name and the
            // device's full id-to-name map.
            QosNbarData newNbarData = new QosNbarData(serial, nbarData.getInterfaceName(), nbarData.getApplicationId(), applicationName, applicationIdToNameMap, nbarData.getInterfaceDirection(), nbarData.getAverageKbps());
            namedSortedAndTruncated.add(newNbarData);
        }

        return namedSortedAndTruncated;
    }

    /**
     * Queries each device in turn, then merges the results. A cancel for this id stops the loop,
     * but the devices already done are still merged and returned.
     */
    private DeviceCombinedQueryResultsDto queryDeviceCombinedDataMulti(String id, List<DeviceSerial> deviceSerials, long start, long end, DeviceCombinedQueryProperties deviceQueryProperties, boolean isHistorical, Map<DeviceSerial, TimeFilter> timeFilters) {
        LOGGER.debug("querying qos data for {} devices...", new Supplier[]{() -> deviceSerials.size()});
        Map<DeviceSerial, DeviceCombinedQueryResultsDto> allResults = new HashMap<>();

        // startMs and stopMs are recorded here but not read in this method.
        long startMs = System.currentTimeMillis();
        // iterate over devices for which we are querying info
        for (DeviceSerial serial : deviceSerials) {
            // Checked before each device, so a cancel takes effect between devices, not during
            // one.
            if (cancelSet.contains(id)) {
                LOGGER.debug("cancelled");
                break;
            }

            // A null map, or a device without an entry, means that device is queried with a null
            // time filter.
            TimeFilter timeFilter = null;
            if (timeFilters != null) {
                timeFilter = timeFilters.get(serial);
            }
            // get results for the given device and add them to the list
            DeviceCombinedQueryResultsDto aResult = queryDeviceCombinedDataSingle(id, serial, Collections.EMPTY_SET, start, end, deviceQueryProperties, isHistorical, timeFilter);
            allResults.put(serial, aResult);
        }

        long stopMs = System.currentTimeMillis();

        // now process all the data
        DeviceCombinedQueryResultsDto truncatedResults = processDeviceCombinedDataMulti(allResults);

        LOGGER.debug("totalDataRecordCount: {}", new Supplier[]{() -> truncatedResults.getDataRecordCount()});

        return truncatedResults;
    }

    private DeviceInterfaceAvailabilityCombinedQueryResultsDto queryDeviceInterfaceAvailabilityReport(String id, Set<DeviceSerial> deviceSerials, Map<DeviceSerial, Set<String>> deviceInterfaceMap, long start, long end, boolean isInterface, Duration customBinDuration, Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap) {
        ValidationUtils.checkAllNull(new Object[]{deviceSerials, deviceInterfaceMap});

        List<DeviceInterfaceAvailabilityDataDto> allResults = new ArrayList<>();

        // isInterface picks per-interface or per-device availability; a null result from either
        // gives an empty list, not null.
        if (isInterface) {
            List<DeviceInterfaceAvailabilityDataDto> interfaceResults = queryInterfaceAvailabilityData(id, deviceSerials, deviceInterfaceMap, start, end, customBinDuration, deviceSerialTimeFilterMap);
            if (interfaceResults != null) {
                allResults.addAll(interfaceResults);
            }
        } else {
            List<DeviceInterfaceAvailabilityDataDto> deviceResults = queryDeviceAvailabilityData(id, deviceSerials, start, end, customBinDuration, deviceSerialTimeFilterMap);
            if (deviceResults != null) {
                allResults.addAll(deviceResults);
            }
        }

        return new DeviceInterfaceAvailabilityCombinedQueryResultsDto(allResults);
    }

    private List<InterfaceSummaryDataDto> queryInterfaceSummaryData(String id, QosQueryType qosQueryType, Set<DeviceSerial> deviceSerials, Map<DeviceSerial, Set<String>> deviceToInterfaceNameMap, long startTime, long endTime, Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap) {
        ValidationUtils.checkAllNull(new Object[]{id, qosQueryType, deviceSerials, deviceToInterfaceNameMap});
        // map serial to device name and map of if indexes to names
        Map<DeviceSerial, String> deviceSerialToNameMap = new HashMap<>();
        Map<DeviceSerial, Map<Integer, String>> deviceSerialToIfIndexNameMap = new HashMap<>();

        // build interfaceIndex -> interface name maps per device, skipping unknown interfaces
        for (DeviceSerial serial : deviceSerials) {

            // get information for this serial
            if (serial != null) {
                // Devices with no requested interface names are left out.
                Set<String> interfaceNames = deviceToInterfaceNameMap.get(serial);
                if (interfaceNames != null && !interfaceNames.isEmpty()) {

                    Map<Integer, String> ifIndexToNameMap = new LinkedHashMap<>();

                    for (String interfaceName : interfaceNames) {
                        // ensure interface is known for the device
                        Integer interfaceIndex = SnmpStoreCalcUtils.getIfIndex(historicalDeviceInfoService, serial, interfaceName);
                        // Interface names with no known index for the device are dropped quietly.
                        if (interfaceIndex == null) {
                            // missing interface entirely
                            continue;
                        }

                        ifIndexToNameMap.put(interfaceIndex, interfaceName);
                    }

                    // A device goes into both maps only if it has at least one known interface, so
                    // both maps hold the same devices.
                    if (!ifIndexToNameMap.isEmpty()) {
                        // get device name/hostname
                        DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);
                        // Falls back to a fixed label when the device or its hostname is unknown.
                        String deviceHostname = (deviceInfo != null && deviceInfo.getHostName() != null) ? deviceInfo.getHostName() : "Device name unknown";

                        deviceSerialToNameMap.put(serial, deviceHostname != null ? deviceHostname : "Device name unknown");
                        deviceSerialToIfIndexNameMap.put(serial, ifIndexToNameMap);
                    }
                }
            }
        }

        // for a daily bandwidth summary over many interfaces, first query the last day to narrow down the interfaces
        long totalInterfaces = deviceToInterfaceNameMap.values().stream().mapToLong(p -> p.size()).sum();

        // For a daily bandwidth summary of more than 50 requested interfaces, a one-day pre-query
        // first limits which interfaces the full query covers.
        if (qosQueryType == QosQueryType.INTERFACE_BANDWIDTH_DAILY_SUMMARY && totalInterfaces > 50) {
            // One day is 86,400,000 ms, so the pre-query covers [endTime - 86,400,000, endTime].
            long startTimeForLastDayQuery = endTime - TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);

            List<InterfaceSummaryDataDto> interfaceSummaryDataDtos = queryInterfaceSummaryData(id, qosQueryType, deviceSerialToIfIndexNameMap, deviceSerialToNameMap, startTimeForLastDayQuery, endTime, deviceSerialTimeFilterMap);
            // A null from the pre-query is passed on as null, and the full query is not run.
            if (interfaceSummaryDataDtos == null) {
                return null;
            }

            // The interface map is rebuilt from the pre-query results, so only interfaces that
            // appear there stay, and a device with none drops out. deviceSerialToNameMap is not
            // cleared and keeps every device.
            deviceSerialToIfIndexNameMap.clear();

            for (InterfaceSummaryDataDto interfaceSummaryDataDto : interfaceSummaryDataDtos) {
                DeviceSerial serial = interfaceSummaryDataDto.getDeviceSerial();
                // The summary rows carry interface names, so each index is looked up again; rows
                // whose name no longer resolves are skipped.
                Integer interfaceIndex = SnmpStoreCalcUtils.getIfIndex(historicalDeviceInfoService, serial, interfaceSummaryDataDto.getInterfaceName());
                if (interfaceIndex == null) {
                    continue;
                }
                deviceSerialToIfIndexNameMap.computeIfAbsent(serial, k -> Maps.newHashMap()).put(interfaceIndex, interfaceSummaryDataDto.getInterfaceName());
            }
        }

        // now do the query
        return queryInterfaceSummaryData(id, qosQueryType, deviceSerialToIfIndexNameMap, deviceSerialToNameMap, startTime, endTime, deviceSerialTimeFilterMap);
    }

}
