package com.melritix.lanet.server.core.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchSiteDeviceMappingResolver;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.remote.dto.state.DeviceInterfaceAvailabilityDataDto;
import com.melritix.lanet.commons.remote.dto.state.InterfaceSummaryDataDto;
import com.melritix.lanet.commons.remote.dto.state.SiteAvailabilityDto;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceCombinedQueryProperties;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceCombinedQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceInterfaceAvailabilityQueryProcessor;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceInterfaceQueryProperties;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceInterfaceQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceUsageQueryProcessor;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceUsageQueryProperties;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceUsageQueryResultsDto;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.SiteAvailabilityQueryProcessor;
import com.melritix.lanet.server.core.tech.qos.query.InterfaceSummaryQueryProcessor;
import com.melritix.lanet.server.core.tech.qos.reporting.DeviceInterfaceQueryProcessor2;
import com.melritix.lanet.server.core.tech.snmp.InterfaceOptionsManager;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreCalcUtils;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs QoS queries against the SNMP stats in the flow store. Each query builds one or more
 * processors, streams store records through them, then runs post-processing and reads the result.
 * Query ids in cancelSet mark requests to be abandoned, and shutdown gates the public entry point.
 */
public class QosQueryEngineImpl implements QosQueryEngine {
  private static final Logger LOGGER = LogManager.getLogger();

  private final UserDefinedEntityProperties userTagStore;
  private final SdfConfigManager configManager;
  private final FlowStore snmpStore;
  private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final HierarchyMonitorModel hierarchyModel;
  private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
  private final CapacityService capacityService;
  private final ServerToNodeSettingsService serverToNodeSettingsService;

  private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();
  /**
   * Synchronized because ids are added and removed by other threads while a query checks them
   * mid-run.
   */
  private final Set<String> cancelSet = Collections.synchronizedSet(new HashSet<>());

  /**
   * Returns null when processRecords reports false. Callers must tell that apart from an empty
   * list, which means nothing matched.
   */
  private List<InterfaceSummaryDataDto> queryInterfaceSummaryData(
          String id,
          QosQueryType qosQueryType,
          Map<DeviceSerial, Map<Integer, String>> deviceSerialToIfIndexNameMap,
          Map<DeviceSerial, String> deviceSerialToNameMap,
          long startTime,
          long endTime,
          Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap) {
    InterfaceSummaryQueryProcessor interfaceSummaryQueryProcessor = new InterfaceSummaryQueryProcessor(
            deviceSerialToNameMap,
            deviceSerialToIfIndexNameMap,
            qosQueryType,
            startTime,
            endTime,
            userTagStore,
            deviceSerialTimeFilterMap,
            capacityService,
            historicalDeviceInfoService,
            serverToNodeSettingsService
    );

    // Only the devices that are keys of the ifIndex-name map are queried. This query passes
    // endTime unchanged, while the combined and availability queries pass end + 1.
    try (ResourceIterator<DataRecord> iterator = SnmpStoreQueryUtil.queryInterfaceStatStartStopError(
            snmpStore,
            snmpStoreSchemaVersionManager,
            new ArrayList<>(deviceSerialToIfIndexNameMap.keySet()),
            startTime, endTime
    )) {
      if (!processRecords(iterator, interfaceSummaryQueryProcessor::processInterfaceBandwidthSummaryDataRecord, id)) {
        return null;
      }
    }

    // Must run after every record has been fed in. Results read before it would miss the
    // post-processing.
    interfaceSummaryQueryProcessor.handleInterfacePostProcessing();
    return interfaceSummaryQueryProcessor.getInterfacesSummaryData();
  }


  /**
   * Queries each device separately and then merges the results. A cancel seen between devices
   * stops the loop, but the devices already done are still merged and returned.
   */
  private DeviceCombinedQueryResultsDto queryDeviceCombinedDataMulti(
          String id,
          Map<DeviceSerial, Set<Integer>> deviceInterfaces,
          long start,
          long end,
          DeviceCombinedQueryProperties deviceQueryProperties,
          boolean isHistorical,
          Map<DeviceSerial, TimeFilter>timeFilters
  ) {
    LOGGER.debug("querying qos data for {} devices...", () -> deviceInterfaces.size());
    Map<DeviceSerial, DeviceCombinedQueryResultsDto> allResults = new HashMap<>();
    long totalDataRecordCount = 0; // for logging only

    for (DeviceSerial serial : deviceInterfaces.keySet()) {
      if (cancelSet.contains(id)) {
        LOGGER.debug("cancelled");
        break;
      }

      // A null timeFilters map gives every device a null filter, the same as a device with no
      // entry.
      TimeFilter timeFilter = null;
      if( timeFilters!=null ) {
          timeFilter = timeFilters.get(serial);
      }

      DeviceCombinedQueryResultsDto aResult = queryDeviceCombinedDataSingle(
              id,
              serial,
              deviceInterfaces.get(serial),
              start,
              end,
              deviceQueryProperties,
              isHistorical,
              timeFilter
      );

      // Adding without a null check is safe here because queryDeviceCombinedDataSingle always
      // returns a DTO, even when it stops early.
      totalDataRecordCount += aResult.getDataRecordCount();
      allResults.put(serial, aResult);
    }

    LOGGER.debug("processed {} records", totalDataRecordCount);

    DeviceCombinedQueryResultsDto truncatedResults = processDeviceCombinedDataMulti(allResults);
    return truncatedResults;
  }


  /**
   * Returns an empty DTO, with no post-processing and no record count, as soon as either pass
   * reports false from processRecords. It never returns null, so the caller can always read
   * getDataRecordCount.
   */
  private DeviceCombinedQueryResultsDto queryDeviceCombinedDataSingle(
          String id,
          DeviceSerial serial,
          Set<Integer> ifIndexes,
          long start,
          long end,
          DeviceCombinedQueryProperties deviceQueryProperties,
          boolean isHistorical,
          TimeFilter timeFilter
  ) {
    DeviceCombinedQueryResultsDto combinedResults = new DeviceCombinedQueryResultsDto();

    DeviceUsageQueryProperties usageQueryProperties = deviceQueryProperties.getDeviceUsageQueryProperties();
    DeviceInterfaceQueryProperties interfaceQueryProperties = deviceQueryProperties.getDeviceInterfaceQueryProperties();
    // Both processors are built even when neither pass is enabled. Post-processing then runs on
    // processors that saw no records.
    InterfaceOptionsManager interfaceOptionsManager = InterfaceOptionsManager.createInterfaceOptionsManager(
            historicalDeviceInfoService,
            configManager,
            serial,
            ifIndexes,
            isHistorical);
    DeviceUsageQueryProcessor usageProcessor = new DeviceUsageQueryProcessor(serial, usageQueryProperties, timeFilter);
    DeviceInterfaceQueryProcessor2 interfaceProcessor = new DeviceInterfaceQueryProcessor2(serial, interfaceQueryProperties,
            interfaceOptionsManager, timeFilter, historicalDeviceInfoService, serverToNodeSettingsService.getSettings().getInvalidIfSpeedMultiplier());

    // enable record count & timing for debugging
    long debugStartExecutionTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

    // The usage pass and the interface pass each open their own store iterator over the same
    // [start, end + 1) range. The usage pass always runs first.
    if (usageQueryProperties != null && usageQueryProperties.shouldProcessDeviceUsage()) {
      try (ResourceIterator<DataRecord> iterator = SnmpStoreQueryUtil.queryDeviceStat(
              snmpStore,
              snmpStoreSchemaVersionManager,
              Collections.singletonList(serial),
              start,
              end + 1
      )) {
        if (!processRecords(iterator, usageProcessor::processDataRecord, id)) {
          return combinedResults;
        }
      }
    }


    if (interfaceQueryProperties != null && interfaceQueryProperties.shouldProcessDeviceInterfaceData()) {
      try (ResourceIterator<DataRecord> iterator = SnmpStoreQueryUtil.queryInterfaceStatStartStop(
              snmpStore,
              snmpStoreSchemaVersionManager,
              Collections.singletonList(serial),
              start,
              end + 1
      )) {
        if (!processRecords(iterator, interfaceProcessor::processDataRecord, id)) {
          return combinedResults;
        }
      }
    }

    // The lambda runs only when debug is enabled. The 0 start time used otherwise never reaches
    // the log.
    LOGGER.debug(() -> serial.getSerialString() + ", records: " + interfaceProcessor.getDataRecordCount() + ", executionTime: " + (System.currentTimeMillis() - debugStartExecutionTime));

    if (usageProcessor != null) {
      usageProcessor.handlePostProcessing();
      DeviceUsageQueryResultsDto usageResults = usageProcessor.getResult();
      combinedResults.setDeviceUsageQueryResultsDto(usageResults);
    }

    if (interfaceProcessor != null) {
      interfaceProcessor.handlePostProcessing();
      DeviceInterfaceQueryResultsDto interfaceResults = interfaceProcessor.getResult();
      combinedResults.setDeviceInterfaceQueryResultsDto(interfaceResults);
    }

    // This count comes from the interface processor only, so records seen by the usage pass are
    // not included.
    long dataRecordCount = interfaceProcessor.getDataRecordCount();
    combinedResults.setDataRecordCount(dataRecordCount);

    return combinedResults;
  }


  /**
   * Availability at device level only. Each processor gets empty ifIndex-name and address maps, so
   * only device stat records are used.
   */
  private List<DeviceInterfaceAvailabilityDataDto> queryDeviceAvailabilityData(
          String id,
          Set<DeviceSerial> deviceSerials,
          long start,
          long end,
          Duration customBinDuration,
          Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap
  ) {
    ValidationUtils.checkAllNull(id, deviceSerials);

    Map<ExporterId, DeviceInterfaceAvailabilityQueryProcessor> deviceInterfaceAvailabilityQueryProcessorMap =
            new HashMap<>();

    // One processor per ExporterId. If two serials map to the same ExporterId, the later one
    // replaces the earlier.
    for (DeviceSerial serial : deviceSerials) {

      // A device missing from the config manager still gets a processor, with a null address and
      // hostname.
      DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);
      IpAddress deviceAddress = deviceInfo != null ? deviceInfo.getAddress() : null;
      String deviceHostname = deviceInfo != null ? deviceInfo.getHostName() : null;

      DeviceInterfaceAvailabilityQueryProcessor deviceAvailabilityProcessor = new DeviceInterfaceAvailabilityQueryProcessor(
              serial,
              deviceAddress,
              deviceHostname,
              Collections.emptyMap(),
              Collections.emptyMap(),
              start,
              end,
              customBinDuration,
              deviceSerialTimeFilterMap
      );

      deviceInterfaceAvailabilityQueryProcessorMap.put(
              ExporterId.fromDeviceSerial(serial),
              deviceAvailabilityProcessor
      );
    }

    boolean isProcessed;
    try (ResourceIterator<DataRecord> iterator = SnmpStoreQueryUtil.queryDeviceStatError(
            snmpStore,
            snmpStoreSchemaVersionManager,
            new ArrayList<>(deviceSerials),
            start,
            end + 1
    )) {

      isProcessed = processRecords(
              iterator,
              dataRecord -> {
                DeviceInterfaceAvailabilityQueryProcessor
                        deviceAvailabilityProcessor = deviceInterfaceAvailabilityQueryProcessorMap.get(
                        dataRecord.getExporterId());

                if (deviceAvailabilityProcessor != null) {
                  deviceAvailabilityProcessor.processDeviceAvailabilityDataRecord(dataRecord);
                }
              },
              id
      );

      // A false result returns null and skips post-processing for every device.
      if (!isProcessed) {
        return null;
      }
    }

    deviceInterfaceAvailabilityQueryProcessorMap.values().stream().filter(Objects::nonNull).forEach(
            DeviceInterfaceAvailabilityQueryProcessor::handleDevicePostProcessing);

    return deviceInterfaceAvailabilityQueryProcessorMap.values().stream().filter(Objects::nonNull)
            .map(DeviceInterfaceAvailabilityQueryProcessor::getResultsDto).collect(Collectors.toList());
  }

  @Override
  public SiteAvailabilityDto getSiteAvailabilityDataImmediately(
          LiveActionUser liveActionUser,
          String id,
          String flexSearchString,
          Set<DeviceSerial> viewableSerials,
          long start,
          long end,
          Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap
  ) {

    // Each successful acquire is paired with the release in the finally block. A closed engine
    // throws instead of returning null.
    if (!shutdown.acquire()) {
      throw new IllegalStateException("QosQueryEngine closed");
    }

    try {
      ImmutableMapBuilder<String, Set<DeviceSerial>> siteNameToDevicesSerialMap = new ImmutableMapBuilder<>();
      Set<DeviceSerial> allDeviceSerials = new HashSet<>();

      // With no flex search, every site with polled devices is included. Otherwise the resolver
      // maps the search string to sites, limited to viewableSerials.
      if (StringUtils.isEmpty(flexSearchString)) {
        for (Map.Entry<String, Set<DeviceSerial>> entry : SiteHelperUtils
                .getAllSitesToPolledDevicesMapping(
                        userTagStore,
                        configManager
                ).entrySet()) {

          String siteName = entry.getKey();
          Set<DeviceSerial> memberSerials = entry.getValue();
          // A device in several sites is added to the set once, so the store is queried for it
          // only once.
          allDeviceSerials.addAll(memberSerials);

          siteNameToDevicesSerialMap.put(siteName, memberSerials);
        }

      } else {
        FlexSearchSiteDeviceMappingResolver flexSearchSiteDeviceMappingResolver =
                new FlexSearchSiteDeviceMappingResolver(
                        userTagStore,
                        configManager
                );

        siteNameToDevicesSerialMap.putAll(flexSearchSiteDeviceMappingResolver.resolveSiteNameToSerialSet(
                flexSearchString,
                viewableSerials
        ));

        siteNameToDevicesSerialMap.values().forEach(allDeviceSerials::addAll);
      }

      // The map is frozen before the processor takes it, so later changes to the builder cannot
      // reach it.
      SiteAvailabilityQueryProcessor siteAvailabilityQueryProcessor = new SiteAvailabilityQueryProcessor(
              siteNameToDevicesSerialMap.freeze(),
              start,
              end,
              deviceSerialTimeFilterMap
      );

      // A cancel raised before the store query consumes the id and returns null without touching
      // the store.
      if (cancelSet.contains(id)) {
        cancelSet.remove(id);
        return null;
      }

      try (ResourceIterator<DataRecord> iterator = SnmpStoreQueryUtil.queryDeviceStatError(
              snmpStore,
              snmpStoreSchemaVersionManager,
              CollectionUtils.toImmutableList(allDeviceSerials),
              start,
              end
      )) {
        // The result of processRecords is not checked. Whatever records were processed still go
        // through endProcessing and are returned as a DTO.
        processRecords(
                iterator,
                siteAvailabilityQueryProcessor::processDeviceRecord,
                id
        );
      }

      cancelSet.remove(id);

      siteAvailabilityQueryProcessor.endProcessing();

      return siteAvailabilityQueryProcessor.createResultsDto();

    } catch (Exception e) {
      LOGGER.error("Failed to query site availability data", e);
      return null;

    } finally {
      shutdown.release();
    }
  }


  /**
   * Interface-level availability. Only devices that have at least one requested interface name get
   * a processor. The store is still queried for every serial, and records from devices without a
   * processor are dropped.
   */
  private List<DeviceInterfaceAvailabilityDataDto> queryInterfaceAvailabilityData(
          String id,
          Set<DeviceSerial> deviceSerials,
          Map<DeviceSerial, Set<String>> deviceToInterfaceNameMap,
          long start,
          long end,
          Duration customBinDuration,
          Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap
  ) {
    ValidationUtils.checkAllNull(deviceSerials, deviceToInterfaceNameMap);
    Map<ExporterId, DeviceInterfaceAvailabilityQueryProcessor> deviceInterfaceAvailabilityQueryProcessorMap =
            new HashMap<>();

    deviceSerials.stream().filter(Objects::nonNull).forEach((DeviceSerial serial) -> {
      Set<String> interfaceNames = deviceToInterfaceNameMap.get(serial);
      if (interfaceNames == null || interfaceNames.isEmpty()) {
        return;
      }

      // Keeps the order in which names were resolved. If two names resolve to the same ifIndex,
      // the later name wins.
      Map<Integer, String> ifIndexToNameMap = new LinkedHashMap<>();
      for (String interfaceName : interfaceNames) {
        Integer interfaceIndex = SnmpStoreCalcUtils.getIfIndex(
                historicalDeviceInfoService,
                serial,
                interfaceName
        );
        // Names that cannot be resolved to an ifIndex are left out, so a device can end up with an
        // empty map.
        if (interfaceIndex == null) {
          continue;
        }

        ifIndexToNameMap.put(interfaceIndex, interfaceName);
      }

      DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);
      IpAddress deviceAddress = deviceInfo != null ? deviceInfo.getAddress() : null;
      String deviceHostname = deviceInfo != null ? deviceInfo.getHostName() : null;

      Map<Integer, IpAddress> ifIndexToAddresssMap = new HashMap<>();

        // The interface addresses come from the hierarchy model. If an ifIndex repeats, the last
        // model's address is kept.
        final List<InterfaceMonitorModel> interfaceMonitorModels =
            hierarchyModel.getInterfacesForRouter(serial);

        interfaceMonitorModels.forEach(interfaceMonitorModel ->
        {
            ifIndexToAddresssMap.put(interfaceMonitorModel.getIfIndex(), interfaceMonitorModel.getIpAddress());
        });

      DeviceInterfaceAvailabilityQueryProcessor interfaceAvailabilityProcessor = new DeviceInterfaceAvailabilityQueryProcessor(
              serial,
              deviceAddress,
              deviceHostname,
              ifIndexToNameMap,
              ifIndexToAddresssMap,
              start,
              end,
              customBinDuration,
              deviceSerialTimeFilterMap
      );

      deviceInterfaceAvailabilityQueryProcessorMap.put(
              ExporterId.fromDeviceSerial(serial),
              interfaceAvailabilityProcessor
      );
    });

    boolean isProcessed;
    try (ResourceIterator<DataRecord> iterator = SnmpStoreQueryUtil.queryInterfaceStatStartStopError(
            snmpStore,
            snmpStoreSchemaVersionManager,
            new ArrayList<>(deviceSerials),
            start,
            end + 1
    )) {

      isProcessed = processRecords(
              iterator,
              (DataRecord dataRecord) -> {
                DeviceInterfaceAvailabilityQueryProcessor interfaceAvailabilityProcessor = deviceInterfaceAvailabilityQueryProcessorMap
                        .get(dataRecord.getExporterId());
                if (interfaceAvailabilityProcessor != null) {
                  interfaceAvailabilityProcessor.processInterfaceAvailabilityDataRecord(dataRecord);
                }
              },
              id
      );

      // A false result returns null and skips post-processing for every device.
      if (!isProcessed) {
        return null;
      }
    }

    deviceInterfaceAvailabilityQueryProcessorMap.values().stream().filter(Objects::nonNull)
            .forEach(DeviceInterfaceAvailabilityQueryProcessor::handleInterfacePostProcessing);

    return deviceInterfaceAvailabilityQueryProcessorMap.values().stream().filter(Objects::nonNull)
            .map(DeviceInterfaceAvailabilityQueryProcessor::getResultsDto).collect(Collectors.toList());
  }

}
