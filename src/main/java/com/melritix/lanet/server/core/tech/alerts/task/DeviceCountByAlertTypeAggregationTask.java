/*
 * Counts alerts per device for a dashboard and turns the counts into one flex record per device.
 * Each alert passed to aggregateData adds one to its device's entry count. If the alert's trigger
 * group maps to a field in the output template, it also adds one to that field.
 * parseAggregatedData then writes, per device, the serial, the total alert count, the device's
 * status priority and each per-type count, and it adds zero-count rows for queried devices that
 * had no alerts. Values are added by position, so the column order built in createOutputTemplate
 * must match the order in which values are appended.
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

public class DeviceCountByAlertTypeAggregationTask extends NxDashboardAggregationTask<DeviceSerial> {

    /**
     * Maps a trigger group to the field that counts alerts of that group; alerts whose group is
     * absent from the map only raise the total count.
     */
    private final Map<TriggerGroup, InfoElementId> triggerGroupToFieldType = new HashMap<>();
    /**
     * Per-type count fields. The same list drives the template columns, the sum definition and the
     * values written per row, which keeps all three in step.
     */
    private final List<InfoElement<UnsignedLong>> aggregatedFieldTypes = new ArrayList<>();

    public DeviceCountByAlertTypeAggregationTask(AlertStoreManager alertStore,
                                                 HistoricalDeviceInfoService historicalService,
                                                 AlertsManager alertsManager,
                                                 SdfConfigManager configManager,
                                                 HierarchyMonitorModel hierarchyModel,
                                                 Set<DeviceSerial> viewableDeviceSerials, long startTime, long endTime) {
        super(alertStore, historicalService, alertsManager, configManager, hierarchyModel, viewableDeviceSerials, startTime, endTime, Collections.emptyMap());

        triggerGroupToFieldType.putAll(AlertsDashboardNameMappings.getTriggerGroupInfoElementIdMap());

        aggregatedFieldTypes.addAll(Arrays.asList(SnmpInfoElements.LIVEACTION_DEVICE_CPUMEM_ALERTS ));
    }

    @Override
    protected Template createOutputTemplate() {
        // Column order is serial, total count, status priority, then one column per aggregated
        // field; parseAggregatedData appends values in exactly this order.
        Template.Builder templateBuilder = new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.DEVICE_SERIAL)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_STATUS_MAPPED);
        for (InfoElement<UnsignedLong> infoElement : aggregatedFieldTypes) {
            templateBuilder.addFieldWithMaxLength(infoElement);
        }
        return templateBuilder.build();
    }

    @Override
    protected void aggregateData(final FlexIntervalDataImpl runningAggregate,
                                 final TriggerDescriptor triggerDescriptor) {
        InfoElementId aggregatedInfoElementId = triggerGroupToFieldType.get(triggerDescriptor.getGroup());

        // An alert whose group has no mapping, or maps to a field not in the output template, adds
        // to no per-type field and only raises the entry count below.
        if(aggregatedInfoElementId != null && getOutputTemplate().hasInfoElementId(aggregatedInfoElementId)) {
            runningAggregate.aggregate(aggregatedInfoElementId, 1);
        }
        // Counted for every alert, so the entry count is the device's total number of alerts.
        // Example: three alerts, two of them in a group mapped to an aggregated field, give an
        // entry count of 3 and a field sum of 2.
        runningAggregate.addEntryCount();
    }

    @Override
    protected List<FlexDataEntry> parseAggregatedData(Map<DeviceSerial, FlexIntervalDataImpl> aggregateData) {
        List<FlexDataEntry> entries = new ArrayList<>();
        Set<DeviceSerial> foundDeviceSerials = new HashSet<>();
        for (Map.Entry<DeviceSerial, FlexIntervalDataImpl> aggregateDataEntry : aggregateData.entrySet()) {
            DeviceSerial deviceSerial = aggregateDataEntry.getKey();
            foundDeviceSerials.add(deviceSerial);
            // The device's total number of alerts, written into the total flows column.
            long entryCount = aggregateDataEntry.getValue().getEntryCount();
            List<Object> entryValues = new ArrayList<>();
            entryValues.add(deviceSerial.getSerialString());
            entryValues.add(new UnsignedLong(entryCount));
            // Devices that have alert data carry their looked-up status priority, as do devices
            // without data below.
            entryValues.add(new UnsignedInteger(getDeviceStatus(deviceSerial).getPriority()));

            for (InfoElement<UnsignedLong> infoElement : aggregatedFieldTypes) {
                // A field that no alert of this device touched has no aggregated value, so zero is
                // written in place of null.
                Long aggregatedValue = aggregateDataEntry.getValue().getAggregatedValue(infoElement.getId());
                if (aggregatedValue == null) {
                    aggregatedValue = 0L;
                }
                entryValues.add(new UnsignedLong(aggregatedValue));
            }

            // Entries that createEntry returns as null are left out of the result.
            FlexDataEntry entry = createEntry(deviceSerial, entryValues);
            if(entry != null) {
                entries.add(entry);
            }

        }

        // A queried device with no alerts in the aggregate still gets a row with its status,
        // unless createEntry returns null for it.
        Set<DeviceSerial> allDeviceSerials = new HashSet<>(getDevicesSerialsToQueryFor());
        for (DeviceSerial deviceSerial : allDeviceSerials) {
            if (!foundDeviceSerials.contains(deviceSerial)) {
                StatusIndicator status = getDeviceStatus(deviceSerial);
                List<Object> emptyEntryValues = new ArrayList<>();
                emptyEntryValues.add(deviceSerial.getSerialString());
                emptyEntryValues.add(new UnsignedLong(0L)); // The count should be zero since we didn't find any data records for this.
                emptyEntryValues.add(new UnsignedInteger(status.getPriority()));

                // One zero per aggregated field keeps the row the same width as the template.
                for (int i = 0; i < aggregatedFieldTypes.size(); i++) {
                    emptyEntryValues.add(new UnsignedLong(0L));
                }
                FlexDataEntry emptyEntry = createEntry(deviceSerial, emptyEntryValues);

                if(emptyEntry != null) {
                    entries.add(emptyEntry);
                }
            }
        }
        return entries;
    }

    @Override
    protected DeviceSerial createKey(Sample<String, DeviceSerial, DataRecord> sample) {
        // The sample's band is the device serial, so alerts are grouped per device.
        return sample.getBand();
    }

    @Override
    protected FlexAggregationAlgorithmDefinition createAggregationDefinition() {
        final FlexAggregationAlgorithmDefinition.Builder flexAggDefBuilder = FlexAggregationAlgorithmDefinition.builder();
        for (InfoElement<UnsignedLong> pair : aggregatedFieldTypes) {
            // SUM turns the ones added in aggregateData into a count per field.
            flexAggDefBuilder.addOrUpdateAggregationMethod(pair.getId(), FlexAggregationAlgorithms.SUM);
        }
        return flexAggDefBuilder.build();
    }
}
