package com.melritix.lanet.server.core.qos;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.recordset.Recordset;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardNameMappings;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdUtils;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.core.tech.alerts.task.AlertsByApplicationAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.AlertsByDeviceAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.AlertsByInterfaceAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.AlertsUtilizationBySiteAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.InterfaceStatusAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.SiteAlertAggregationTask;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;
import com.melritix.lanet.server.core.tech.snmp.store.util.SnmpFilterUtils;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs each dashboard query synchronously on the calling thread. The caller's id is used to
 * register the running task for cancellation, or to poll for a cancel request during the bandwidth
 * loops that precede a task.
 */
public class QosQueryEngineImpl implements QosQueryEngine {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Static, so site-alert task setup is serialized across all instances of this class, not just
     * within one.
     */
    private static final Object SITE_ALERT_DETAILS_LOCK = new Object();

    private final UserDefinedEntityProperties userTagStore;
    private final SitesManager sitesManager;
    private final SdfConfigManager configManager;
    private final AlertStoreManager alertStore;
    private final AlertsManager alertsManager;
    private final FlowStore snmpStore;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final HierarchyMonitorModel hierarchyModel;
    private final GroupService groupService;
    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
    private final WanService wanService;
    private final CapacityService capacityService;
    private final FlexSearchStringDeviceResolver flexSearchStringDeviceResolver;

    /**
     * Ids whose in-progress bandwidth loop should stop. An id is removed as soon as a loop sees
     * it, so one cancel request stops one run. Synchronized because requests and cancels arrive on
     * different threads.
     */
    private final Set<String> cancelSet = Collections.synchronizedSet(new HashSet<>());
    /**
     * The running task for each request id, present only while that task's call() is executing.
     */
    private final Map<String, Cancellable<?>> cancelMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Builds per-interface bandwidth and capacity figures for the devices matching the search
     * string. It then passes them to the interface status task together with the sets of
     * interfaces the search string allows.
     */
    @Override
    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getInterfaceStatusDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end, String flexSearchString) {
        // Keyed by device, then by ifIndex. The bandwidth and filter maps below cover only the
        // interfaces returned here.
        Map<DeviceSerial, Map<Integer, SiteInterfaceData>> deviceToSiteInterfaceData = SnmpFilterUtils.getDeviceToSiteInterfaceDataMap(
                configManager, userTagStore, historicalDeviceInfoService, flexSearchStringDeviceResolver, wanService, capacityService,
                flexSearchString, deviceSerialsToQueryFor, false);

        Map<DeviceSerial, Map<String, Pair<Float, Float>>> deviceInterfaceBwMap = new HashMap<>();
        Map<DeviceSerial, Map<String, Pair<Float, Float>>> deviceInterfaceCapacityMap = new HashMap<>();
        for (Map.Entry<DeviceSerial, Map<Integer, SiteInterfaceData>> deviceSiteInterfaceDataEntry : deviceToSiteInterfaceData.entrySet()) {
            DeviceSerial deviceSerial = deviceSiteInterfaceDataEntry.getKey();
            Map<Integer, SiteInterfaceData> ifIndexSiteInterfaceData = deviceSiteInterfaceDataEntry.getValue();
            Map<Integer, ImmutablePair<Float, Float>> interfaceBandwidthsIn =
                    calculateBandwidthsForMultipleInterfaces(deviceSerial, ifIndexSiteInterfaceData, start, end, InterfaceDirection.INPUT, null);
            Map<Integer, ImmutablePair<Float, Float>> interfaceBandwidthsOut =
                    calculateBandwidthsForMultipleInterfaces(deviceSerial, ifIndexSiteInterfaceData, start, end, InterfaceDirection.OUTPUT, null);
            // Every device gets a bandwidth entry, even one with no interfaces. The capacity map
            // only gets a device once one of its interfaces has a positive capacity.
            deviceInterfaceBwMap.put(deviceSerial, new HashMap<String, Pair<Float, Float>>());
            Map<String, Pair<Float, Float>> interfaceBwMap = deviceInterfaceBwMap.get(deviceSerial);

            for (Map.Entry<Integer, SiteInterfaceData> ifIndexSiteInterfaceDataEntry : ifIndexSiteInterfaceData.entrySet()) {
                Integer ifIndex = ifIndexSiteInterfaceDataEntry.getKey();
                SiteInterfaceData siteInterfaceData = ifIndexSiteInterfaceDataEntry.getValue();
                String ifName = siteInterfaceData.getEntityId().getInterfaceName();

                ImmutablePair<Float, Float> ifBandwidthIn = interfaceBandwidthsIn.get(ifIndex);
                ImmutablePair<Float, Float> ifBandwidthOut = interfaceBandwidthsOut.get(ifIndex);
                // Keyed by interface name, so two ifIndexes with the same name on one device leave
                // only the last one. Both bandwidth maps must hold an entry for every ifIndex
                // listed for the device, or this line throws.
                interfaceBwMap.put(ifName, new ImmutablePair<>(ifBandwidthIn.getFirst(), ifBandwidthOut.getFirst()));

                Long inputCapacity = siteInterfaceData.getInputCapacity();
                Long outputCapacity = siteInterfaceData.getOutputCapacity();

                Float avgCapacityIn = null;
                Float avgCapacityOut = null;

                // A null, zero or negative capacity leaves that direction's value null. No
                // division by an unset capacity is attempted.
                if (inputCapacity != null && inputCapacity > 0) {
                    // Only the first value of the capacity stats is kept for interface status. The
                    // utilization methods below keep the second.
                    ImmutablePair<Float, Float> calculateCapacityStatsIn = calculateCapacityStats(inputCapacity, ifBandwidthIn.getFirst(), ifBandwidthIn.getSecond());
                    avgCapacityIn = calculateCapacityStatsIn.getFirst();
                }

                if (outputCapacity != null && outputCapacity > 0) {

                    ImmutablePair<Float, Float> calculateCapacityStatsOut = calculateCapacityStats(outputCapacity, ifBandwidthOut.getFirst(), ifBandwidthOut.getSecond());
                    avgCapacityOut = calculateCapacityStatsOut.getFirst();
                }
                // An interface with neither direction set is left out of the capacity map
                // entirely, rather than stored as a pair of nulls.
                if (avgCapacityIn != null || avgCapacityOut != null) {
                    if (!deviceInterfaceCapacityMap.containsKey(deviceSerial)) {
                        deviceInterfaceCapacityMap.put(deviceSerial, new HashMap<>());
                    }
                    Map<String, Pair<Float, Float>> interfaceValuesMap = deviceInterfaceCapacityMap.get(deviceSerial);
                    interfaceValuesMap.put(ifName, new ImmutablePair<>(avgCapacityIn, avgCapacityOut));
                }
            }
        }

        // Create a map of DeviceSerials to the set of if-indexes for that device that are allowed to query for the interface status,
        // based on the FlexSearchString filter set in the widget.
        Map<DeviceSerial, Set<Integer>> serialToIfIndexMap = new HashMap<>();

        // With no search string, both filter maps stay empty and the task gets no per-interface
        // restriction from here.
        if (flexSearchString != null && !flexSearchString.isEmpty()) {
            deviceToSiteInterfaceData.forEach((key, value) -> serialToIfIndexMap.put(key, value.keySet()));
        }

        // Create a map of DeviceSerials to the set of if-names for that device that are allowed to query for the interface status,
        // based on the FlexSearchString filter set in the widget.
        Map<DeviceSerial, Set<String>> serialToIfNameMap = new HashMap<>();

        if (flexSearchString != null && !flexSearchString.isEmpty()) {
            deviceToSiteInterfaceData.forEach((key, value) -> serialToIfNameMap.put(key, value.values().stream()
                    .map(siteInterfaceData -> siteInterfaceData.getEntityId().getInterfaceName())
                    .collect(Collectors.toSet())));
        }

        InterfaceStatusAggregationTask aggregationTask = new InterfaceStatusAggregationTask(alertStore, historicalDeviceInfoService,
                alertsManager, userTagStore, configManager, hierarchyModel, capacityService, groupService, deviceSerialsToQueryFor, start,
                end, deviceInterfaceBwMap, deviceInterfaceCapacityMap, serialToIfIndexMap, serialToIfNameMap);

        // Registered only for the duration of call(), so a cancel by id reaches this task only
        // while it runs.
        cancelMap.put(id, aggregationTask);
        List<FlexDataEntry> flexEntries = aggregationTask.call();
        FlexFlowOptionsManager optionsManager = aggregationTask.getFlexFlowOptionsManager();
        cancelMap.remove(id);
        return new ImmutablePair<>(flexEntries, optionsManager);
    }

    @Override
    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getAlertsByApplicationDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {
        AlertsByApplicationAggregationTask aggregationTask = new AlertsByApplicationAggregationTask(
                snmpStore, alertStore, historicalDeviceInfoService, alertsManager, configManager,
                hierarchyModel, deviceSerialsToQueryFor, start, end);
        cancelMap.put(id, aggregationTask);
        List<FlexDataEntry> flexEntries = aggregationTask.call();
        FlexFlowOptionsManager optionsManager = aggregationTask.getFlexFlowOptionsManager();
        cancelMap.remove(id);
        return new ImmutablePair<>(flexEntries, optionsManager);
    }

    /**
     * Computes, per site label, the highest peak utilization of any WAN interface at that site in
     * each direction, then hands those maxima to the site aggregation task. Returns null if
     * cancelled before the task starts.
     */
    @Override
    public Recordset getAlertsUtilizationBySiteDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {
        boolean isCancelled = false;
        Map<String, Float> truePeakCapacityIn = new HashMap<>();
        Map<String, Float> truePeakCapacityOut = new HashMap<>();
        List<SiteInterfaceData> interfaceEntitys = getSiteWanInterfaceEntityTags(deviceSerialsToQueryFor);
        for (SiteInterfaceData interfaceStats : interfaceEntitys) {
            // Checked before each interface and again after each bandwidth query, so a cancel
            // stops the loop without waiting for the remaining interfaces.
            if (cancelSet.contains(id)) {
                cancelSet.remove(id);
                isCancelled = true;
                break;
            }

            String siteLabel = interfaceStats.getSiteLabel();
            Long inputCapacity = interfaceStats.getInputCapacity();
            Long outputCapacity = interfaceStats.getOutputCapacity();

            DeviceSerial serial = interfaceStats.getEntityId().getDeviceSerial();
            String interfaceName = interfaceStats.getEntityId().getInterfaceName();
            InterfaceId interfaceId = new InterfaceId(serial, interfaceName);
            Long ifSpeedBps = InvalidIfSpeedThresholdUtils.getIfSpeedOrNull(interfaceId, historicalDeviceInfoService);
            // A missing interface speed is not an error. The null speed is passed on to the
            // bandwidth calculation.
            if (ifSpeedBps == null) {
                LOGGER.warn("Interface speed not found for " + interfaceId + ". Rate limiting will not be used for getAlertsUtilizationBySiteDataImmediately().");
            }

            Float peakCapacityIn = null;
            Float peakCapacityOut = null;
            // A direction with a null or non-positive capacity contributes nothing. A site whose
            // interfaces all lack capacity in a direction has no entry in that direction's map.
            if (inputCapacity != null && inputCapacity > 0) {
                ImmutablePair<Float, Float> bandwidthsIn = calculateBandwidths(serial, interfaceName, start, end, InterfaceDirection.INPUT, ifSpeedBps);
                if (cancelSet.contains(id)) {
                    cancelSet.remove(id);
                    isCancelled = true;
                    break;
                }
                ImmutablePair<Float, Float> calculateCapacityStatsIn = calculateCapacityStats(inputCapacity, bandwidthsIn.getFirst(), bandwidthsIn.getSecond());
                peakCapacityIn = calculateCapacityStatsIn.getSecond();
                // The first interface seen sets the site's value, and later ones only raise it.
                // For example, peaks of 40 and 75 at one site leave 75.
                if (!truePeakCapacityIn.containsKey(siteLabel)) {
                    truePeakCapacityIn.put(siteLabel, peakCapacityIn);
                } else {
                    truePeakCapacityIn.put(siteLabel, Math.max(truePeakCapacityIn.get(siteLabel), peakCapacityIn));
                }
            }

            if (outputCapacity != null && outputCapacity > 0) {
                ImmutablePair<Float, Float> bandwidthsOut = calculateBandwidths(serial, interfaceName, start, end, InterfaceDirection.OUTPUT, ifSpeedBps);
                if (cancelSet.contains(id)) {
                    cancelSet.remove(id);
                    isCancelled = true;
                    break;
                }
                ImmutablePair<Float, Float> calculateCapacityStatsOut = calculateCapacityStats(outputCapacity, bandwidthsOut.getFirst(), bandwidthsOut.getSecond());
                peakCapacityOut = calculateCapacityStatsOut.getSecond();
                if (!truePeakCapacityOut.containsKey(siteLabel)) {
                    truePeakCapacityOut.put(siteLabel, peakCapacityOut);
                } else {
                    truePeakCapacityOut.put(siteLabel, Math.max(truePeakCapacityOut.get(siteLabel), peakCapacityOut));
                }
            }
        }
        // Callers must handle a null result. Site maxima gathered so far are discarded.
        if (isCancelled) return null;
        AlertsUtilizationBySiteAggregationTask siteAlertAggregationTask = new AlertsUtilizationBySiteAggregationTask(
                snmpStore, snmpStoreSchemaVersionManager, userTagStore,
                configManager, hierarchyModel, deviceSerialsToQueryFor, start, end,
                truePeakCapacityIn, truePeakCapacityOut);
        // From here on a cancel goes through the registered task, not through cancelSet.
        cancelMap.put(id, siteAlertAggregationTask);
        Recordset results = siteAlertAggregationTask.call();
        cancelMap.remove(id);
        return results;
    }

    @Override
    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getAlertsByDeviceDataImmediately(LiveActionUser liveActionUser,
                                                                                              String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {

        AlertsByDeviceAggregationTask alertsByDeviceAggregationTask = new AlertsByDeviceAggregationTask(
                alertStore, historicalDeviceInfoService, alertsManager, configManager,
                hierarchyModel, deviceSerialsToQueryFor, start, end);
        cancelMap.put(id, alertsByDeviceAggregationTask);
        List<FlexDataEntry> flexEntries = alertsByDeviceAggregationTask.call();
        FlexFlowOptionsManager optionsManager = alertsByDeviceAggregationTask.getFlexFlowOptionsManager();
        cancelMap.remove(id);
        return new ImmutablePair<>(flexEntries, optionsManager);
    }

    /**
     * Collects peak utilization per device and interface name and passes it to the interface task.
     * The task is queried directly and never registered in cancelMap.
     */
    @Override
    public Recordset getAlertsByInterfaceDataImmediately(LiveActionUser liveActionUser,
                                                         String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {
        boolean isCancelled = false;
        Map<DeviceSerial, Map<String, Pair<Float, Float>>> peakUtilizationValues = new HashMap<>();
        List<SiteInterfaceData> interfaceEntitys = getInterfaceData(deviceSerialsToQueryFor);
        for (SiteInterfaceData interfaceStats : interfaceEntitys) {
            // Same cancel polling as the site utilization loop: before each interface and after
            // each bandwidth query.
            if (cancelSet.contains(id)) {
                cancelSet.remove(id);
                isCancelled = true;
                break;
            }

            Long inputCapacity = interfaceStats.getInputCapacity();
            Long outputCapacity = interfaceStats.getOutputCapacity();

            DeviceSerial serial = interfaceStats.getEntityId().getDeviceSerial();
            String interfaceName = interfaceStats.getEntityId().getInterfaceName();
            InterfaceId interfaceId = new InterfaceId(serial, interfaceName);
            Long ifSpeedBps = InvalidIfSpeedThresholdUtils.getIfSpeedOrNull(interfaceId, historicalDeviceInfoService);
            if (ifSpeedBps == null) {
                LOGGER.warn("Interface speed not found for " + interfaceId + ". Rate limiting will not be used for getAlertsUtilizationBySiteDataImmediately().");
            }

            Float peakCapacityIn = null;
            Float peakCapacityOut = null;
            if (inputCapacity != null && inputCapacity > 0) {
                ImmutablePair<Float, Float> bandwidthsIn = calculateBandwidths(serial, interfaceName, start, end, InterfaceDirection.INPUT, ifSpeedBps);
                if (cancelSet.contains(id)) {
                    cancelSet.remove(id);
                    isCancelled = true;
                    break;
                }
                ImmutablePair<Float, Float> calculateCapacityStatsIn = calculateCapacityStats(inputCapacity, bandwidthsIn.getFirst(), bandwidthsIn.getSecond());
                peakCapacityIn = calculateCapacityStatsIn.getSecond();
            }

            if (outputCapacity != null && outputCapacity > 0) {
                ImmutablePair<Float, Float> bandwidthsOut = calculateBandwidths(serial, interfaceName, start, end, InterfaceDirection.OUTPUT, ifSpeedBps);
                if (cancelSet.contains(id)) {
                    cancelSet.remove(id);
                    isCancelled = true;
                    break;
                }
                ImmutablePair<Float, Float> calculateCapacityStatsOut = calculateCapacityStats(outputCapacity, bandwidthsOut.getFirst(), bandwidthsOut.getSecond());
                peakCapacityOut = calculateCapacityStatsOut.getSecond();
            }

            // Every interface that completes the loop gets an entry, even when both directions
            // lack capacity and the pair holds two nulls.
            if (!peakUtilizationValues.containsKey(serial)) {
                peakUtilizationValues.put(serial, new HashMap<>());
            }
            Map<String, Pair<Float, Float>> interfaceValuesMap = peakUtilizationValues.get(serial);
            // A second interface with the same name on the same device replaces the first entry.
            interfaceValuesMap.put(interfaceName, new ImmutablePair<>(peakCapacityIn, peakCapacityOut));
        }

        AlertsByInterfaceAggregationTask task = new AlertsByInterfaceAggregationTask(
                snmpStore, snmpStoreSchemaVersionManager, historicalDeviceInfoService, hierarchyModel, configManager, peakUtilizationValues);
        return task.query(deviceSerialsToQueryFor, new TimeRange(start, end));
    }

    @Override
    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getSiteAlertDataImmediately(LiveActionUser liveActionUser,
                                                                                         String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {

        SiteAlertAggregationTask siteAlertAggregationTask = null;
        // Only construction and registration happen under the lock. The query itself runs outside
        // it, so concurrent site-alert requests do not wait on each other's queries.
        synchronized (SITE_ALERT_DETAILS_LOCK) {
            siteAlertAggregationTask = new SiteAlertAggregationTask(
                    alertStore, historicalDeviceInfoService, alertsManager, userTagStore, sitesManager, configManager,
                    new AlertsDashboardNameMappings().getTriggerNameMapping(),
                    deviceSerialsToQueryFor, start, end);
            cancelMap.put(id, siteAlertAggregationTask);
        }

        List<FlexDataEntry> flexEntries = siteAlertAggregationTask.call();
        FlexFlowOptionsManager optionsManager = siteAlertAggregationTask.getFlexFlowOptionsManager();
        cancelMap.remove(id);

        return new ImmutablePair<>(flexEntries, optionsManager);
    }

}
