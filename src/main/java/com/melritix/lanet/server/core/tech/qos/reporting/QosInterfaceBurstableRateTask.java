/*
 * Computes per-interface burstable rate results for a time window as a cancellable task that
 * returns flex data entries. A constructor first builds two maps keyed by device and interface
 * index: one holds site, capacity and provider data, the other holds user tags. The maps come from
 * a search string, a device set, all configured devices or explicit filter entities, and
 * interfaces lacking capacity for the chosen direction can be dropped. call() then reads records
 * for each time range, splitting each range at the bandwidth store's packet range start between
 * the SNMP store and the bandwidth store. Each record goes to a per-exporter
 * BurstableRateProcessor, whose flex results are gathered after post-processing.
 */
package com.melritix.lanet.server.core.tech.qos.reporting;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Path;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.qos.QosQueryEngineUtils;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.InterfaceHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.server.core.qos.SiteInterfaceData;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreCalcUtils;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs once per call() on the maps built by its constructor; cancel() may be invoked from another
 * thread while call() is reading records.
 */
public class QosInterfaceBurstableRateTask implements Cancellable<List<FlexDataEntry>> {

    private static final Logger LOGGER = LogManager.getLogger();

    private final SdfConfigManager configManager;
    private final HierarchyMonitorModel hierarchyModel;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final CapacityService capacityService;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final FlowStore snmpStore;
    private final FlowStore bandwidthStore;
    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
    private final LiveActionPerformanceInfoService liveActionPerformanceInfoService;

    private final FlexSearchStringDeviceResolver flexSearchStringDeviceResolver;
    private final ServerToNodeSettingsService serverToNodeSettingsService;


    /**
     * Query window in epoch milliseconds, used for logging and performance reporting and handed to
     * QosQueryEngineUtils when reducing the time ranges.
     */
    private final long start;
    private final long end;
    private final int binDuration;
    /**
     * Direction label compared against the fixed strings in retainInterfacesWithCapacityOnly and
     * passed to every processor.
     */
    private final String directionExpanded;
    /**
     * Optional per-device filters applied to each record's timestamp; devices without an entry
     * accept every record.
     */
    private final Map<DeviceSerial, TimeFilter> timeFilters;
    /**
     * Time ranges mapped to the devices to query within them; the second constructor sets this to
     * null.
     */
    private final Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRanges;

    /**
     * Device serial to interface ifIndex to site and capacity data; its key set decides which
     * devices are queried.
     */
    private final Map<DeviceSerial, Map<Integer, SiteInterfaceData>> siteInterfaceDataDeviceData = new HashMap<>();
    /**
     * Device serial to interface ifIndex to user-defined string tags, passed to each device's
     * processor alongside the interface data.
     */
    private final Map<DeviceSerial, Map<Integer, Set<EntityTag>>> deviceToInterfaceEntityTagsMap = new HashMap<>();

    /**
     * Atomic so that a cancel() from another thread is seen by the reading loops, which check it
     * once per record.
     */
    private final AtomicBoolean canceled = new AtomicBoolean(false);
    /**
     * Totals accumulate over every call on this instance and feed the records-per-second log line.
     */
    private long totalNumRecords = 0;
    private long totalProcessingTime = 0;

    /**
     * Fills the interface maps from a search string or device set before the capacity filter runs,
     * because the filter reads the map that populateInterfaceDataMap builds.
     */
    public QosInterfaceBurstableRateTask(long start, long end, int binDuration, String flexSearchString, Set<DeviceSerial> viewableDeviceSerials,
                                         String directionExpanded, FlowStore snmpStore, FlowStore bandwidthStore, SdfConfigManager configManager, HierarchyMonitorModel hierarchyModel,
                                         UserDefinedEntityProperties userDefinedEntityProperties, HistoricalDeviceInfoService historicalDeviceInfoService,
                                         FlexSearchStringDeviceResolver flexSearchStringDeviceResolver, SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager, boolean retainInterfacesWithCapacityOnly,
                                         Map<DeviceSerial, TimeFilter> timeFilters, Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRanges, LiveActionPerformanceInfoService liveActionPerformanceInfoService,
                                         CapacityService capacityService, ServerToNodeSettingsService serverToNodeSettingsService) {
        this.start = start;
        this.end = end;
        this.binDuration = binDuration;
        this.directionExpanded = directionExpanded;
        this.snmpStore = snmpStore;
        this.bandwidthStore = bandwidthStore;
        this.configManager = configManager;
        this.hierarchyModel = hierarchyModel;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
        this.timeFilters = timeFilters;
        this.timeRanges = timeRanges;

        this.flexSearchStringDeviceResolver = flexSearchStringDeviceResolver;
        this.capacityService = capacityService;
        this.serverToNodeSettingsService = serverToNodeSettingsService;
        populateInterfaceDataMap(flexSearchString, viewableDeviceSerials);
        if (retainInterfacesWithCapacityOnly) {
            retainInterfacesWithCapacityOnly(directionExpanded);
        }
        this.liveActionPerformanceInfoService = liveActionPerformanceInfoService;
    }


    /**
     * Builds the interface maps from explicit filter entities; the task keeps no time ranges, and
     * an empty time filter map is stored as null.
     */
    public QosInterfaceBurstableRateTask(SdfConfigManager configManager, HierarchyMonitorModel hierarchyModel, UserDefinedEntityProperties userDefinedEntityProperties,
                                         HistoricalDeviceInfoService historicalDeviceInfoService, FlowStore snmpStore, FlowStore bandwidthStore, FlexSearchStringDeviceResolver flexSearchStringDeviceResolver,
                                         SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager, long start, long end, int binDuration, Collection<FlexFilterEntity> flexFilterEntities,
                                         String directionExpanded, boolean retainInterfacesWithCapacityOnly, LiveActionPerformanceInfoService liveActionPerformanceInfoService,
                                         Map<DeviceSerial, TimeFilter> timeFilters, CapacityService capacityService, ServerToNodeSettingsService serverToNodeSettingsService) {
        this.snmpStore = snmpStore;
        this.bandwidthStore = bandwidthStore;
        this.start = start;
        this.end = end;
        this.binDuration = binDuration;
        this.directionExpanded = directionExpanded;
        this.configManager = configManager;
        this.hierarchyModel = hierarchyModel;
        this.userDefinedEntityProperties = userDefinedEntityProperties;

        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
        this.flexSearchStringDeviceResolver = flexSearchStringDeviceResolver;
        // Normalising an empty map to null lets getDataFromStore skip building the exporter filter
        // map entirely.
        this.timeFilters = timeFilters != null && !timeFilters.isEmpty() ? timeFilters : null;
        this.timeRanges = null;
        this.capacityService = capacityService;
        this.serverToNodeSettingsService = serverToNodeSettingsService;

        populateInterfaceDataMap(flexFilterEntities);
        this.liveActionPerformanceInfoService = liveActionPerformanceInfoService;
        if (retainInterfacesWithCapacityOnly) {
            retainInterfacesWithCapacityOnly(directionExpanded);
        }
    }

    /**
     * Drives one execution: reduces the time ranges to the devices in the interface map, reads and
     * processes the records, then logs and reports timing. Because the entries list is filled
     * inside getDataFromStore, its size here already includes every processor's results.
     */
    private List<FlexDataEntry> getDataFromAllDevices() {

        LOGGER.debug(() -> "start: " + start + ", " + new Date(start) + ", end: " + end + ", " + new Date(end));

        long executionStartTime = System.currentTimeMillis();
        List<FlexDataEntry> flexEntries = new ArrayList<>();
        List<DeviceSerial> deviceSerials = new ArrayList<>();
        deviceSerials.addAll(siteInterfaceDataDeviceData.keySet());


        // Only devices that survived map building and capacity filtering are passed, so dropped
        // devices are never queried.
        Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRangesToUse = QosQueryEngineUtils.reduceMapToOnlyNodeDevices(timeRanges, deviceSerials, start, end);

        // The split point between the two stores; Long.MAX_VALUE sends whole ranges to the SNMP
        // store.
        long bandwidthStoreStart = getBandwidthStoreStart();

        long numRecords = getDataFromStore(timeRangesToUse, bandwidthStoreStart, flexEntries);

        long duration = System.currentTimeMillis() - executionStartTime;

        // Totals add this run to any earlier runs of the same instance, so the logged rate is
        // cumulative.
        totalProcessingTime += duration;
        totalNumRecords += numRecords;

        String deviceSerialsString = String.join(", ", deviceSerials.stream().map(s -> s.getSerialString()).collect(Collectors.toList()));
        LOGGER.debug("devices: {}", deviceSerialsString);

        LOGGER.debug(() -> "device count: " + deviceSerials.size() + " devices,\t" + numRecords + " records,\t " + duration + " msec,\t" + flexEntries.size() + " flex entries");

        LOGGER.debug("****** Completed burstable rate task {} records total time: {} millisec.", totalNumRecords, totalProcessingTime);

        // Guards the division; for example 5000 records over 250 ms gives 5000 / 250 * 1000 =
        // 20000 records per second.
        if (totalProcessingTime > 0) {
            double d = ((double) totalNumRecords / totalProcessingTime) * 1000;
            LOGGER.debug("{} records/second*************", d);
        }
        LOGGER.debug("Total number of flex entries: {}", () -> flexEntries.size());
        String parameters = "deviceCount:" + deviceSerials.size() + ",direction:" + directionExpanded;
        // numRecords counts records read from the stores, including ones later rejected by a time
        // filter or lacking a processor.
        liveActionPerformanceInfoService.addPerformanceInfo(this.getClass().getSimpleName(), parameters, start, end, duration, numRecords, (long) flexEntries.size(), executionStartTime);

        return flexEntries;
    }

    /**
     * Returns the bandwidth store's earliest packet time, falling back to Long.MAX_VALUE when the
     * query fails or returns null, so the SNMP store then covers every range.
     */
    private long getBandwidthStoreStart() {
        Long result;
        try {
            result = bandwidthStore.queryPacketRangeStart();
        } catch (FlowStoreException e) {
            LOGGER.warn("Failed to query packet range start from bandwidth store");
            result = Long.MAX_VALUE;
        }
        return result != null ? result : Long.MAX_VALUE;
    }

    /**
     * For each time range, creates a processor per device and reads records from up to two stores,
     * appending every processor's results to flexEntries at the end. It returns the number of
     * records read. Read failures are rethrown as IllegalStateException, and cancellation stops
     * only the current read loop, so later ranges are still queried and post-processing still runs
     * on partial data.
     */
    private long getDataFromStore(Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRangesToUse, long bandwidthStoreStart, List<FlexDataEntry> flexEntries) {

        long numRecords = 0;
        // Keyed by exporter id because records carry an ExporterId rather than a DeviceSerial;
        // ExporterId.fromDeviceSerial links the two.
        Map<ExporterId, BurstableRateProcessor> processors = new HashMap<>();
        for (Map.Entry<Pair<Long, Long>, Collection<DeviceSerial>> timeRangeToSerials : timeRangesToUse.entrySet()) {
            Collection<DeviceSerial> currentSerials = timeRangeToSerials.getValue();
            if (currentSerials == null || currentSerials.isEmpty()) {
                continue;
            }
            Pair<Long, Long> timeRange = timeRangeToSerials.getKey();

            for (DeviceSerial deviceSerial : currentSerials) {
                // Each processor receives its device's interface and tag maps and this range's
                // bounds; the trailing 95 is a fixed argument of the processor.
                BurstableRateProcessor bandWidthProcessor =
                        new BurstableRateProcessor(
                                deviceSerial,
                                hierarchyModel,
                                historicalDeviceInfoService,
                                serverToNodeSettingsService,
                                siteInterfaceDataDeviceData.get(deviceSerial),
                                deviceToInterfaceEntityTagsMap.get(deviceSerial),
                                directionExpanded,
                                timeRange.getFirst(),
                                timeRange.getSecond(),
                                binDuration,
                                95);
                processors.put(ExporterId.fromDeviceSerial(deviceSerial), bandWidthProcessor);
            }

            // Rebuilt for each range from the same timeFilters map, keyed by exporter id to match
            // the records.
            Map<ExporterId, TimeFilter> exporterIdToTimeFilters = new HashMap<>();
            if (timeFilters != null) {
                for (Map.Entry<DeviceSerial, TimeFilter> entry : timeFilters.entrySet()) {
                    DeviceSerial deviceSerial = entry.getKey();
                    exporterIdToTimeFilters.put(ExporterId.fromDeviceSerial(deviceSerial), entry.getValue());
                }
            }

            // With range [1000, 5000] and bandwidthStoreStart 3000, the SNMP part is 1000 to 3000
            // and the bandwidth part 3000 to 5000.
            long currentStartMillis = timeRange.getFirst();
            // When bandwidthStoreStart is before the range start, this end falls below the start
            // and the SNMP query is skipped.
            long currentEndMillis = Math.min(timeRange.getSecond(), bandwidthStoreStart);

            if (currentStartMillis <= currentEndMillis) {
                LOGGER.debug("Querying snmp store from " + Instant.ofEpochMilli(currentStartMillis).toString() + " to " + Instant.ofEpochMilli(currentEndMillis).toString());

                ResourceIterator<DataRecord> iter;
                // The end bound is currentEndMillis + 1, one millisecond past the computed SNMP
                // end.
                iter = SnmpStoreQueryUtil.queryInterfaceStat(snmpStore, snmpStoreSchemaVersionManager,
                        new ArrayList<>(currentSerials), currentStartMillis, currentEndMillis + 1, null);

                try {
                    while (iter.hasNext()) {
                        // Checked before each next(), so a cancel leaves this range unfinished but
                        // does not skip post-processing.
                        if (canceled.get()) {
                            LOGGER.info("cancelled");
                            break;
                        }
                        DataRecord dr = iter.next();
                        numRecords++;
                        ExporterId exporterId = dr.getExporterId();
                        if (exporterIdToTimeFilters.containsKey(exporterId)) {
                            TimeFilter timeFilter = exporterIdToTimeFilters.get(exporterId);
                            // The filter is asked about a one-millisecond interval starting at the
                            // record time; rejected records are still counted in numRecords.
                            if (!timeFilter.accept(dr.getTimeMillis(), dr.getTimeMillis() + 1)) {
                                continue;
                            }
                        }
                        // Records from exporters outside the current set of processors are skipped
                        // silently.
                        BurstableRateProcessor burstableRateProcessor = processors.get(exporterId);
                        if (burstableRateProcessor != null) {
                            burstableRateProcessor.processDataRecord(dr);
                        }
                    }
                } catch (Exception e) {
                    // Any exception from iterating or processing aborts the whole task; processors
                    // created so far are never post-processed.
                    LOGGER.error(e);
                    throw new IllegalStateException("Failed to read snmp store records", e);
                } finally {
                    // Runs on both normal exit and cancel-break, so the iterator is closed
                    // whenever the loop ends.
                    IoUtils.tryClose(iter);
                }
            }

            // The bandwidth part starts at the later of the store start and range start, so with
            // Long.MAX_VALUE as the store start this part is skipped.
            currentStartMillis = Math.max(bandwidthStoreStart, timeRange.getFirst());
            currentEndMillis = timeRange.getSecond();

            if (currentStartMillis <= currentEndMillis) {
                LOGGER.debug("Querying bandwidth store from " + Instant.ofEpochMilli(currentStartMillis).toString() + " to " + Instant.ofEpochMilli(currentEndMillis).toString());

                ResourceIterator<DataRecord> iter;

                // Queries band paths built under the root path for this range's devices only.
                iter = bandwidthStore.queryFlowRecords(
                        new FlowStoreQueryParams()
                                .setBandPaths(SnmpStoreQueryUtil.getBandPaths(Path.root(), new ArrayList<>(currentSerials)))
                                .setTimeRange(currentStartMillis, currentEndMillis)
                );

                try {
                    while (iter.hasNext()) {
                        if (canceled.get()) {
                            LOGGER.debug("cancelled");
                            break;
                        }
                        DataRecord dr = iter.next();
                        numRecords++;

                        // A second check after next(): a record read just as cancel() lands is
                        // counted but not processed.
                        if (canceled.get()) {
                            LOGGER.info("task canceled");
                            break;
                        }

                        ExporterId exporterId = dr.getExporterId();
                        if (exporterIdToTimeFilters.containsKey(exporterId)) {
                            TimeFilter timeFilter = exporterIdToTimeFilters.get(exporterId);
                            if (!timeFilter.accept(dr.getTimeMillis(), dr.getTimeMillis() + 1)) {
                                continue;
                            }
                        }
                        BurstableRateProcessor burstableRateProcessor = processors.get(exporterId);
                        if (burstableRateProcessor != null) {
                            burstableRateProcessor.processDataRecord(dr);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error(e);
                    throw new IllegalStateException("Failed to read bandwidth store records", e);
                } finally {
                    IoUtils.tryClose(iter);
                }
            }
        }

        // Post-processing happens once per processor after all ranges are read.
        for (BurstableRateProcessor burstableRateProcessor : processors.values()) {
            burstableRateProcessor.handlePostProcessing();
            flexEntries.addAll(burstableRateProcessor.getFlexResults());
        }
        return numRecords;
    }

    /**
     * A capacity counts only when present and not -1; zero is accepted.
     */
    private boolean validCapacity(Long capacity) {
        return capacity != null && capacity != -1;
    }

    /**
     * Keeps, per device, only interfaces with a valid capacity in the requested direction and
     * removes devices left with none. An unrecognised direction matches no case, so every device
     * is removed, and a null direction makes the string switch throw NullPointerException.
     */
    private void retainInterfacesWithCapacityOnly(String directionExpanded) {

        Map<DeviceSerial, Map<Integer, SiteInterfaceData>> capacityOnlySiteInterfaceDataDeviceData = new HashMap<>();

        for (Map.Entry<DeviceSerial, Map<Integer, SiteInterfaceData>> entry : siteInterfaceDataDeviceData.entrySet()) {
            DeviceSerial deviceSerial = entry.getKey();
            Map<Integer, SiteInterfaceData> newInterfaceMap = new HashMap<>();
            Map<Integer, SiteInterfaceData> existingInterfaceMap = entry.getValue();
            for (Map.Entry<Integer, SiteInterfaceData> interfaceEntry : existingInterfaceMap.entrySet()) {
                SiteInterfaceData siteInterfaceData = interfaceEntry.getValue();
                // Both combined modes keep an interface when either input or output capacity is
                // valid.
                switch (directionExpanded) {
                    case "Inbound":
                        if (validCapacity(siteInterfaceData.getInputCapacity())) {
                            newInterfaceMap.put(interfaceEntry.getKey(), siteInterfaceData);
                        }
                        break;
                    case "Outbound":
                        if (validCapacity(siteInterfaceData.getOutputCapacity())) {
                            newInterfaceMap.put(interfaceEntry.getKey(), siteInterfaceData);
                        }
                        break;
                    case "Inbound and Outbound Separated":
                    case "Inbound and Outbound Combined":
                        if (validCapacity(siteInterfaceData.getOutputCapacity()) || validCapacity(siteInterfaceData.getInputCapacity())) {
                            newInterfaceMap.put(interfaceEntry.getKey(), siteInterfaceData);
                        }
                        break;
                    default:
                        break;
                }
            }
            if (!newInterfaceMap.isEmpty()) {
                capacityOnlySiteInterfaceDataDeviceData.put(deviceSerial, newInterfaceMap);
            }
        }
        // The field is final, so the filtered copy replaces its contents in place.
        siteInterfaceDataDeviceData.clear();
        siteInterfaceDataDeviceData.putAll(capacityOnlySiteInterfaceDataDeviceData);
    }


    /**
     * With a non-empty search string, only the resolved interfaces are mapped. Otherwise every
     * selected interface of each device is mapped, taken from the given set or, when the set is
     * null, from all configured devices. A non-null empty set yields an empty map.
     */
    private void populateInterfaceDataMap(String flexSearchString, Set<DeviceSerial> deviceSerialsToQueryFor) {
        if (flexSearchString != null && !flexSearchString.isEmpty()) {
            // Only interfaces on the given devices are resolved; the resolver receives the set
            // even when it is null.
            Set<InterfaceEntityId> interfaceEntities = flexSearchStringDeviceResolver.resolveInterfaces(flexSearchString, deviceSerialsToQueryFor);
            for (InterfaceEntityId entityId : interfaceEntities) {
                DeviceSerial serial = entityId.getDeviceSerial();
                Integer interfaceIfIndex = SnmpStoreCalcUtils.getIfIndex(historicalDeviceInfoService, serial, entityId.getInterfaceName());
                Map<Integer, Set<EntityTag>> interfaceEntityTagsMap = deviceToInterfaceEntityTagsMap.computeIfAbsent(serial, key -> new HashMap<>());
                Set<EntityTag> entityTags = userDefinedEntityProperties.getTagsForEntityId(entityId, EntityTag.EntityTagType.STR);
                // Two resolved interfaces with the same ifIndex on one device overwrite each
                // other, and the later one wins in both maps.
                interfaceEntityTagsMap.put(interfaceIfIndex, entityTags);
                deviceToInterfaceEntityTagsMap.put(serial, interfaceEntityTagsMap);
                Map<Integer, SiteInterfaceData> interfaceData = siteInterfaceDataDeviceData.get(serial);
                if (interfaceData == null) {
                    interfaceData = new HashMap<>();
                }
                interfaceData.put(interfaceIfIndex, getSiteInterfaceData(entityId));
                siteInterfaceDataDeviceData.put(serial, interfaceData);
            }

        } else {
            List<DeviceSerial> deviceSerials = new ArrayList<>();
            if (deviceSerialsToQueryFor == null) {
                deviceSerials.addAll(configManager.getDeviceSerials());
            } else {
                deviceSerials.addAll(deviceSerialsToQueryFor);
            }
            for (DeviceSerial deviceSerial : deviceSerials) {
                siteInterfaceDataDeviceData.put(deviceSerial, getSiteInterfaceData(deviceSerial));
                deviceToInterfaceEntityTagsMap.put(deviceSerial, getInterfaceEntityTags(deviceSerial));
            }
        }
    }


    /**
     * Handles each entity as a whole device or a single interface. The order of entries matters: a
     * whole-device entry replaces that device's map, discarding interfaces added earlier, while a
     * later interface entry adds to it.
     */
    private void populateInterfaceDataMap(Collection<FlexFilterEntity> flexFilterEntities) {
        ValidationUtils.checkEmptyCollection(flexFilterEntities);
        for (FlexFilterEntity flexFilterEntity : flexFilterEntities) {
            DeviceSerial deviceSerial = flexFilterEntity.getDeviceSerial();
            String interfaceName = flexFilterEntity.getInterfaceName();
            // No interface name means all interfaces selected in the device settings.
            if (interfaceName == null || interfaceName.isEmpty()) {
                siteInterfaceDataDeviceData.put(deviceSerial, getSiteInterfaceData(deviceSerial));
            } else {
                Integer interfaceIfIndex = SnmpStoreCalcUtils.getIfIndex(historicalDeviceInfoService, deviceSerial, interfaceName);
                // computeIfAbsent stores the new map before it is filled, so the put below updates
                // the stored map.
                Map<Integer, SiteInterfaceData> existingInterfaceMap = siteInterfaceDataDeviceData
                        .computeIfAbsent(deviceSerial, key -> new HashMap<>());

                existingInterfaceMap.put(interfaceIfIndex, getSiteInterfaceData(new InterfaceEntityId(deviceSerial, interfaceName)));
            }
        }

        // Tags always come from each device's selected interfaces, even when only some interfaces
        // were named; distinct() keeps toMap from seeing a duplicate key.
        deviceToInterfaceEntityTagsMap.putAll(flexFilterEntities.stream()
                .map(FlexFilterEntity::getDeviceSerial)
                .distinct()
                .collect(Collectors.toMap(serial -> serial, this::getInterfaceEntityTags)));
    }


    /**
     * Maps every interface selected in the device settings to its site data by ifIndex; a device
     * without settings gets an empty map.
     */
    private Map<Integer, SiteInterfaceData> getSiteInterfaceData(DeviceSerial deviceSerial) {
        DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
        Map<Integer, SiteInterfaceData> interfaceDataMap = new HashMap<>();
        if (deviceSettings != null) {
            Set<String> selectedInterfaceNames = deviceSettings.getSelectedInterfaceNames();
            for (String interfaceName : selectedInterfaceNames) {
                Integer interfaceIfIndex = SnmpStoreCalcUtils.getIfIndex(historicalDeviceInfoService, deviceSerial, interfaceName);
                interfaceDataMap.put(interfaceIfIndex, getSiteInterfaceData(new InterfaceEntityId(deviceSerial, interfaceName)));
            }
        }
        return interfaceDataMap;
    }


    /**
     * Mirrors getSiteInterfaceData(DeviceSerial) for tags, so both maps cover the same selected
     * interfaces when built this way.
     */
    private Map<Integer, Set<EntityTag>> getInterfaceEntityTags(DeviceSerial deviceSerial) {
        DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
        Map<Integer, Set<EntityTag>> interfaceEntityTagMap = new HashMap<>();
        if (deviceSettings != null) {
            Set<String> selectedInterfaceNames = deviceSettings.getSelectedInterfaceNames();
            for (String interfaceName : selectedInterfaceNames) {
                Integer interfaceIfIndex = SnmpStoreCalcUtils.getIfIndex(historicalDeviceInfoService, deviceSerial, interfaceName);
                InterfaceEntityId entityId = new InterfaceEntityId(deviceSerial, interfaceName);
                Set<EntityTag> interfaceEntityTags = userDefinedEntityProperties.getTagsForEntityId(entityId, EntityTag.EntityTagType.STR);
                interfaceEntityTagMap.put(interfaceIfIndex, interfaceEntityTags);
            }
        }
        return interfaceEntityTagMap;
    }

    /**
     * Gathers both capacities in kbps, the service provider and the device's site; the third
     * SiteInterfaceData argument is always an empty string here.
     */
    private SiteInterfaceData getSiteInterfaceData(InterfaceEntityId interId) {
        Long inputCapacity = capacityService.getInputCapacityInKbps(interId);
        Long outputCapacity = capacityService.getOutputCapacityInKbps(interId);
        String serviceProvider = InterfaceHelperUtils.getServiceProviderForInterfaceEntityId(interId, userDefinedEntityProperties);
        String site = SiteHelperUtils.getSiteForDevice(interId.getDeviceSerial(), userDefinedEntityProperties);
        return new SiteInterfaceData(interId, site, "", inputCapacity, outputCapacity, serviceProvider);
    }

    /**
     * Each call re-reads the stores and adds to the cumulative timing totals.
     */
    @Override
    public List<FlexDataEntry> call() throws Exception {
        return getDataFromAllDevices();
    }

    /**
     * Only sets the flag; a running call() notices it at its next record check and still returns
     * partial results.
     */
    @Override
    public void cancel() {
        canceled.set(true);
    }
}
