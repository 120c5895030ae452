/*
 * Counts application-performance alerts per application for an alerts dashboard. getRecordFilter
 * limits the alert query to triggers in the application-performance group. createKey turns each
 * alert sample into an application name, using an id-to-name map that is read from NBAR options
 * records once per device and then cached. aggregateData adds one per alert to a single counter,
 * which createAggregationDefinition sums. parseAggregatedData then builds one row per application
 * in the column order set by createOutputTemplate: the name first, then the counters.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.log.Log4jMsgLoggers;
import com.melritix.commons.log.MsgLogger;
import com.melritix.epic.Sample;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardNameMappings;
import com.melritix.lanet.commons.core.alerts.store.AlertQueryType;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.alert.store.AlertQueryFilter;
import com.melritix.lanet.commons.core.tech.alert.store.AlertStoreSchemaManager;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.filter.RecordFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredInfoElementSetsFilter;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertsByApplicationAggregationTask extends NxDashboardAggregationTask<String> {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Throttled so that alerts missing an application id do not flood the log; the message takes
     * the alert id, or a placeholder when the id itself cannot be read.
     */
    private static final MsgLogger NO_APP_ID_FOUND = Log4jMsgLoggers.createThrottled(LOGGER, Level.WARN, "No application id found for alert %1$s", 1000L);
    /**
     * Rows here are keyed by application rather than by device, so every output entry is created
     * with this one empty serial.
     */
    private static final DeviceSerial EMPTY_DEVICE_SERIAL = new DeviceSerial("");

    /**
     * The alert store's underlying flow store, queried directly for the NBAR options records that
     * map application ids to names.
     */
    private final FlowStore rawAlertStore;
    private final Map<TriggerGroup, InfoElementId> triggerGroupToFieldType = new HashMap<>();
    /**
     * The counter columns; their order fixes both the template columns and the order of values in
     * parseAggregatedData.
     */
    private final List<InfoElement<UnsignedLong>> aggregatedFieldTypes = new ArrayList<>();

    /**
     * Per-device cache from raw application-id bytes to trimmed application names, filled on the
     * first sample seen from each device and kept for the life of this task.
     */
    private final Map<DeviceSerial, Map<ByteBuffer, String>> appIdToNameMap; //FIXME that map is never reset.

    public AlertsByApplicationAggregationTask(
        final FlowStore snmpStore,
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
        rawAlertStore = alertStore.getFlowStore();
        triggerGroupToFieldType.putAll(AlertsDashboardNameMappings.getTriggerGroupInfoElementIdMap());
        aggregatedFieldTypes.addAll(
            Arrays.asList(
                SnmpInfoElements.LIVEACTION_AVC_MEDIANET_ALERTS
            )
        );
        appIdToNameMap = new HashMap<>();
    }

    @Override
    protected Template createOutputTemplate() {
        // The output row starts with the application name; one unsigned counter follows for each
        // element in aggregatedFieldTypes.
        Template.Builder templateBuilder = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME);
        for (final InfoElement<UnsignedLong> infoElement : aggregatedFieldTypes) {
            templateBuilder.addFieldWithMaxLength(infoElement);
        }
        return templateBuilder.build();
    }

    @Override
    protected void aggregateData(final FlexIntervalDataImpl runningAggregate, final TriggerDescriptor triggerDescriptor) {
        final TriggerGroup group = triggerDescriptor.getGroup();
        // Alerts from any other trigger group add nothing, so a key built from them gets no count.
        if (isApplicationPerformanceAlert(group)) {
            // Adding 1 per alert under SUM yields the number of application-performance alerts for
            // each application key.
            runningAggregate.aggregate(SnmpInfoElements.LIVEACTION_AVC_MEDIANET_ALERTS.getId(), 1L);
        }
    }

    @Override
    protected List<FlexDataEntry> parseAggregatedData(final Map<String, FlexIntervalDataImpl> aggregateData) {
        final List<FlexDataEntry> entries = new ArrayList<>();
        final Set<String> foundApplications = new HashSet<>();
        for (final Map.Entry<String, FlexIntervalDataImpl> aggregateDataEntry : aggregateData.entrySet()) {
            final String applicationName = aggregateDataEntry.getKey();
            final List<Object> entryValues = new ArrayList<>();
            entryValues.add(applicationName);
            for (final InfoElement<UnsignedLong> infoElement : aggregatedFieldTypes) {
                // A key whose interval never aggregated this element returns null, and 0 is
                // written instead so that every row has the full column count.
                Long aggregatedValue = aggregateDataEntry.getValue().getAggregatedValue(infoElement.getId());
                if (aggregatedValue == null) {
                    aggregatedValue = 0L;
                }
                entryValues.add(new UnsignedLong(aggregatedValue));
            }
            // A null result from createEntry drops the row, and the application is then not
            // recorded as found.
            FlexDataEntry entry = createEntry(EMPTY_DEVICE_SERIAL, entryValues);
            if (entry != null) {
                entries.add(entry);
                foundApplications.add(applicationName);
            }
        }
        return entries;
    }

    @Override
    protected String createKey(final Sample<String, DeviceSerial, DataRecord> sample) {
        DeviceSerial deviceSerial = sample.getBand();
        // The first sample from a device triggers one options-record query over the task's time
        // range; later samples from that device reuse the stored map, even when it is empty.
        if (!appIdToNameMap.containsKey(deviceSerial)) {
            Map<ByteBuffer, String> alertStoreOptionsRecords = getAlertStoreOptionsRecords(Arrays.asList(deviceSerial), getStartTime(), getEndTime());
            appIdToNameMap.put(deviceSerial, alertStoreOptionsRecords);
        }
        Map<ByteBuffer, String> applicationIdToNameMap = appIdToNameMap.get(deviceSerial);
        DataRecord dataRecord = sample.getValue();
        // if this is False then there was no NBAR logs associated with the trigger
        if (!dataRecord.hasInfoElementId(SnmpInfoElements.APPLICATION_ID.getId())) {
            try {
                // The alert id is logged so that the missing application id can be traced to its
                // trigger.
                String triggerName = dataRecord.readFieldValue(SnmpInfoElements.ALERT_ID);
                NO_APP_ID_FOUND.log(triggerName);
            } catch (InvalidDataException | NoSuchFieldException e) {
                NO_APP_ID_FOUND.log("Unknown trigger/alert");
            }
            // Alerts without an application id produce no key.
            return null;
        } else {
            try {
                ByteBuffer applicationIdByteBuffer = dataRecord.readFieldValue(SnmpInfoElements.APPLICATION_ID);
                // The leading four bytes read as an int are used only as the fallback label when
                // the id has no cached name, so an unmapped id 42 becomes the key "42".
                final int applicationId = applicationIdByteBuffer.getInt(0);
                final String applicationName = applicationIdToNameMap.get(applicationIdByteBuffer);
                if (applicationName != null) {
                    return applicationName;
                } else {
                    return String.valueOf(applicationId);
                }
            } catch (InvalidDataException | NoSuchFieldException e) {
                // A read failure is logged and the sample falls through to a null key.
                LOGGER.error("Unable to create application string for key", e);
            }
            return null;
        }
    }

    @Override
    protected FlexAggregationAlgorithmDefinition createAggregationDefinition() {
        // Every counter column is summed across the samples that share a key.
        FlexAggregationAlgorithmDefinition.Builder flexAggDefBuilder = FlexAggregationAlgorithmDefinition.builder();
        for (final InfoElement<UnsignedLong> pair : aggregatedFieldTypes) {
            flexAggDefBuilder.addOrUpdateAggregationMethod(pair.getId(), FlexAggregationAlgorithms.SUM);
        }
        return flexAggDefBuilder.build();
    }

    @Override
    protected RecordFilter getRecordFilter() {
        // Filters by alert type only, with the list of matching trigger id strings; the third
        // argument is passed as null.
        List<AlertQueryType> queryTypes = new ArrayList<>();
        queryTypes.add(AlertQueryType.TYPE);
        // Scans every Triggers constant and keeps the ids of those in the application-performance
        // group.
        List<Triggers> triggers = Arrays.asList(Triggers.values());
        List<String> triggerNames = triggers.stream()
            .filter(trigger -> isApplicationPerformanceAlert(trigger.getGroup()))
            .map(trigger -> trigger.getId().getIdString())
            .collect(Collectors.toList());
        AlertQueryFilter filter = new AlertQueryFilter(queryTypes, triggerNames, null);
        return filter;
    }

    /**
     * Get the application names associated to the application ids of the given devices
     *
     * @param serials The device serials to query
     * @param start   The start time
     * @param end     The end time
     * @return Map containing a key value pair for the applicationId and applicationName
     */
    private Map<ByteBuffer, String> getAlertStoreOptionsRecords(
        final List<DeviceSerial> serials,
        final long start,
        final long end
    ) {
        // Only options-record templates carrying both the application id and the application name
        // match this filter.
        List<Collection<InfoElementId>> templateSet = new ArrayList<>();
        final List<InfoElementId> nbarOptionsInfoElements = Arrays.asList(
            SnmpInfoElements.APPLICATION_ID.getId(),
            SnmpInfoElements.APPLICATION_NAME.getId());
        templateSet.add(nbarOptionsInfoElements);
        final TemplateFilter templateFilter = new RequiredInfoElementSetsFilter(templateSet);

        long actualStart = start;
        long actualEnd = end;
        // In createKey this is always called with a single serial, so the path covers one device.
        final QueryPath queryPath = AlertStoreSchemaManager.resolveQueryPathForDevices(serials);
        try {
            // Asks the store where the newest matching options records end; if it knows, the query
            // window shrinks to the last unit before that point (end 5000 gives range 4999 to
            // 5000) instead of the whole task range.
            final Long queryPacketRangeEnd = rawAlertStore.queryPacketRangeEnd(
                new FlowStoreQueryParams()
                    .setQueryPath(queryPath)
                    .setTemplateFilter(templateFilter)
                    .setIncludeCachedOptionsRecords(true)
            );
            if (queryPacketRangeEnd != null) {
                actualEnd = queryPacketRangeEnd;
                actualStart = actualEnd - 1;
            }
        } catch (FlowStoreException ignored) {
        }

        // The clock is only read when debug logging is on; otherwise 0 is stored and never used.
        final long debugExecutionTaskStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        LOGGER.printf(Level.DEBUG, "startTime: %tc, endTime: %tc", actualStart, actualEnd);

        // The iterator holds store resources, so the finally block below disposes of it on every
        // path.
        final ResourceIterator<DataRecord>dataRecordIterator =
            rawAlertStore.queryOptionsRecords(
                new FlowStoreQueryParams()
                    .setQueryPath(queryPath)
                    .setTimeRange(actualStart, actualEnd)
                    .setTemplateFilter(templateFilter)
                    .setIncludeCachedOptionsRecords(true));

        int count = 0;
        int duplicateCount = 0;
        Map<ByteBuffer, String> appIdToName = new HashMap<>();
        try {
            while(dataRecordIterator.hasNext()) {
                DataRecord next = dataRecordIterator.next();
                ByteBuffer appId = next.readFieldValue(SnmpInfoElements.APPLICATION_ID);
                String name = next.readFieldValue(SnmpInfoElements.APPLICATION_NAME);
                // A repeated id is counted for the debug log, and the later record's name replaces
                // the earlier one.
                if( appIdToName.containsKey(appId)){
                    duplicateCount ++;
                }
                appIdToName.put(appId, name.trim());
                count ++;
            }
        }catch(InvalidDataException|NoSuchFieldException e) {
            LOGGER.error("Unable to read application information from options record", e);
        }finally {
            dataRecordIterator.dispose();
        }
        LOGGER.debug("Processed {} entries with {} duplicates", count, duplicateCount);

        // The supplier defers the elapsed-time subtraction so that it runs only when debug output
        // is actually written.
        LOGGER.debug("task execution time: \t{} ms", () -> System.currentTimeMillis() - debugExecutionTaskStartTime);

        return appIdToName;
    }

}
