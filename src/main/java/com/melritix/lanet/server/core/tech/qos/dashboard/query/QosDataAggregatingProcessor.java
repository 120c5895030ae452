/*
 * Merges per-device QoS query results into one combined result for a dashboard query. aggregate()
 * walks the serial-to-result map, concatenating NBAR lists per direction and class lists per
 * direction and category (pre-policy, post-policy, dropped), summing key counts, and keeping each
 * device's object-id key map and config index mapper. Each merged list then goes through a
 * sort-and-truncate step and a naming pass that resolves application or class names from the
 * store, caching lookups per device across lists. The outcome replaces the nested parts of
 * results, which getResult() returns; before aggregate() runs it holds only freshly built DTOs and
 * zero counts.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.query;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QosClassData;
import com.melritix.lanet.commons.core.qos.QosNbarData;
import com.melritix.lanet.commons.core.tech.qos.util.QosClassDataKey;
import com.melritix.lanet.commons.core.tech.qos.util.RootPolicyId;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.core.qos.QosOptionsManager;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.qos.util.QosObjectIdToConfigIndexMapper;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreCalcUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosDataAggregatingProcessor extends AbstractQosDataProcessor {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Same instance is kept across calls; each aggregate() replaces its nested DTOs and totals
     * rather than adding to them.
     */
    private QosCombinedQueryResultsDto results = new QosCombinedQueryResultsDto();
    private final Map<DeviceSerial, QosCombinedQueryResultsDto> allResults;
    private final FlowStore snmpStore;
    private final long start;
    private final long end;
    private final QosQueryProperties qosQueryProperties;
    boolean isHistorical;

    /**
     * The results map is kept by reference, so entries added to it before aggregate() runs are
     * included; start and end bound the time window used for store lookups.
     */
    public QosDataAggregatingProcessor(final Map<DeviceSerial, QosCombinedQueryResultsDto> allResults,
                                       final FlowStore snmpStore, final long start, final long end,
                                       final QosQueryProperties qosQueryProperties, final boolean isHistorical) {
        this.allResults = allResults;
        this.snmpStore = snmpStore;
        this.start = start;
        this.end = end;
        this.qosQueryProperties = qosQueryProperties;
        this.isHistorical = isHistorical;
    }

    public void aggregate() {
        final QosClassQueryProperties classQueryProperties = qosQueryProperties.getClassQueryProperties();
        final QosNbarQueryProperties nbarQueryProperties = qosQueryProperties.getNbarQueryProperties();
        final QosNbarQueryResultsDto nbarResult = new QosNbarQueryResultsDto();
        // Shared by both NBAR direction passes so each device's application-name map is fetched
        // from the store at most once per aggregate() call.
        final Map<DeviceSerial, Map<Integer, String>> applicationIdToNameCache = new HashMap<>();
        List<QosNbarData> inboundNbarResults = new ArrayList<>();
        List<QosNbarData> outboundNbarResults = new ArrayList<>();
        long totalInNbarKeyCount = 0L;
        long totalOutNbarKeyCount = 0L;

        QosClassQueryResultsDto classResult = new QosClassQueryResultsDto();
        // Per-device lookup tables, keyed by serial, that the class naming pass needs to turn a
        // data key back into a class path.
        Map<DeviceSerial, Map<ImmutablePair<Integer, RootPolicyId>, QosClassDataKey>> serialToObjectIdKeyMap = new HashMap<>();
        Map<DeviceSerial, QosObjectIdToConfigIndexMapper> serialToConfigIndexMapper = new HashMap<>();
        List<QosClassData> inPrePolResults = new ArrayList<>();
        List<QosClassData> inPostPolResults = new ArrayList<>();
        List<QosClassData> inDropsResults = new ArrayList<>();
        List<QosClassData> outPrePolResults = new ArrayList<>();
        List<QosClassData> outPostPolResults = new ArrayList<>();
        List<QosClassData> outDropsResults = new ArrayList<>();
        long totalInClassKeyCount = 0L;
        long totalOutClassKeyCount = 0L;

        for (Map.Entry<DeviceSerial, QosCombinedQueryResultsDto> aResult : allResults.entrySet()) {
            DeviceSerial serial = aResult.getKey();

            QosNbarQueryResultsDto aNbarResult = aResult.getValue().getQosNbarQueryResultsDto();
            inboundNbarResults.addAll(aNbarResult.getNbarData(InterfaceDirection.INPUT));
            outboundNbarResults.addAll(aNbarResult.getNbarData(InterfaceDirection.OUTPUT));
            // Totals are summed from what each device reports, before any truncation, so they can
            // exceed the number of rows kept; e.g. devices reporting 40 and 25 inbound keys give
            // 65 even if only the top 10 rows survive.
            totalInNbarKeyCount += aNbarResult.getTotalKeyCount(InterfaceDirection.INPUT);
            totalOutNbarKeyCount += aNbarResult.getTotalKeyCount(InterfaceDirection.OUTPUT);

            QosClassQueryResultsDto aClassResult = aResult.getValue().getQosClassQueryResultsDto();
            // put() keeps one map per serial; since map keys are unique, each device contributes
            // exactly one entry.
            serialToObjectIdKeyMap.put(serial, aClassResult.getObjectIdToKeyMap());
            serialToConfigIndexMapper.put(serial, aClassResult.getConfigIndexMapper());

            inPrePolResults.addAll(aClassResult.getPrePolicyData(InterfaceDirection.INPUT));
            inPostPolResults.addAll(aClassResult.getPostPolicyData(InterfaceDirection.INPUT));
            inDropsResults.addAll(aClassResult.getDroppedData(InterfaceDirection.INPUT));

            outPrePolResults.addAll(aClassResult.getPrePolicyData(InterfaceDirection.OUTPUT));
            outPostPolResults.addAll(aClassResult.getPostPolicyData(InterfaceDirection.OUTPUT));
            outDropsResults.addAll(aClassResult.getDroppedData(InterfaceDirection.OUTPUT));

            totalInClassKeyCount += aClassResult.getTotalInKeyCount();
            totalOutClassKeyCount += aClassResult.getTotalOutKeyCount();
        }


        // Each direction is sorted and truncated independently to getNumNbarResults(), then named;
        // the truncation is global across devices, not per device.
        inboundNbarResults = processNbarDataV2(inboundNbarResults, nbarQueryProperties.getNumNbarResults(), applicationIdToNameCache, snmpStore, start, end);
        outboundNbarResults = processNbarDataV2(outboundNbarResults, nbarQueryProperties.getNumNbarResults(), applicationIdToNameCache, snmpStore, start, end);
        nbarResult.setNbarData(InterfaceDirection.INPUT, inboundNbarResults);
        nbarResult.setNbarData(InterfaceDirection.OUTPUT, outboundNbarResults);
        nbarResult.setTotalKeyCount(InterfaceDirection.INPUT, totalInNbarKeyCount);
        nbarResult.setTotalKeyCount(InterfaceDirection.OUTPUT, totalOutNbarKeyCount);


        // Shared by all six class passes so each device's options manager is created at most once
        // per aggregate() call.
        Map<DeviceSerial, QosOptionsManager> qosOptionsManagerCache = new HashMap<>();
        int numClassResults = classQueryProperties.getNumClassResults();
        boolean includeClassDefault = classQueryProperties.shouldIncludeClassDefault();

        // The class-default filter in processClassDataV2 runs after sort-and-truncate, so with
        // includeClassDefault false a list can end up shorter than numClassResults; e.g. a limit
        // of 5 where one kept row resolves to class-default yields 4.
        inPrePolResults = processClassDataV2(inPrePolResults, numClassResults, serialToObjectIdKeyMap, serialToConfigIndexMapper, qosOptionsManagerCache, snmpStore, start, end, includeClassDefault);
        inPostPolResults = processClassDataV2(inPostPolResults, numClassResults, serialToObjectIdKeyMap, serialToConfigIndexMapper, qosOptionsManagerCache, snmpStore, start, end, includeClassDefault);
        inDropsResults = processClassDataV2(inDropsResults, numClassResults, serialToObjectIdKeyMap, serialToConfigIndexMapper, qosOptionsManagerCache, snmpStore, start, end, includeClassDefault);


        classResult.setTotalInKeyCount(totalInClassKeyCount);
        classResult.setPrePolicyData(InterfaceDirection.INPUT, inPrePolResults);
        classResult.setPostPolicyData(InterfaceDirection.INPUT, inPostPolResults);
        classResult.setDroppedData(InterfaceDirection.INPUT, inDropsResults);

        outPrePolResults = processClassDataV2(outPrePolResults, numClassResults, serialToObjectIdKeyMap, serialToConfigIndexMapper, qosOptionsManagerCache, snmpStore, start, end, includeClassDefault);
        outPostPolResults = processClassDataV2(outPostPolResults, numClassResults, serialToObjectIdKeyMap, serialToConfigIndexMapper, qosOptionsManagerCache, snmpStore, start, end, includeClassDefault);
        outDropsResults = processClassDataV2(outDropsResults, numClassResults, serialToObjectIdKeyMap, serialToConfigIndexMapper, qosOptionsManagerCache, snmpStore, start, end, includeClassDefault);

        classResult.setTotalOutKeyCount(totalOutClassKeyCount);
        classResult.setPrePolicyData(InterfaceDirection.OUTPUT, outPrePolResults);
        classResult.setPostPolicyData(InterfaceDirection.OUTPUT, outPostPolResults);
        classResult.setDroppedData(InterfaceDirection.OUTPUT, outDropsResults);

        // Totals go both into the nested DTOs (set above) and into the combined DTO's own fields,
        // so either getter path returns the same numbers.
        this.results.setQosNbarQueryResultsDto(nbarResult);
        this.results.setTotalNbarKeyCount(InterfaceDirection.INPUT, totalInNbarKeyCount);
        this.results.setTotalNbarKeyCount(InterfaceDirection.OUTPUT, totalOutNbarKeyCount);

        this.results.setQosClassQueryResultsDto(classResult);
        this.results.setTotalClassKeyCount(InterfaceDirection.INPUT, totalInClassKeyCount);
        this.results.setTotalClassKeyCount(InterfaceDirection.OUTPUT, totalOutClassKeyCount);
    }

    /**
     * Sorts and truncates to numResults first, then builds a new QosNbarData per kept entry with a
     * resolved name; the input objects are not altered, and name lookups only happen for rows that
     * survive truncation.
     */
    private static List<QosNbarData> processNbarDataV2(final List<QosNbarData> data,
                                                       final int numResults,
                                                       final Map<DeviceSerial, Map<Integer, String>> applicationIdToNameCache,
                                                       final FlowStore snmpStore,
                                                       final long start,
                                                       final long end) {
        List<QosNbarData> sortedAndTruncated = sortAndTruncateNbarData(data, numResults);
        final List<QosNbarData> namedSortedAndTruncated = new ArrayList<>();
        for (QosNbarData nbarData : sortedAndTruncated) {
            DeviceSerial serial = nbarData.getDeviceSerial();
            Map<Integer, String> applicationIdToNameMap = applicationIdToNameCache.get(serial);
            if (applicationIdToNameMap == null) {
                // The name map is read from a window of width one ending at end, i.e. from the
                // newest data in the range, and cached for the device.
                applicationIdToNameMap = SnmpStoreCalcUtils.getApplicationIdToNameMap(snmpStore, serial, end - 1L, end);
                applicationIdToNameCache.put(serial, applicationIdToNameMap);
            }
            String applicationName = applicationIdToNameMap.get(nbarData.getApplicationId());
            if (applicationName == null) {
                // Falls back to the numeric id as text, so an application 83 missing from the map
                // shows as "83".
                applicationName = "" + nbarData.getApplicationId();
            }
            // The whole name map is carried on each entry along with the resolved name.
            namedSortedAndTruncated.add(new QosNbarData(serial, nbarData.getInterfaceName(), nbarData.getApplicationId(), applicationName, applicationIdToNameMap, nbarData.getInterfaceDirection(), nbarData.getAverageKbps()));
        }
        return namedSortedAndTruncated;
    }

    /**
     * Same sort-then-name shape as the NBAR pass, plus a class-default filter; the per-serial key
     * map and config index mapper collected in aggregate() feed resolveClassPath for each kept
     * row.
     */
    private static List<QosClassData> processClassDataV2(List<QosClassData> data, int numResults,
                                                         Map<DeviceSerial, Map<ImmutablePair<Integer, RootPolicyId>, QosClassDataKey>> serialToObjectIdKeyMap,
                                                         Map<DeviceSerial, QosObjectIdToConfigIndexMapper> serialToConfigIndexMapper,
                                                         Map<DeviceSerial, QosOptionsManager> qosOptionsManagerCache,
                                                         FlowStore snmpStore, long start, long end, boolean includeClassDefault) {
        List<QosClassData> sortedAndTruncated = sortAndTruncateClassDataWithClassDefault(data, numResults);

        List<QosClassData> namedSortedAndTruncated = new ArrayList<>();
        for (QosClassData classData : sortedAndTruncated) {
            DeviceSerial serial = classData.getDeviceSerial();
            QosOptionsManager qosOptionsManager = qosOptionsManagerCache.get(serial);
            if (qosOptionsManager == null) {
                // Created lazily for the query window [start, end] on first need and cached, so
                // devices with no surviving rows never load one.
                qosOptionsManager = QosOptionsManager.createQosOptionsManager(snmpStore, serial, start, end);
                qosOptionsManagerCache.put(serial, qosOptionsManager);
            }
            Map<ImmutablePair<Integer, RootPolicyId>, QosClassDataKey> objectIdToKeyMap = serialToObjectIdKeyMap.get(serial);
            QosObjectIdToConfigIndexMapper configIndexMapper = serialToConfigIndexMapper.get(serial);
            QosClassDataKey key = classData.getKey();
            String className = resolveClassPath(key, objectIdToKeyMap, configIndexMapper, qosOptionsManager, true);
            // The test is a suffix match on the resolved name, so any path ending in class-default
            // is dropped, not only an exact match, unless includeClassDefault is set.
            if ((!className.endsWith("class-default")) || (includeClassDefault)) {
                QosClassData namedClassData = new QosClassData(key, serial, classData.getInterfaceName(), className, classData.getDataType(), classData.getClassData(), classData.getPeakClassData());
                namedSortedAndTruncated.add(namedClassData);
            }
        }
        return namedSortedAndTruncated;
    }

    /**
     * Returns the held instance itself, not a copy; it reflects the last aggregate() call.
     */
    public QosCombinedQueryResultsDto getResult() {
        return this.results;
    }
}
