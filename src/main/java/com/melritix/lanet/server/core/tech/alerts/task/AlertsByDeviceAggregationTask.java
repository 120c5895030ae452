/*
 * Counts alerts per device for an alerts dashboard, split across six counter columns. createKey
 * groups samples by their band, the device serial. aggregateData assigns each alert to one
 * category: the interface, congestion and application checks come first, then the trigger group's
 * mapped column, with "other" as the final fallback. parseAggregatedData emits one row per device,
 * led by the device's status priority. It also adds all-zero rows for queried devices that had no
 * alerts.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.epic.Sample;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardNameMappings;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlertsByDeviceAggregationTask extends NxDashboardAggregationTask<DeviceSerial> {

    private final Map<TriggerGroup, InfoElementId> triggerGroupToFieldType = new HashMap<>();
    /**
     * The counter columns; their order fixes both the template columns and the order of values in
     * parseAggregatedData.
     */
    private final List<InfoElement<UnsignedLong>> aggregatedFieldTypes = new ArrayList<>();

    public AlertsByDeviceAggregationTask(
        final AlertStoreManager alertStore,
        final HistoricalDeviceInfoService historicalService,
        final AlertsManager alertsManager,
        final SdfConfigManager configManager,
        final HierarchyMonitorModel hierarchyModel,
        final Set<DeviceSerial> viewableDeviceSerials,
        final long startTime,
        final long endTime
    ) {
        super(alertStore, historicalService, alertsManager, configManager, hierarchyModel, viewableDeviceSerials, startTime, endTime, Collections.emptyMap());
        triggerGroupToFieldType.putAll(AlertsDashboardNameMappings.getTriggerGroupInfoElementIdMap());
        aggregatedFieldTypes.addAll(
            Arrays.asList(
                SnmpInfoElements.LIVEACTION_DEVICE_CPUMEM_ALERTS,
                SnmpInfoElements.LIVEACTION_INTERFACE_DOWN_ALERTS,
                SnmpInfoElements.LIVEACTION_INTERFACE_ERRORS_ALERTS,
                SnmpInfoElements.LIVEACTION_CONGESTION_DROPS,
                SnmpInfoElements.LIVEACTION_AVC_MEDIANET_ALERTS,
                SnmpInfoElements.LIVEACTION_ALERT_OTHER
            )
        );
    }

    @Override
    protected Template createOutputTemplate() {
        // The first column holds the device status priority; one unsigned counter follows for each
        // element in aggregatedFieldTypes.
        Template.Builder templateBuilder = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_STATUS_MAPPED);
        for (final InfoElement<UnsignedLong> infoElement : aggregatedFieldTypes) {
            templateBuilder.addFieldWithMaxLength(infoElement);
        }
        return templateBuilder.build();
    }

    @Override
    protected void aggregateData(final FlexIntervalDataImpl runningAggregate, final TriggerDescriptor triggerDescriptor) {
        final TriggerGroup group = triggerDescriptor.getGroup();
        // check for specific alert types before the more general alert type
        if (isInterfaceErrorAlert(triggerDescriptor)) {
            runningAggregate.aggregate(SnmpInfoElements.LIVEACTION_INTERFACE_ERRORS_ALERTS.getId(), 1L);
        } else if (isInterfaceDownAlert(triggerDescriptor)) {
            runningAggregate.aggregate(SnmpInfoElements.LIVEACTION_INTERFACE_DOWN_ALERTS.getId(), 1L);
        } else if (isCongestionDropAlert(triggerDescriptor)) {
            runningAggregate.aggregate(SnmpInfoElements.LIVEACTION_CONGESTION_DROPS.getId(), 1L);
        } else if (isApplicationPerformanceAlert(group)) {
            runningAggregate.aggregate(SnmpInfoElements.LIVEACTION_AVC_MEDIANET_ALERTS.getId(), 1L);
        } else {
            InfoElementId aggregatedInfoElementId = triggerGroupToFieldType.get(group);
            // The group's mapped column is used only if it is one of the summed counters; for
            // example, a group that maps to an element outside aggregatedFieldTypes, or to no
            // element at all, is counted under the "other" column.
            if (aggregatedInfoElementId != null && getCachedAggregationDefinition().getInfoElementIds().contains(aggregatedInfoElementId)) {
                runningAggregate.aggregate(aggregatedInfoElementId, 1L);
            } else {
                runningAggregate.aggregate(SnmpInfoElements.LIVEACTION_ALERT_OTHER.getId(), 1L);
            }
        }
        // The entry count rises once per alert, whatever category it was counted in.
        runningAggregate.addEntryCount();
    }

    @Override
    protected List<FlexDataEntry> parseAggregatedData(final Map<DeviceSerial, FlexIntervalDataImpl> aggregateData) {
        final List<FlexDataEntry> entries = new ArrayList<>();
        final Set<DeviceSerial> foundDeviceSerials = new HashSet<>();
        for (final Map.Entry<DeviceSerial, FlexIntervalDataImpl> aggregateDataEntry : aggregateData.entrySet()) {
            final DeviceSerial deviceSerial = aggregateDataEntry.getKey();
            final List<Object> entryValues = new ArrayList<>();
            // The status priority is looked up per device and placed in the first column.
            entryValues.add(new UnsignedInteger(getDeviceStatus(deviceSerial).getPriority()));
            for (final InfoElement<UnsignedLong> infoElement : aggregatedFieldTypes) {
                // A device whose alerts never reached this category returns null, and 0 is written
                // instead so that the row keeps the full column count.
                Long aggregatedValue = aggregateDataEntry.getValue().getAggregatedValue(infoElement.getId());
                if (aggregatedValue == null) {
                    aggregatedValue = 0L;
                }
                entryValues.add(new UnsignedLong(aggregatedValue));
            }
            FlexDataEntry entry = createEntry(deviceSerial, entryValues);
            if (entry != null) {
                entries.add(entry);
                foundDeviceSerials.add(deviceSerial);
            }
        }
        // Devices that were queried but produced no alerts still get a row, provided createEntry
        // accepts it.
        final Set<DeviceSerial> allDeviceSerials = new HashSet<>(getDevicesSerialsToQueryFor());
        for (final DeviceSerial deviceSerial : allDeviceSerials) {
            if (!foundDeviceSerials.contains(deviceSerial)) {
                // Add dummy data for the device
                List<Object> emptyEntryValues = new ArrayList<>();
                emptyEntryValues.add(new UnsignedInteger(getDeviceStatus(deviceSerial).getPriority()));
                // One zero is added per counter column; six counters give six zeros, matching the
                // seven-column template together with the status.
                for (int i = aggregatedFieldTypes.size(); i > 0; i--) {
                    emptyEntryValues.add(new UnsignedLong(0L));
                }
                FlexDataEntry emptyEntry = createEntry(deviceSerial, emptyEntryValues);
                if (emptyEntry != null) {
                    entries.add(emptyEntry);
                    foundDeviceSerials.add(deviceSerial);
                }
            }
        }
        return entries;
    }

    @Override
    protected DeviceSerial createKey(final Sample<String, DeviceSerial, DataRecord> sample) {
        // The sample's band is the device serial, so each device's alerts aggregate into one row.
        return sample.getBand();
    }

    @Override
    protected FlexAggregationAlgorithmDefinition createAggregationDefinition() {
        // Every counter column is summed across the alerts of a device.
        FlexAggregationAlgorithmDefinition.Builder flexAggDefBuilder = FlexAggregationAlgorithmDefinition.builder();
        for (final InfoElement<UnsignedLong> pair : aggregatedFieldTypes) {
            flexAggDefBuilder.addOrUpdateAggregationMethod(pair.getId(), FlexAggregationAlgorithms.SUM);
        }
        return flexAggDefBuilder.build();
    }

}
