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
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.rest.qos.StatusReportUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Generates {@link MultipleEntityStatusResults} objects and {@link Recordset} objects for device status.
 */
public class DeviceStatusEntityIndicatorGenerationTask implements StatusEntityIndicatorTask<DeviceStatusEntityId> {

    /**
     * These constants serve as both the recordset field names and the setFieldValue keys, so one
     * name here must match in both places.
     */
    public static final String DEVICE_SERIAL = "DeviceSerial";
    public static final String DEVICE_STATUS = "DeviceStatus";
    public static final String DEVICE_REACHABILITY = "DeviceReachability";
    public static final String DEVICE_CPU_MEMORY = "DeviceCpuMemory";

    private final StatusAlertStore statusAlertStore;
    private final HierarchyMonitorModel hierarchyMonitorModel;

    /**
     * @param statusAlertStore
     *         (required, non-<code>null</code>) alert store to use for the generation of status results
     * @param hierarchyMonitorModel
     *         (required, non-<code>null</code>) hierarchy monitor model used to know if a device is down or disabled
     */
    public DeviceStatusEntityIndicatorGenerationTask(StatusAlertStore statusAlertStore,
                                                     HierarchyMonitorModel hierarchyMonitorModel) {
        ValidationUtils.checkNull(statusAlertStore);
        ValidationUtils.checkNull(hierarchyMonitorModel);
        this.statusAlertStore = statusAlertStore;
        this.hierarchyMonitorModel = hierarchyMonitorModel;
    }

    @Override
    public MultipleEntityStatusResults<DeviceStatusEntityId> query(Set<AlertIdentifierType> enabledAlertTypes,
                                                                   Set<DeviceSerial> deviceSerials,
                                                                   TimeRange timeRange) {
        ValidationUtils.checkNull(enabledAlertTypes);
        ValidationUtils.checkNull(deviceSerials);
        ValidationUtils.checkNull(timeRange);

        //1.  Create the raw device notification-generator task
        final StatusEntityIndicatorTask<DeviceStatusEntityId> task = new AlertStatusEntityIndicatorGenerationTask<>(statusAlertStore,
                                                                                                                    new DeviceStatusEntityIdExtractor(),
                                                                                                                    (queriedDeviceSerials) -> queriedDeviceSerials.stream().map(DeviceStatusEntityId::new).collect(Collectors.toSet()),
                                                                                                                    (queriedDeviceSerials) -> (deviceEntityId) -> queriedDeviceSerials.contains(deviceEntityId.getIdentifier())
        );
        final MultipleEntityStatusResults<DeviceStatusEntityId> deviceResults = task.query(enabledAlertTypes, deviceSerials, timeRange);

        //2.  Re-evaluate the results using the devices' down/disabled state.
        if (!deviceResults.getResults().isEmpty()) {

            // The cache covers exactly the queried serials, so every result below can be looked up
            // in it.
            final DeviceDownOrDisabledResolverCache deviceInfoCache = new DeviceDownOrDisabledResolverCache(hierarchyMonitorModel, deviceSerials);

            // The output keeps the same size and order as the aggregated results. Only the overall
            // status may change.
            final ImmutableListBuilder<EntityStatusResult<DeviceStatusEntityId>> reEvaluatedResults = new ImmutableListBuilder<>(deviceResults.getResults().size());
            for (EntityStatusResult<DeviceStatusEntityId> singleDeviceResult : deviceResults.getResults()) {

                final DeviceSerial deviceSerial = singleDeviceResult.getStatusEntityId().getIdentifier();
                // The down check runs first. A device that is down but has no device-down alert is
                // reported as not applicable. A down device that does have that alert is not
                // inactive, because the cache puts a serial in at most one set, so it falls
                // through to case 3 and keeps its aggregated status.
                if (deviceInfoCache.containsDownDevice(deviceSerial) && !EntityStatusResultUtils.containsDeviceDownAlert(singleDeviceResult)) {

                    //  Case 1: Device is actually down, BUT the result holds no device down alert - the status is not applicable.
                    reEvaluatedResults.add(singleDeviceResult.modifiedOverallStatus(EntityStatusIndicator.NOT_APPLICABLE));
                } else if (deviceInfoCache.containsPollingDisabledDevice(deviceSerial)) {

                    //  Case 2: Polling Disabled cases, takes the cue from the hierarchy monitor model.
                    reEvaluatedResults.add(singleDeviceResult.modifiedOverallStatus(EntityStatusIndicator.POLLING_DISABLED));
                } else {
                    //  Case 3: Return the result as it was computed from the aggregator
                    reEvaluatedResults.add(singleDeviceResult);
                }
            }

            //  Return re-evaluated results, if any were part of the original set
            return new MultipleEntityStatusResults<>(reEvaluatedResults.freeze());
        }

        return deviceResults;
    }

    /**
     * Creates an empty device status recordset.
     *
     * @return recordset
     */
    private static Recordset createRecordset() {
        final RecordsetProviderImpl provider = RecordsetProviderImpl.getInstance();

        final Recordset recordset = provider.createRecordset();
        recordset.addField(new FieldDef(DEVICE_SERIAL, "DeviceSerial"));
        recordset.addField(new FieldDef(DEVICE_STATUS, "StatusIndicator", true));
        recordset.addField(new FieldDef(DEVICE_REACHABILITY, "StatusIndicator"));
        recordset.addField(new FieldDef(DEVICE_CPU_MEMORY, "StatusIndicator"));

        // The unique ascending index on the serial makes each device a single row.
        recordset.setPrimaryIndex(IndexDef.createAscendingIndex("deviceSerialIndex", Collections.singletonList(DEVICE_SERIAL), true));

        return recordset;
    }

    /**
     * Creates the recordset appender that builds the recordset.
     *
     * @param recordset
     *         recordset
     * @return record writer
     */
    private static RecordWriter createRecordWriter(final Recordset recordset) {
        ValidationUtils.checkNull(recordset);
        // Every field outside the primary index is combined with "max". If the same serial is
        // committed twice, its status columns merge into their maximum instead of producing a
        // second row.
        Recordset.AggregatingRecordsetAppenderBuilder recordsetAppenderBuilder = recordset.createAggregatingAppender();

        IndexDef primaryIndex = recordset.getPrimaryIndex();

        List<String> fieldNames = recordset.getFieldNames();
        for (String fieldName : fieldNames) {
            if (!primaryIndex.containsField(fieldName)) {
                recordsetAppenderBuilder = recordsetAppenderBuilder.aggField("max", fieldName);
            }
        }

        return recordsetAppenderBuilder.build();
    }

    /**
     * Creates a recordset from the given device status results.
     *
     * @param deviceResults
     *         (required, non-<code>null</code>) the device status results
     * @return a recordset with just device-level QoS status data.
     */
    public static Recordset createRecordset(MultipleEntityStatusResults<DeviceStatusEntityId> deviceResults) {
        ValidationUtils.checkNull(deviceResults);
        // Builds the empty schema with the serial index. The aggregating writer below reads that
        // index, so the index has to exist before the writer is created.
        Recordset recordset = createRecordset();
        RecordWriter recordWriter = createRecordWriter(recordset);
        for (EntityStatusResult<DeviceStatusEntityId> result : deviceResults.getResults()) {
            recordWriter.setFieldValue(DEVICE_SERIAL, result.getStatusEntityId().getIdentifier());
            recordWriter.setFieldValue(DEVICE_STATUS, result.getOverallStatus());
            recordWriter.setFieldValue(DEVICE_REACHABILITY, StatusReportUtils.getDeviceDownStatus(result));
            recordWriter.setFieldValue(DEVICE_CPU_MEMORY, StatusReportUtils.getCpuOrMemoryStatus(result, true));
            // Each commit appends one device row, or merges into an existing row for the same
            // serial.
            recordWriter.commit();
        }
        return recordset;
    }
}
