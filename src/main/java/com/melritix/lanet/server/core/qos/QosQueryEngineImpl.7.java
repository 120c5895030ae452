package com.melritix.lanet.server.core.qos;

import com.google.common.base.MoreObjects;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardNameMappings;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.flex.QosQueryDataFlexHelper;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.core.tech.alerts.task.SiteDetailsAlertAggregationTask;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;
import com.melritix.lanet.server.core.tech.snmp.store.util.SnmpFilterUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class QosQueryEngineImpl implements QosQueryEngine {

    /**
     * Ids of requests asked to stop. getSiteDataImmediately checks for its id between each
     * per-device query.
     */
    private final Set<String> cancelSet = Collections.synchronizedSet(new HashSet<>());
    /**
     * Request id to running alert task, registered while the task runs so it can be looked up by
     * id.
     */
    private final Map<String, Cancellable<?>> cancelMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Static, so it is shared by every instance. Only building and registering the task is
     * serialized; the aggregation itself runs outside the lock, so concurrent requests do not wait
     * on each other's work.
     */
    private static final Object SITE_ALERT_DETAILS_LOCK = new Object();
    private final UserDefinedEntityProperties userTagStore;
    private final SitesManager sitesManager;
    private final SdfConfigManager configManager;
    private final AlertStoreManager alertStore;
    private final AlertsManager alertsManager;
    private final FlowStore snmpStore;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
    private final WanService wanService;
    private final CapacityService capacityService;
    private final FlexSearchStringDeviceResolver flexSearchStringDeviceResolver;

    @Override
    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getSiteAlertDetailDataImmediately(LiveActionUser liveActionUser,
                                                                                               String id,
                                                                                               Set<DeviceSerial> deviceSerialsToQueryFor,
                                                                                               long start,
                                                                                               long end) {
        SiteDetailsAlertAggregationTask siteDetailsAlertAggregationTask = null;
        synchronized (SITE_ALERT_DETAILS_LOCK) {
            siteDetailsAlertAggregationTask =
                    new SiteDetailsAlertAggregationTask(alertStore,
                                                        historicalDeviceInfoService,
                                                        alertsManager,
                                                        userTagStore,
                                                        sitesManager,
                                                        configManager,
                                                        new AlertsDashboardNameMappings().getTriggerNameMapping(),
                                                        deviceSerialsToQueryFor,
                                                        start,
                                                        end
                    );
            cancelMap.put(id, siteDetailsAlertAggregationTask);
        }
        // Runs outside the lock.
        List<FlexDataEntry> flexEntries = siteDetailsAlertAggregationTask.call();
        FlexFlowOptionsManager optionsManager = siteDetailsAlertAggregationTask.getFlexFlowOptionsManager();
        // The id is deregistered after the results are collected.
        cancelMap.remove(id);
        return new ImmutablePair<>(flexEntries, optionsManager);
    }

    @Override
    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getReportDeviceData(final QosReportType qosReportType,
                                                                                 final String id,
                                                                                 final Set<DeviceSerial> deviceSerialsToQueryFor,
                                                                                 final long start,
                                                                                 final long end) {
        return null;
    }

    /**
     * Returns one entry per interface of each resolved device, carrying capacity percentages and
     * the device's CPU and memory figures.
     */
    @Override
    public List<FlexDataEntry> getSiteDataImmediately(LiveActionUser liveActionUser, String id,
                                                      Set<DeviceSerial> deviceSerialsToQueryFor, long start,
                                                      long end, String flexSearchString,
                                                      Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap) {
        List<FlexDataEntry> data = new ArrayList<>();

        Map<DeviceSerial, Map<Integer, SiteInterfaceData>> siteInterfaceDataDeviceData = SnmpFilterUtils
                .getDeviceToSiteInterfaceDataMap(configManager, userTagStore,
                        historicalDeviceInfoService,
                        flexSearchStringDeviceResolver,
                        wanService,
                        capacityService,
                        flexSearchString, deviceSerialsToQueryFor, true);

        for (Map.Entry<DeviceSerial, Map<Integer, SiteInterfaceData>> deviceSerialMapEntry : siteInterfaceDataDeviceData
                .entrySet()) {
            // A cancel request is consumed when seen, so a later request reusing the same id is
            // not cancelled. Breaking returns the entries already built for earlier devices, not
            // an empty list.
            if (cancelSet.contains(id)) {
                cancelSet.remove(id);
                break;
            }
            DeviceSerial serial = deviceSerialMapEntry.getKey();
            Map<Integer, SiteInterfaceData> siteInterfaceDataMap = deviceSerialMapEntry.getValue();
            // With no map, or no entry for this device, the time filter is null.
            TimeFilter timeFilter = (deviceSerialTimeFilterMap != null) ? deviceSerialTimeFilterMap.get(serial) : null;
            // Calculate the input/output average and peak bandwidth for a device over the given timestamp range
            Map<Integer, ImmutablePair<Float, Float>> bandwidthsIn = calculateBandwidthsForMultipleInterfaces(serial,
                    siteInterfaceDataMap, start, end, InterfaceDirection.INPUT, timeFilter);
            if (cancelSet.contains(id)) {
                cancelSet.remove(id);
                break;
            }
            Map<Integer, ImmutablePair<Float, Float>> bandwidthsOut = calculateBandwidthsForMultipleInterfaces(serial,
                    siteInterfaceDataMap, start, end, InterfaceDirection.OUTPUT, timeFilter);
            if (cancelSet.contains(id)) {
                cancelSet.remove(id);
                break;
            }
            Map<String, ImmutablePair<Float, Float>> calculateCpuMemoryUsage = calculateCpuMemoryUsage(serial, start,
                    end, timeFilter);
            if (cancelSet.contains(id)) {
                cancelSet.remove(id);
                break;
            }
            // Rounded to whole numbers. With no samples in range both usage and peak are 0, the
            // same as a fully idle device.
            int cpuUsage = Math.round(calculateCpuMemoryUsage.get("CPU").getFirst());
            int cpuPeak = Math.round(calculateCpuMemoryUsage.get("CPU").getSecond());
            int memUsage = Math.round(calculateCpuMemoryUsage.get("MEMORY").getFirst());
            int memPeak = Math.round(calculateCpuMemoryUsage.get("MEMORY").getSecond());
            for (Map.Entry<Integer, SiteInterfaceData> integerSiteInterfaceDataEntry : siteInterfaceDataMap
                    .entrySet()) {
                Integer ifIndex = integerSiteInterfaceDataEntry.getKey();
                SiteInterfaceData siteInterfaceData = integerSiteInterfaceDataEntry.getValue();
                Long inputCapacity = siteInterfaceData.getInputCapacity();
                Long outputCapacity = siteInterfaceData.getOutputCapacity();
                String interfaceName = siteInterfaceData.getEntityId().getInterfaceName();
                String siteLabel = siteInterfaceData.getSiteLabel();
                String label = siteInterfaceData.getLabel();
                // -1 means no percentage was computed because the capacity is missing or not
                // positive. This also keeps the division in calculateCapacityStats away from a
                // zero capacity.
                int avgCapacityIn = -1;
                int peakCapacityIn = -1;
                int avgCapacityOut = -1;
                int peakCapacityOut = -1;
                if (inputCapacity != null && inputCapacity > 0) {
                    final ImmutablePair<Float, Float> calculateCapacityStatsIn =
                            calculateCapacityStats(inputCapacity, bandwidthsIn.get(ifIndex).getFirst(),
                                    bandwidthsIn.get(ifIndex).getSecond());
                    avgCapacityIn = Math.round(calculateCapacityStatsIn.getFirst());
                    peakCapacityIn = Math.round(calculateCapacityStatsIn.getSecond());
                }
                if (outputCapacity != null && outputCapacity > 0) {
                    final ImmutablePair<Float, Float> calculateCapacityStatsOut =
                            calculateCapacityStats(outputCapacity, bandwidthsOut.get(ifIndex).getFirst(),
                                    bandwidthsOut.get(ifIndex).getSecond());
                    avgCapacityOut = Math.round(calculateCapacityStatsOut.getFirst());
                    peakCapacityOut = Math.round(calculateCapacityStatsOut.getSecond());
                }
                data.add(QosQueryDataFlexHelper.createSiteReportFlexEntry(serial, siteLabel, interfaceName,
                        label, inputCapacity, outputCapacity, avgCapacityIn, peakCapacityIn, avgCapacityOut,
                        peakCapacityOut, cpuUsage, cpuPeak, memUsage, memPeak));
            }
        }
        return data;
    }

    /**
     * Converts bandwidths to percent of capacity, so the bandwidths must be in the same unit as
     * the capacity (kbps, as the capacity service returns). Example: capacity 10000 with average
     * 2500 and peak 12000 gives 25.0 and 120.0. The result is not capped at 100.
     */
    private ImmutablePair<Float, Float> calculateCapacityStats(long capacity, float avgBandwidth,
                                                               float peakBandwidth) {

        float avgCapacity = ((avgBandwidth / capacity) * 100);
        float percentPeakCapacity = (peakBandwidth / capacity) * 100;
        return new ImmutablePair<>(avgCapacity, percentPeakCapacity);
    }

    /**
     * Returns the WAN-tagged interfaces of applicable devices. A null argument means every
     * configured device. A null tag lookup gives an empty list.
     */
    private List<SiteInterfaceData> getSiteWanInterfaceEntityTags(Set<DeviceSerial> viewableDeviceSerials) {
        List<SiteInterfaceData> interfaces = new ArrayList<>();

        final Set<EntityId> interfaceEntityIds = userTagStore.getEntityIdsForTag(EntityTag.getWanInstance());
        if (interfaceEntityIds == null) {
            return interfaces;
        }

        Set<DeviceSerial> applicableDeviceSerials = new HashSet<>();
        if (viewableDeviceSerials == null) {
            //no restriction, return ALL interfaces
            applicableDeviceSerials.addAll(configManager.getDeviceSerials());
        } else {
            //restrict to the devices provided (e.g. the ones that the user can see)
            applicableDeviceSerials.addAll(viewableDeviceSerials);
            // Serials the config manager does not know are dropped, so a caller's set can narrow
            // the result but never widen it.
            applicableDeviceSerials.retainAll(configManager.getDeviceSerials());
        }

        for (EntityId next : interfaceEntityIds) {
            // Entities tagged WAN that are not interfaces are skipped.
            if (next instanceof InterfaceEntityId) {
                final DeviceSerial deviceSerial = ((InterfaceEntityId) next).getDeviceSerial();
                if (!applicableDeviceSerials.contains(deviceSerial)) {
                    continue;
                }
                interfaces.addAll(
                        getSiteInterfaceData(deviceSerial, Collections.singleton(((InterfaceEntityId) next).getInterfaceName())));
            }
        }

        return interfaces;
    }

    /**
     * Returns the selected interfaces of each applicable device. Devices without settings are
     * skipped.
     */
    private List<SiteInterfaceData> getInterfaceData(Set<DeviceSerial> viewableDeviceSerials) {
        List<SiteInterfaceData> interfaces = new ArrayList<>();

        final Set<DeviceSerial> applicableDeviceSerials = new HashSet<>();

        if (viewableDeviceSerials == null) {
            //no restriction, return ALL interfaces
            applicableDeviceSerials.addAll(configManager.getDeviceSerials());
        } else {
            //restrict to the devices provided (e.g. the ones that the user can see)
            applicableDeviceSerials.addAll(viewableDeviceSerials);
            // Same narrowing: only serials both viewable and known to the config manager remain.
            applicableDeviceSerials.retainAll(configManager.getDeviceSerials());
        }

        for (DeviceSerial deviceSerial : applicableDeviceSerials) {
            final DeviceSettings deviceSetting = configManager.getDeviceSettings(deviceSerial);
            if (deviceSetting != null) {
                final Set<String> interfaceNames = deviceSetting.getSelectedInterfaceNames();
                interfaces.addAll(getSiteInterfaceData(deviceSerial, interfaceNames));
            }
        }

        return interfaces;
    }

    /**
     * Builds one entry per interface name. The site comes from the device's tags and the label
     * from the interface's tags. With no tag, the site is the unspecified site and the label is
     * empty. Capacities may be null.
     */
    private List<SiteInterfaceData> getSiteInterfaceData(DeviceSerial deviceSerial,
                                                         final Collection<String> interfaceNames) {
        List<SiteInterfaceData> interfaces = new ArrayList<>();

        final DeviceEntityId id = new DeviceEntityId(deviceSerial);
        // Device tags are fetched once, outside the loop, because the site is the same for every
        // interface of the device.
        final Set<EntityTag> tags = userTagStore.getTagsForEntityId(id, true);

        for (String interfaceName : interfaceNames) {
            final InterfaceEntityId interfaceEntityId = new InterfaceEntityId(deviceSerial, interfaceName);
            String label = "";
            final Set<EntityTag> labelEntity =
                    userTagStore.getTagsForEntityId(interfaceEntityId, EntityTag.EntityTagType.LABEL);
            Iterator<EntityTag> labelIterator = labelEntity.iterator();
            // Only the first LABEL tag is used. With several, which one wins depends on the set's
            // iteration order.
            if (labelIterator.hasNext()) {
                label = labelIterator.next().getDisplayName();
            }
            final Long inputCapacity = capacityService.getInputCapacityInKbps(interfaceEntityId);
            final Long outputCapacity = capacityService.getOutputCapacityInKbps(interfaceEntityId);
            String site = SiteConstants.UNSPECIFIED_SITE.getSiteName();

            if (tags != null && !tags.isEmpty()) {
                // Likewise, the first SITE tag found is used. With several, which one wins depends
                // on the set's iteration order.
                Optional<EntityTag> foundSiteTag = tags.stream()
                                                       .filter(tag -> tag.getType() == EntityTag.EntityTagType.SITE)
                                                       .findFirst();
                if (foundSiteTag.isPresent()) {
                    site = foundSiteTag.get().getDisplayName();
                }
            }
            interfaces.add(new SiteInterfaceData(interfaceEntityId, site, label, inputCapacity, outputCapacity, ""));
        }

        return interfaces;
    }

    /**
     * Calculate the average and peak CPU usage and the average and peak memory usage of a device over the given
     * timestamp range
     */
    private Map<String, ImmutablePair<Float, Float>> calculateCpuMemoryUsage(DeviceSerial serial,
                                                                             long start, long end,
                                                                             TimeFilter timeFilter) {
        int count = 0;
        int cpuTotal = 0;
        long memUsedTotal = 0;
        long memFreeTotal = 0;
        float memPeak = 0f;
        float cpuPeak = 0f;
        try (ResourceIterator<DataRecord> recordIterator =
                     SnmpStoreQueryUtil.queryDeviceStat(
                             snmpStore, snmpStoreSchemaVersionManager,
                             Collections.singletonList(serial),
                             start,
                             end + 1)) {
            while (recordIterator.hasNext()) {
                final DataRecord record = recordIterator.next();
                // Records outside the device's time filter affect neither the averages nor the
                // peaks.
                if (!isWithinValidTimeRange(record, timeFilter)) {
                    continue;
                }
                // Each record counts as either CPU or memory, with CPU tried first. A record with
                // the CPU field never adds to the memory totals, and only CPU samples raise count.
                final ByteBuffer cpuTotalBytes = record.getFieldDataOrNull(SnmpInfoElements.CPM_CPU_TOTAL_1MIN_REV.getId());
                if (cpuTotalBytes != null) {
                    int cpuUsage = cpuTotalBytes.getInt(0);
                    // The peak starts at 0, so it never goes below 0 even if every sample is
                    // negative.
                    if (cpuUsage > cpuPeak) {
                        cpuPeak = cpuUsage;
                    }
                    cpuTotal += cpuUsage;
                    count++;
                } else if (record.hasInfoElementId(SnmpInfoElements.CISCO_MEMORY_POOL_FREE.getId())
                        || record.hasInfoElementId(SnmpInfoElements.DEVICE_MEMORY_POOL_FREE_64.getId())) {
                    // A missing free or used figure counts as 0, so that sample adds nothing to
                    // that side of the ratio.
                    long memFree =
                            MoreObjects.firstNonNull(NetFlowEntryBusinessLogic.getMemoryFreeDetails(record), 0L);
                    long memUsed =
                            MoreObjects.firstNonNull(NetFlowEntryBusinessLogic.getMemoryUsedDetails(record), 0L);
                    double percentMemUsed = 0d;
                    // An empty pool (0 used, 0 free) counts as 0% rather than dividing by zero.
                    if (memFree + memUsed > 0) {
                        percentMemUsed = (double) memUsed / (memUsed + memFree) * 100;
                    }
                    if ((float) percentMemUsed > memPeak) {
                        memPeak = (float) percentMemUsed;
                    }
                    memFreeTotal += memFree;
                    memUsedTotal += memUsed;
                }
            }
        }
        float cpuUsage = 0f;
        if (count > 0) {
            cpuUsage = (float) cpuTotal / count;
        }

        double memUsage = 0d;
        // Average memory is summed used over summed used plus free, so larger pools weigh more
        // than a mean of per-sample percentages would. For samples of 30 used/70 free and 90
        // used/10 free it gives 120/200 = 60%, while the peak is the larger per-sample value, 90%.
        if (memUsedTotal + memFreeTotal > 0) {
            memUsage = (double) memUsedTotal / (memUsedTotal + memFreeTotal) * 100;
        }
        // Both keys are always present, even with no samples. The caller reads "CPU" and "MEMORY"
        // without null checks.
        Map<String, ImmutablePair<Float, Float>> map = new HashMap<>();
        map.put("CPU", new ImmutablePair<>(cpuUsage, cpuPeak));
        map.put("MEMORY", new ImmutablePair<>((float) memUsage, memPeak));
        return map;
    }

}
