/*
 * Computes a status indicator for each selected interface of the requested devices, and can turn
 * those results into a recordset. query first builds the set of selected interface IDs from device
 * settings and the router's loaded interface info. It then hands alert-based scoring to
 * AlertStatusEntityIndicatorGenerationTask, limited to that set. When that yields results, it
 * overrides their indicators using active device-down alerts, the down or polling-disabled state
 * reported by DeviceDownOrDisabledResolverCache, and interfaces whose live status is DOWN. The
 * static createRecordset(results) writes one record per result, keyed by device serial and
 * interface name.
 */
package com.melritix.lanet.common.core.status.tasks;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.impl.RecordsetProviderImpl;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.status.EntityStatusIndicator;
import com.melritix.lanet.common.core.status.EntityStatusResult;
import com.melritix.lanet.common.core.status.EntityStatusResultUtils;
import com.melritix.lanet.common.core.status.MultipleEntityStatusResults;
import com.melritix.lanet.common.core.status.StatusAlertStore;
import com.melritix.lanet.common.core.status.entities.DeviceStatusEntityId;
import com.melritix.lanet.common.core.status.entities.DeviceStatusEntityIdExtractor;
import com.melritix.lanet.common.core.status.entities.InterfaceStatusEntityId;
import com.melritix.lanet.common.core.status.entities.InterfaceStatusEntityIdExtractor;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.rest.qos.StatusReportUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Generates {@link EntityStatusResult InterfaceStatusEntityResults} for the selected
 * devices in the specified time range for the given alert types.
 * <p>
 * A given {@link EntityStatusResult} has an ID namely a tuple of ({@link DeviceSerial},
 * interfaceName), an {@link EntityStatusIndicator}, and, optionally, a set of relevant alerts.
 */
public class InterfaceStatusEntityIndicatorGenerationTask implements StatusEntityIndicatorTask<InterfaceStatusEntityId> {

    /**
     * Field names of the recordset built below; the same constants are the keys passed to
     * RecordWriter.setFieldValue, so renaming one changes both the schema and the writes.
     */
    public static final String DEVICE_SERIAL = "DeviceSerial";
    public static final String INTERFACE_NAME = "InterfaceName";
    public static final String INTERFACE_STATUS = "InterfaceStatus";
    public static final String CONGESTION_DROPS = "CongestionDrops";

    private final SdfConfigManager sdfConfigManager;
    private final StatusAlertStore statusAlertStore;
    private final HierarchyMonitorModel hierarchyMonitorModel;

    public InterfaceStatusEntityIndicatorGenerationTask(SdfConfigManager sdfConfigManager,
                                                      StatusAlertStore statusAlertStore,
                                                      HierarchyMonitorModel hierarchyMonitorModel) {
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(statusAlertStore);
        ValidationUtils.checkNull(hierarchyMonitorModel);
        this.sdfConfigManager = sdfConfigManager;
        this.statusAlertStore = statusAlertStore;
        this.hierarchyMonitorModel = hierarchyMonitorModel;
    }

    @Override
    public MultipleEntityStatusResults<InterfaceStatusEntityId> query(Set<AlertIdentifierType> enabledAlertTypes, Set<DeviceSerial> deviceSerials, TimeRange timeRange) {
        ValidationUtils.checkNull(enabledAlertTypes);
        ValidationUtils.checkNull(deviceSerials);
        ValidationUtils.checkNull(timeRange);
        // Computed once per call and captured by both lambdas below, so the delegate works only
        // with interfaces that are selected in the device settings and, where known, loaded on the
        // router.
        final Set<InterfaceStatusEntityId> interfaceStatusEntityIds = createSelectedInterfaceStatusEntityIds(deviceSerials, sdfConfigManager, hierarchyMonitorModel);
        // Both lambdas ignore their queriedDeviceSerials argument: one returns the precomputed ID
        // set, the other a membership test on that same set.
        AlertStatusEntityIndicatorGenerationTask<InterfaceStatusEntityId> task = new AlertStatusEntityIndicatorGenerationTask<>(
            statusAlertStore,
            new InterfaceStatusEntityIdExtractor(),
            queriedDeviceSerials -> interfaceStatusEntityIds,
            queriedDeviceSerials -> interfaceStatusEntityIds::contains
        );
        MultipleEntityStatusResults<InterfaceStatusEntityId> interfaceResults = task.query(enabledAlertTypes, deviceSerials, timeRange);
        // With no results there is nothing to override, so the delegate's result is returned as is
        // and none of the lookups below run.
        if (!interfaceResults.getResults().isEmpty()) {
            Map<DeviceSerial, List<AlertDto<?>>> deviceDownAlertsMap = new HashMap<>();
            // Device-down alerts are fetched only when that alert type is enabled; otherwise the
            // map stays empty and the first override branch below can never fire.
            if (enabledAlertTypes.contains(AlertIdentifierType.DEVICE_DOWN)) {
                DeviceDownAlertQueryTask deviceDownTask = new DeviceDownAlertQueryTask(statusAlertStore);
                deviceDownAlertsMap.putAll(deviceDownTask.getDeviceDownAlerts(deviceSerials));
            }
            // Built for every requested serial, before checking whether any override applies,
            // because the skip test below needs its containsDownOrDisabledDevices answer.
            DeviceDownOrDisabledResolverCache deviceInfoCache = new DeviceDownOrDisabledResolverCache(hierarchyMonitorModel, deviceSerials);
            Set<InterfaceStatusEntityId> currentlyDownInterfaces = new HashSet<>();
            // Covers every interface the hierarchy model reports for each device, not only
            // selected ones; extra entries do no harm because the set is only probed with result
            // IDs.
            for (DeviceSerial deviceSerial : deviceSerials) {
                List<InterfaceMonitorModel> interfacesForRouter = hierarchyMonitorModel.getInterfacesForRouter(deviceSerial);
                for (InterfaceMonitorModel interfaceMonitorModel : interfacesForRouter) {
                    if (QosNodeStatus.DOWN.equals(interfaceMonitorModel.getTrueStatus())) {
                        currentlyDownInterfaces.add(new InterfaceStatusEntityId(deviceSerial, interfaceMonitorModel.getName()));
                    }
                }
            }
            // By De Morgan, re-evaluation is skipped only when there are no device-down alerts, no
            // down or disabled devices and no down interfaces; in that case the original results
            // are returned.
            if (!(deviceDownAlertsMap.isEmpty() && !deviceInfoCache.containsDownOrDisabledDevices() && currentlyDownInterfaces.isEmpty())) {
                List<EntityStatusResult<InterfaceStatusEntityId>> reEvaluatedResults = new ArrayList<>();
                for (EntityStatusResult<InterfaceStatusEntityId> singleInterfaceResult : interfaceResults.getResults()) {
                    InterfaceStatusEntityId statusEntityId = singleInterfaceResult.getStatusEntityId();
                    DeviceSerial deviceSerial = statusEntityId.getIdentifier().getFirst();
                    List<AlertDto<?>> deviceDownAlerts = deviceDownAlertsMap.get(statusEntityId.getIdentifier().getFirst());
                    // Order of precedence: a severe device-down alert beats cache state, a down
                    // device beats polling-disabled, and that beats a down interface. For example,
                    // a device with a severe DEVICE_DOWN alert and a down interface gives
                    // NOT_APPLICABLE carrying the device alerts.
                    if (deviceDownAlerts != null && !deviceDownAlerts.isEmpty() && deviceDownAlerts.stream().anyMatch(EntityStatusResultUtils.SEVERE_ALERT_PREDICATE)) {
                        // The device-down alerts come first in the combined list, followed by the
                        // interface's own contributing alerts.
                        ImmutableListBuilder<AlertDto<?>> allAlerts = new ImmutableListBuilder<>(deviceDownAlerts);
                        allAlerts.addAll(singleInterfaceResult.getContributingAlerts());
                        reEvaluatedResults.add(new EntityStatusResult<>(singleInterfaceResult.getStatusEntityId(), EntityStatusIndicator.NOT_APPLICABLE, allAlerts.freeze()));
                    } else if (deviceInfoCache.containsDownDevice(deviceSerial)) {
                        // Unlike the alert branch, this keeps the result's existing alerts and
                        // changes only the overall status.
                        reEvaluatedResults.add(singleInterfaceResult.modifiedOverallStatus(EntityStatusIndicator.NOT_APPLICABLE));
                    } else if (deviceInfoCache.containsPollingDisabledDevice(deviceSerial)) {
                        reEvaluatedResults.add(singleInterfaceResult.modifiedOverallStatus(EntityStatusIndicator.POLLING_DISABLED));
                    } else if (currentlyDownInterfaces.contains(statusEntityId)) {
                        reEvaluatedResults.add(singleInterfaceResult.modifiedOverallStatus(EntityStatusIndicator.NOT_APPLICABLE));
                    } else {
                        // An interface with no override keeps its delegate result untouched.
                        reEvaluatedResults.add(singleInterfaceResult);
                    }
                }
                return new MultipleEntityStatusResults<>(reEvaluatedResults);
            }
        }
        return interfaceResults;
    }

    /**
     * Helper that groups active DEVICE_DOWN alerts by device serial.
     */
    private static class DeviceDownAlertQueryTask {

        private final StatusAlertStore statusAlertStore;

        private DeviceDownAlertQueryTask(StatusAlertStore statusAlertStore) {
            ValidationUtils.checkNull(statusAlertStore);
            this.statusAlertStore = statusAlertStore;
        }

        /**
         * Uses only currently active alerts and takes no time range; alerts whose device ID can't
         * be extracted, or whose serial wasn't requested, are dropped. An empty serial set returns
         * an empty map without querying the store.
         */
        public Map<DeviceSerial, List<AlertDto<?>>> getDeviceDownAlerts(Set<DeviceSerial> deviceSerials) {
            ValidationUtils.checkNull(deviceSerials);
            if (deviceSerials.isEmpty()) {
                return Collections.emptyMap();
            }
            List<AlertDto<?>> deviceDownAlerts = statusAlertStore.getActiveStatusAlerts(Collections.singleton(AlertIdentifierType.DEVICE_DOWN));
            final DeviceStatusEntityIdExtractor extractor = new DeviceStatusEntityIdExtractor();
            Map<DeviceSerial, List<AlertDto<?>>> deviceToDownAlerts = new HashMap<>();
            for (AlertDto<?> deviceDownAlert : deviceDownAlerts) {
                DeviceStatusEntityId deviceId = extractor.extract(deviceDownAlert);
                if (deviceId != null) {
                    if (deviceSerials.contains(deviceId.getIdentifier())) {
                        // Lists are created only when an alert matches, so every list in the
                        // returned map is non-empty.
                        List<AlertDto<?>> alertDtos = deviceToDownAlerts.computeIfAbsent(deviceId.getIdentifier(), serial -> new ArrayList<>());
                        alertDtos.add(deviceDownAlert);
                    }
                }
            }
            return deviceToDownAlerts;
        }
    }

    /**
     * Declares the serial and interface-name key columns plus two status columns, with a composite
     * ascending primary index over serial then interface name.
     */
    private static Recordset createRecordset() {
        RecordsetProviderImpl instance = RecordsetProviderImpl.getInstance();
        Recordset recordset = instance.createRecordset();
        recordset.addField(new FieldDef(DEVICE_SERIAL, "DeviceSerial"));
        recordset.addField(new FieldDef(INTERFACE_NAME, "string"));
        recordset.addField(new FieldDef(INTERFACE_STATUS, "StatusIndicator", true));
        recordset.addField(new FieldDef(CONGESTION_DROPS, "StatusIndicator", true));
        recordset.setPrimaryIndex(IndexDef.createAscendingIndex("deviceInterfaceIndex", Arrays.asList(DEVICE_SERIAL, INTERFACE_NAME), true));
        return recordset;
    }

    /**
     * Every field outside the primary index, here INTERFACE_STATUS and CONGESTION_DROPS, is
     * registered with the "max" aggregation; the two key fields are not aggregated.
     */
    private static RecordWriter createRecordWriter(Recordset recordset) {
        ValidationUtils.checkNull(recordset);
        Recordset.AggregatingRecordsetAppenderBuilder aggregatingAppender = recordset.createAggregatingAppender();
        IndexDef primaryIndex = recordset.getPrimaryIndex();
        List<String> fieldNames = recordset.getFieldNames();
        for (String fieldName : fieldNames) {
            if (!primaryIndex.containsField(fieldName)) {
                aggregatingAppender = aggregatingAppender.aggField("max", fieldName);
            }
        }
        return aggregatingAppender.build();
    }

    /**
     * Writes one record per result through the aggregating appender, setting all four fields
     * before each commit.
     */
    public static Recordset createRecordset(MultipleEntityStatusResults<InterfaceStatusEntityId> results) {
        ValidationUtils.checkNull(results);
        Recordset recordset = createRecordset();
        RecordWriter recordWriter = createRecordWriter(recordset);
        for (EntityStatusResult<InterfaceStatusEntityId> result : results.getResults()) {
            recordWriter.setFieldValue(DEVICE_SERIAL, result.getStatusEntityId().getIdentifier().getFirst());
            recordWriter.setFieldValue(INTERFACE_NAME, result.getStatusEntityId().getIdentifier().getSecond());
            recordWriter.setFieldValue(INTERFACE_STATUS, result.getOverallStatus());
            // The congestion-drops column is derived from the whole result by StatusReportUtils
            // with flag true, while the site task passes false.
            recordWriter.setFieldValue(CONGESTION_DROPS, StatusReportUtils.getCongestionDrops(result, true));
            recordWriter.commit();
        }
        return recordset;
    }

    /**
     * A device with no settings contributes no IDs. When its router or interface configuration is
     * missing, every selected name is kept unfiltered.
     */
    public static Set<InterfaceStatusEntityId> createSelectedInterfaceStatusEntityIds(Set<DeviceSerial> deviceSerials,
                                                                                      SdfConfigManager configManager,
                                                                                      HierarchyMonitorModel hierarchyMonitorModel) {
        ValidationUtils.checkNull(deviceSerials);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(hierarchyMonitorModel);
        Set<InterfaceStatusEntityId> interfaceStatusEntityIds = new HashSet<>();
        for (DeviceSerial deviceSerial : deviceSerials) {
            DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
            if (deviceSettings != null) {
                RouterMonitorModel router = hierarchyMonitorModel.getRouter(deviceSerial);
                // When the router's interface configuration is loaded, keep only the selected
                // interfaces that the router actually knows about.
                Set<String> selectedInterfaceNames = new HashSet<>(deviceSettings.getSelectedInterfaceNames());
                // The filter is skipped unless both the router and its interface configuration are
                // present, so a router still loading keeps all selected names.
                if (router != null && router.getInterfaceConfiguration() != null) {
                    final Set<String> loadedSelectedInterfaceNames = router.getInterfaceInfoMap().values().stream()
                        .map(InterfaceInfo::getInterfaceName)
                        .collect(Collectors.toSet());
                    // Example: selected {eth0, eth1} and router interfaces {eth0, eth2} leave
                    // {eth0}. The HashSet copy above means retainAll changes only the local set,
                    // never the collection from the settings.
                    selectedInterfaceNames.retainAll(loadedSelectedInterfaceNames);
                }
                for (String selectedInterfaceName : selectedInterfaceNames) {
                    interfaceStatusEntityIds.add(new InterfaceStatusEntityId(deviceSerial, selectedInterfaceName));
                }
            }
        }
        return interfaceStatusEntityIds;
    }
}
