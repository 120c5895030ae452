package com.melritix.lanet.server.core.qos;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.report.InterfaceDatasetsStatisticsDto;
import com.melritix.lanet.commons.core.qos.report.InterfaceStatSortBy;
import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.DateTime;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.IfIndexDirectionId;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.remote.dto.qos.UtilizationThresholdSettings;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.commons.util.data.BytesMillisecondsStat;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdSettings;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdUtils;
import com.melritix.lanet.commons.util.data.LoggerConfig;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.basic.LastValidKilobitsPerSecondCalculator;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosClassQueryProperties;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosClassQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosCombinedQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosNbarQueryProperties;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosNbarQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosQueryProperties;
import com.melritix.lanet.server.core.tech.qos.query.AggregatedStatType;
import com.melritix.lanet.server.core.tech.qos.query.InterfaceStatDatasetType;
import com.melritix.lanet.server.core.tech.qos.query.InterfaceStatsQueryProcessor;
import com.melritix.lanet.server.core.tech.qos.reporting.QosClassDataProcessor2;
import com.melritix.lanet.server.core.tech.qos.reporting.QosInterfaceBurstableRateTask;
import com.melritix.lanet.server.core.tech.qos.reporting.QosNbarDataProcessor2;
import com.melritix.lanet.server.core.tech.snmp.InterfaceOptionsManager;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreCalcUtils;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Answers QoS and interface statistics queries from the SNMP store. Burstable-rate tasks are kept
 * in cancelMap under the caller's id while they run. The combined QoS queries check cancelSet for
 * their id between devices.
 */
public class QosQueryEngineImpl implements QosQueryEngine {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final Logger BANDWIDTH_LOGGER = SDFLoggerUtil.getBandwidthLogger();
    private final UserDefinedEntityProperties userTagStore;
    private final SiteResolver siteResolver;
    private final SdfConfigManager configManager;
    private final FlowStore snmpStore;
    private final FlowStore bandwidthStore;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final HierarchyMonitorModel hierarchyModel;
    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
    private final CapacityService capacityService;
    private final ServerToNodeSettingsService serverToNodeSettingsService;
    private final FlexSearchStringDeviceResolver flexSearchStringDeviceResolver;
    private final LiveActionPerformanceInfoService liveActionPerformanceInfoService;
    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();
    /**
     * Both collections are synchronized wrappers, so single calls from concurrent queries are
     * atomic. Compound sequences on them are not.
     */
    private final Set<String> cancelSet = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, Cancellable<?>> cancelMap = Collections.synchronizedMap(new HashMap<>());

    private ImmutablePair<Float, Float> calculateBandwidths(DeviceSerial serial, String interfaceName, long start, long end, InterfaceDirection direction, Long ifSpeedBps)
    {
        // Only INPUT selects the inbound counters. Every other direction reads the outbound ones.
        boolean isIngressData = InterfaceDirection.INPUT.equals(direction);

        final Integer interfaceIfIndex = SnmpStoreCalcUtils.getIfIndex(historicalDeviceInfoService, serial, interfaceName);
        if (interfaceIfIndex == null)
        {
            LOGGER.warn("could not find interface!" + serial.getSerialString() + " - " + interfaceName);
            // A pair of -1 values signals an unknown interface. This keeps it apart from a real
            // average and peak of 0.
            return new ImmutablePair<>(-1f, -1f);
        }
        final int interfaceIfIndexInt = interfaceIfIndex;

        InfoElement<UnsignedInteger> bytesId32bit = isIngressData ? SnmpInfoElements.IF_IN_OCTETS : SnmpInfoElements.IF_OUT_OCTETS;
        InfoElement<UnsignedLong> bytesId64bit = isIngressData ? SnmpInfoElements.IF_HC_IN_OCTETS : SnmpInfoElements.IF_HC_OUT_OCTETS;
        InfoElement<DateTime> pollTimeId = isIngressData ? SnmpInfoElements.IF_IN_OCTETS_POLL_TIME : SnmpInfoElements.IF_OUT_OCTETS_POLL_TIME;

        InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings = new InvalidIfSpeedThresholdSettings(ifSpeedBps, serverToNodeSettingsService.getSettings().getInvalidIfSpeedMultiplier());
        String idString = InvalidIfSpeedThresholdUtils.getIdString(serial, interfaceName, direction);
        LoggerConfig loggerConfig = new LoggerConfig(idString, BANDWIDTH_LOGGER);
        LastValidKilobitsPerSecondCalculator lastKilobitsPerSecondCalculator = InvalidIfSpeedThresholdUtils.getLastInvalidRateDroppingKbpsCalculator(invalidIfSpeedThresholdSettings, loggerConfig);
        float peak = 0;
        int counter = 0;
        float total = 0;

        // One is added to end when building the query range, so the requested end time is covered.
        // Rows for every interface of the device come back, and those with another ifIndex are
        // skipped below.
        try (final ResourceIterator<DataRecord> iter = SnmpStoreQueryUtil.queryInterfaceStat(snmpStore, snmpStoreSchemaVersionManager,
                Collections.singletonList(serial), start, end + 1)) {
            while (iter.hasNext()) {
                DataRecord dr = iter.next();
                try {
                    final UnsignedInteger ifindex = dr.readFieldValueOrNull(SnmpInfoElements.INTERFACE_INDEX);
                    if (ifindex != null && ifindex.intValue() == interfaceIfIndexInt) {
                        final DateTime pollDateTime = dr.readFieldValueOrNull(pollTimeId);
                        // Without a poll time the record cannot produce a stat, so it is skipped
                        // before the calculator sees it.
                        if (pollDateTime == null) {
                            continue;
                        }

                        final long pollTime = pollDateTime.getTime();
                        if (ifindex.intValue() == interfaceIfIndexInt) {
                            // The 64-bit HC counter is preferred. The 32-bit counter is read only
                            // when the HC field is absent. readFieldValue throws if that field is
                            // missing too, and the catch below skips the record.
                            UnsignedLong bytesRxdUnsignedLong = dr.readFieldValueOrNull(bytesId64bit);
                            long bytesRxd = 0;
                            if (bytesRxdUnsignedLong != null) {
                                bytesRxd = bytesRxdUnsignedLong.longValue();
                            } else {
                                bytesRxd = dr.readFieldValue(bytesId32bit).longValue();
                            }
                            long recordTime = dr.getTimeMillis();
                            lastKilobitsPerSecondCalculator.addTimeStat(new BytesMillisecondsStat(bytesRxd, pollTime, recordTime));
                            // A rate is counted only when the calculator reports a usable last
                            // valid rate. Stats it rejects add nothing to total, counter or peak.
                            // For example, counted rates 100, 300 and 200 give average 200 and
                            // peak 300.
                            if (lastKilobitsPerSecondCalculator.useLastValidRate()) {
                                float bytesRate = lastKilobitsPerSecondCalculator.getLastValidRateOrZero();
                                total += bytesRate;
                                counter++;
                                if (bytesRate > peak) {
                                    peak = bytesRate;
                                }
                            }
                        }
                    }
                } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                    LOGGER.warn("An error occurred while reading a field when querying for qos interface stats.", e);
                }
            }
        }

        // With no counted rates the average stays 0 rather than dividing by zero. Peak starts at
        // 0, so a rate of zero or below never becomes the peak.
        float bytesRateAvg = 0;
        if (counter > 0) {
            bytesRateAvg = total / counter;
        }

        //Kb/S values
        return new ImmutablePair<>(bytesRateAvg, peak);
    }

    @Override
    public List<FlexDataEntry> getBurstableRateDataImmediately(LiveActionUser liveActionUser, String id, long start,
                                                               long end, String flexSearchString,
                                                               Set<DeviceSerial> deviceSerialsToQueryFor, String directionExpanded,
                                                               boolean retainInterfacesWithCapacityOnly,
                                                               Map<DeviceSerial, TimeFilter> timeFilters,
                                                               Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRanges) {
        // Runs the same synchronous burstable-rate query as the overload below, so a result is
        // returned only after the task finishes.
        return getBurstableRateData(id, start, end, flexSearchString, deviceSerialsToQueryFor, directionExpanded,
                retainInterfacesWithCapacityOnly, timeFilters, timeRanges);
    }

    @Override
    public List<FlexDataEntry> getBurstableRateData(String id, long start, long end, String flexSearchString,
                                                    Set<DeviceSerial> deviceSerialsToQueryFor, String directionExpanded,
                                                    boolean retainInterfacesWithCapacityOnly,
                                                    Map<DeviceSerial, TimeFilter> timeFilters,
                                                    Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRanges) {
        // 5 minute bins
        int binDuration = (int) TimeUnit.MINUTES.toMillis(5);

        QosInterfaceBurstableRateTask task = new QosInterfaceBurstableRateTask(start, end, binDuration,
                flexSearchString, deviceSerialsToQueryFor, directionExpanded, snmpStore, bandwidthStore, configManager,
                hierarchyModel, userTagStore, historicalDeviceInfoService, flexSearchStringDeviceResolver, snmpStoreSchemaVersionManager,
                retainInterfacesWithCapacityOnly, timeFilters, timeRanges,
                liveActionPerformanceInfoService, capacityService, serverToNodeSettingsService);

        // The task is registered under id before it runs, so it can be reached through cancelMap
        // while call() is in progress. The entry is removed only after a normal return.
        cancelMap.put(id, task);
        List<FlexDataEntry> results;
        try {
            results = task.call();
            cancelMap.remove(id);
            return results;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    @Override
    public List<FlexDataEntry> getBurstableRateData(String id, long start, long end, Collection<FlexFilterEntity> flexFilterEntities,
                                                    String directionExpanded, boolean retainInterfacesWithCapacityOnly,
                                                    Map<DeviceSerial, TimeFilter> timeFilters) {
        // None of the requested devices is configured, nothing to compute
        List<DeviceSerial> deviceSerials = flexFilterEntities.stream().map(FlexFilterEntity::getDeviceSerial).collect(Collectors.toList());
        // An empty flexFilterEntities collection is always disjoint from the configured devices,
        // so it also returns an empty list.
        if (Collections.disjoint(configManager.getDeviceSerials(), deviceSerials)) {
            return new ArrayList<>();
        }

        // 5 minute bins
        int binDuration = (int) TimeUnit.MINUTES.toMillis(5);

        QosInterfaceBurstableRateTask task = new QosInterfaceBurstableRateTask(configManager, hierarchyModel, userTagStore,
                historicalDeviceInfoService, snmpStore, bandwidthStore, flexSearchStringDeviceResolver,
                snmpStoreSchemaVersionManager, start, end, binDuration, flexFilterEntities, directionExpanded,
                retainInterfacesWithCapacityOnly, liveActionPerformanceInfoService, timeFilters, capacityService,
                serverToNodeSettingsService);
        cancelMap.put(id, task);
        List<FlexDataEntry> results;
        try {
            results = task.call();
            cancelMap.remove(id);
            return results;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    @Override
    public InterfaceDatasetsStatisticsDto<IfIndexDirectionId> getInterfaceDatasetStatistics(
            final String id,
            final Set<InterfaceStatDatasetType> interfaceDatasetTypes,
            final Set<AggregatedStatType> aggregatedStatisticTypes,
            final InterfaceStatSortBy sortBy,
            final int maxResults,
            final Map<DeviceSerial, Map<Integer, String>> deviceInterfacesMap,
            final long startMillis,
            final long endMillis,
            final boolean handleStartStopRecords,
            final ManualBinDuration binDuration,
            final Integer truncateField,
            final Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap,
            final UtilizationThresholdSettings utilizationThresholdSettings) {
        // The id must be non-empty and at least one dataset type is required. The stat types, the
        // sort order and the device map must be non-null. The remaining arguments are passed on
        // unchecked.
        ValidationUtils.checkEmptyString(id);
        ValidationUtils.checkEmptyCollection(interfaceDatasetTypes);
        ValidationUtils.checkNull(aggregatedStatisticTypes);
        ValidationUtils.checkNull(sortBy);
        ValidationUtils.checkNull(deviceInterfacesMap);

        // Work runs only while the shutdown synchronizer grants a permit. If none is granted, the
        // empty instance is returned. The finally block pairs every successful acquire with a
        // release.
        if (shutdown.acquire()) {
            try {
                final InterfaceStatsQueryProcessor processor = new InterfaceStatsQueryProcessor(
                        interfaceDatasetTypes,
                        aggregatedStatisticTypes,
                        sortBy,
                        maxResults,
                        deviceInterfacesMap,
                        startMillis,
                        endMillis,
                        handleStartStopRecords,
                        binDuration,
                        truncateField,
                        deviceSerialTimeFilterMap,
                        utilizationThresholdSettings,
                        historicalDeviceInfoService,
                        serverToNodeSettingsService.getSettings().getInvalidIfSpeedMultiplier());

                try (ResourceIterator<DataRecord> iterator = SnmpStoreQueryUtil.queryInterfaceStatStartStopError(
                        snmpStore,
                        snmpStoreSchemaVersionManager,
                        new ArrayList<>(deviceInterfacesMap.keySet()),
                        startMillis,
                        endMillis)) {
                    // Processed results are returned only when processRecords reports true.
                    // Otherwise control falls through to the empty instance, and the iterator is
                    // still closed.
                    if (processRecords(iterator, processor::processDataRecord, id)) {
                        return processor.getProcessedResults();
                    }
                }
            } finally {
                shutdown.release();
            }
        }

        return InterfaceDatasetsStatisticsDto.EMPTY_INSTANCE;
    }

    private QosCombinedQueryResultsDto queryQosCombinedDataMulti(String id, List<DeviceSerial> deviceSerials,
                                                                 long start, long end,
                                                                 QosQueryProperties qosQueryProperties, boolean isHistorical, Map<DeviceSerial, TimeFilter> deviceTimeFilters) {
        // The start time is taken only when debug is on. The elapsed-time lambda below is
        // evaluated only at debug level, so the 0 placeholder is never logged.
        long debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        LOGGER.debug("querying qos data for {} devices...", () -> deviceSerials.size());

        Map<DeviceSerial, QosCombinedQueryResultsDto> allResults = new HashMap<>();
        for (DeviceSerial serial : deviceSerials) {
            // Cancellation is checked once per device, before that device is queried. A cancelled
            // id returns an empty result, and results already gathered for earlier devices are
            // dropped.
            if (cancelSet.contains(id)) {
                LOGGER.debug("cancelled");
                return new QosCombinedQueryResultsDto();
            }
            TimeFilter timeFilter = null;
            // A null filter map is allowed. A device with no entry gets a null time filter.
            if (deviceTimeFilters != null) {
                timeFilter = deviceTimeFilters.get(serial);
            }
            // Each device is queried with a new empty interface set.
            QosCombinedQueryResultsDto aResult = queryQosCombinedDataSingle(id, serial, new HashSet<Integer>(), start, end, qosQueryProperties, isHistorical, timeFilter);
            // Results are keyed by serial in a HashMap, so a serial listed twice keeps only its
            // last result.
            allResults.put(serial, aResult);
        }

        LOGGER.debug("*********************** done queryQosCombinedDataMulti: {}", () -> System.currentTimeMillis() - debugStartTime);

        QosCombinedQueryResultsDto truncatedResults = processQosCombinedDataMulti(allResults, snmpStore, start, end, qosQueryProperties);

        return truncatedResults;
    }

    private QosCombinedQueryResultsDto queryQosCombinedDataMulti(String id, Map<DeviceSerial, Set<Integer>> deviceInterfaces,
                                                                 long start, long end,
                                                                 QosQueryProperties qosQueryProperties, boolean isHistorical, Map<DeviceSerial, TimeFilter> deviceTimeFilters) {
        long debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        LOGGER.debug("querying qos data for {} devices...", () -> deviceInterfaces.size());

        Map<DeviceSerial, QosCombinedQueryResultsDto> allResults = new HashMap<>();
        for (DeviceSerial serial : deviceInterfaces.keySet()) {
            if (cancelSet.contains(id)) {
                LOGGER.debug("cancelled");
                return new QosCombinedQueryResultsDto();
            }
            TimeFilter timeFilter = null;
            if (deviceTimeFilters != null) {
                timeFilter = deviceTimeFilters.get(serial);
            }
            // The interface set for each device comes from the map's value for that serial.
            QosCombinedQueryResultsDto aResult = queryQosCombinedDataSingle(id, serial, deviceInterfaces.get(serial), start, end, qosQueryProperties, isHistorical, timeFilter);
            allResults.put(serial, aResult);
        }

        LOGGER.debug("*********************** done queryQosCombinedDataMulti: {}", () -> System.currentTimeMillis() - debugStartTime);

        QosCombinedQueryResultsDto truncatedResults = processQosCombinedDataMulti(allResults, snmpStore, start, end, qosQueryProperties);

        return truncatedResults;
    }

    private QosCombinedQueryResultsDto queryQosCombinedDataSingle(String id, DeviceSerial deviceSerial, Set<Integer> interfaces, long start, long end, QosQueryProperties qosQueryProperties, boolean isHistorical, TimeFilter timeFilter) {
        System.currentTimeMillis();
        QosCombinedQueryResultsDto combinedResults = new QosCombinedQueryResultsDto();

        QosClassQueryProperties classQueryProperties = qosQueryProperties.getClassQueryProperties();
        QosNbarQueryProperties nbarQueryProperties = qosQueryProperties.getNbarQueryProperties();

        InterfaceOptionsManager interfaceOptionsManager = InterfaceOptionsManager.createInterfaceOptionsManager(historicalDeviceInfoService, configManager, deviceSerial, interfaces, isHistorical);
        // The QoS options manager covers the same start and end as the data query. It is attached
        // to the combined result as well as given to the class processor.
        QosOptionsManager qosOptionsManager = QosOptionsManager.createQosClassOptionsManager(snmpStore, siteResolver, deviceSerial, start, end, true);
        combinedResults.setQosOptionsManager(qosOptionsManager);

        QosClassDataProcessor2  classProcessor = new QosClassDataProcessor2(deviceSerial, qosQueryProperties.getDirection(), interfaceOptionsManager, qosOptionsManager, classQueryProperties, timeFilter, historicalDeviceInfoService, serverToNodeSettingsService.getSettings().getInvalidIfSpeedMultiplier());
        QosNbarDataProcessor2 nbarProcessor = new QosNbarDataProcessor2(deviceSerial, interfaceOptionsManager, nbarQueryProperties, timeFilter);

        // Run a single query for both class and nbar processors.
        try (ResourceIterator<DataRecord> iterator = SnmpStoreQueryUtil.queryQosReportData(snmpStore, Collections.singletonList(deviceSerial), start, end + 1, classQueryProperties, nbarQueryProperties)) {
            processRecords(iterator, dataRecord -> {
                classProcessor.processDataRecord(dataRecord);
                nbarProcessor.processDataRecord(dataRecord);
            }, id);
        }
        // Post-processing runs after the iterator is closed, once every record has been seen.
        // Results are read only after it.
        classProcessor.handlePostProcessing();
        nbarProcessor.handlePostProcessing();

        QosClassQueryResultsDto classResults = classProcessor.getResult();
        combinedResults.setQosClassQueryResultsDto(classResults);

        QosNbarQueryResultsDto nbarResults = nbarProcessor.getResult();
        combinedResults.setQosNbarQueryResultsDto(nbarResults);

        return combinedResults;
    }

}
