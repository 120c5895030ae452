/*
 * Collects flow options records for a set of devices over the window from endTime - 1 to endTime,
 * and groups them by exporter and options type. The constructor resolves which devices and options
 * types to query. call() streams the options records from the flow store, and each record that
 * matches a requested type goes into a FlowOptionsUniqueContainer for its exporter and type.
 * cancel() sets a flag that is checked before the query and before each record, so a cancelled run
 * returns whatever it has collected so far.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsType;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsTypeManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowOptionsTypeEntryMatcher;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsDevicesQueryResult;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsUniqueContainer;
import com.melritix.lanet.node.distribution.flow.RawFlowStoreSchemaManager;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFDevicesOptionsQueryTask implements Cancellable<FlowOptionsDevicesQueryResult> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Static and shared by every task. Each new container receives this configuration and the
     * shared processor.
     */
    private static final FlexFlowTemplateConfiguration CONFIGURATION = new FlexFlowTemplateConfigurationManager().getFlexFlowTemplateConfiguration("ALL");
    private static final FlexFlowTemplateFieldProcessing PROCESSOR = new FlexFlowTemplateFieldProcessing();
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);

    private final FlowStore flowStore;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final long endTime;
    private final ImmutableSet<DeviceSerial> deviceSerials;
    private final ImmutableSet<ExporterId> exporterIds;
    private final ImmutableSet<FlowOptionsType> flowOptionsTypes;

    public NFDevicesOptionsQueryTask(FlowStore flowStore,
                                     HistoricalDeviceInfoService historicalDeviceInfoService,
                                     long endTime,
                                     Set<DeviceSerial> deviceSerials,
                                     Set<FlowOptionsType> flowOptionsTypes) {
        ValidationUtils.checkNull(flowStore);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(deviceSerials);
        ValidationUtils.checkNull(flowOptionsTypes);

        this.flowStore = flowStore;
        // Must be assigned before getDevicesToQuery runs, because that method reads it when the
        // device set is empty or includes all devices.
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.endTime = endTime;


        this.deviceSerials = getDevicesToQuery(deviceSerials);
        // Exporter ids are derived one-to-one from the resolved device serials and limit the store
        // query path below.
        this.exporterIds = this.deviceSerials.stream()
                .map(ExporterId::fromDeviceSerial)
                .collect(ImmutableCollectors.toImmutableSet());

        // An empty type set means every type known to the default FlowOptionsTypeManager.
        if (flowOptionsTypes.isEmpty()) {
            this.flowOptionsTypes = CollectionUtils.toImmutableSet(FlowOptionsTypeManager.DEFAULT_INSTANCE.getFlowTechnologyTypes());
        } else {
            this.flowOptionsTypes = CollectionUtils.toImmutableSet(flowOptionsTypes);
        }
    }

    @Override
    public void cancel() {
        isCancelled.set(true);
    }

    @Override
    public FlowOptionsDevicesQueryResult call() throws Exception {
        Map<ExporterId, Map<FlowOptionsType, FlowOptionsUniqueContainer>> devicesOptionsTypesMap = new HashMap<>();
        if (!isCancelled.get()) {
            FlowOptionsTypeEntryMatcher entryMatcher = new FlowOptionsTypeEntryMatcher(this.flowOptionsTypes, null);

            // Cached options records are included along with the records in the time window.
            FlowStoreQueryParams queryParams = new FlowStoreQueryParams().setTimeRange(endTime - 1L, endTime)
                    .setIncludeCachedOptionsRecords(true);
            // When no exporter ids were resolved, the query path is left unset.
            if (!this.exporterIds.isEmpty()) {
                queryParams.setQueryPath(RawFlowStoreSchemaManager.resolveQueryPathForDevicesAsExporterIds(this.exporterIds));
            }

            try (ResourceIterator<DataRecord> flowRecords = this.flowStore.queryOptionsRecords(queryParams)) {
                // Cancellation is checked before each record, so the loop can stop partway with a
                // partial map.
                while (flowRecords.hasNext() && !isCancelled.get()) {
                    DataRecord dataRecord = flowRecords.next();
                    NetFlowEntry optionsRecordEntry = new FlexFlowEntryFlowRecordImpl(dataRecord);

                    FlexDataRecord flexDataRecord = optionsRecordEntry.getFlexDataRecord();
                    FlowOptionsType<?> flowOptionsType = entryMatcher.getType(flexDataRecord);
                    // A null type means the record matches none of the requested options types.
                    if (flowOptionsType == null) {
                        //Entry matches none of the requested options types; skip it.
                        continue;
                    }

                    ExporterId exporterId = dataRecord.getExporterId();
                    // The inner map and container are created lazily, on the first matching record
                    // for each exporter and type.
                    Map<FlowOptionsType, FlowOptionsUniqueContainer> exporterIdOptionsTypeMap = devicesOptionsTypesMap.computeIfAbsent(exporterId, ei -> new HashMap<>());
                    FlowOptionsUniqueContainer flowOptionsUniqueContainer = exporterIdOptionsTypeMap.computeIfAbsent(flowOptionsType,
                            fot -> new FlowOptionsUniqueContainer(fot, PROCESSOR, CONFIGURATION));


                    // put the entry in the unique map
                    flowOptionsUniqueContainer.put(optionsRecordEntry);
                }
            } catch (Exception e) {
                LOGGER.error("An exception occurred while querying for options records.", e);
            }
        }
        // Returns an empty result when the task was cancelled before the query started.
        return FlowOptionsDevicesQueryResult.fromExporterIdMap(devicesOptionsTypesMap);
    }

    /**
     * Returns the given device serials when the set is not empty and does not contain ALL_DEVICES_SERIAL.
     * Otherwise, it returns all historical device serials.
     *
     * @param deviceSerials the device serials.
     * @return the device serials to query.
     */
    private ImmutableSet<DeviceSerial> getDevicesToQuery(Set<DeviceSerial> deviceSerials) {
        // A set holding ALL_DEVICES_SERIAL is replaced entirely, so {ALL_DEVICES_SERIAL, d1}
        // yields all historical serials. {d1, d2} is kept as given.
        ValidationUtils.checkNull(deviceSerials);
        if (!deviceSerials.isEmpty() && !deviceSerials.stream().anyMatch(deviceSerial -> ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerial))) {
            return CollectionUtils.toImmutableSet(deviceSerials);
        }
        return CollectionUtils.toImmutableSet(this.historicalDeviceInfoService.getAllHistoricalDeviceSerials());
    }
}
