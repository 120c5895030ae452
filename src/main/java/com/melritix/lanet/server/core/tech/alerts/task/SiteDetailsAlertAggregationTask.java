/*
 * Counts positive alerts over a time range, grouped by site, trigger group and alert name, and
 * returns one flex record per group holding its count. The constructor fixes the device list,
 * numbers the sites, and builds the key builder and a sum-based aggregation definition. call then
 * streams alerts from the alert store, builds a key for each alert and tallies entries per key.
 * Afterwards it appends each count to its key record and registers id-to-name mappers for the site
 * and alert-name fields. getFlexFlowOptionsManager therefore holds those mappers only after call,
 * and cancel, which may come from another thread, ends the stream early.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Sample;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardNameMappings;
import com.melritix.lanet.commons.core.alerts.store.AlertQueryType;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.alert.store.AlertQueryFilter;
import com.melritix.lanet.commons.core.tech.alert.store.AlertStoreSchemaManager;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.NFStoreIterable;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreUtils;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SiteDetailsAlertAggregationTask implements Cancellable<List<FlexDataEntry>> {

    private final static Logger LOGGER = LogManager.getLogger();
    /**
     * Name of the unspecified site. The key builder falls back to it for devices with no site tag,
     * and it is given the highest site index.
     */
    public final static String UNSPECIFIED = SiteConstants.UNSPECIFIED_SITE.getSiteName();

    /**
     * Set by cancel and read before each sample in call; atomic, so a cancel made on another
     * thread is seen.
     */
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);
    private final AlertStoreManager alertStore;
    private final SdfConfigManager configManager;
    private final Map<String, InfoElementId> triggerNameMapping = new HashMap<>();
    /**
     * Maps each site name to its index. It is shared with the key builder and reversed into an
     * options mapper at the end of call.
     */
    private final Map<String, Integer> siteIndexMap = new HashMap<>();
    private final long startTime;
    private final long endTime;
    private final List<DeviceSerial> devicesSerialsToQueryFor;
    private final SiteDetailsAlertAggregationKeyImpl alertSiteAggregationKey;
    /**
     * Holds per-key counts from completed calls. call fills a local map first and copies it in
     * here only at the end.
     */
    private HashMap<FlexDataEntry, FlexIntervalDataImpl> aggregateData = new HashMap<>();
    /**
     * List returned by call. Entries are appended to it, so the list grows with each call on the
     * same instance.
     */
    private final List<FlexDataEntry> flexDataEntries = new ArrayList<>();
    private final FlexFlowOptionsManager flexFlowOptionsManager = new FlexFlowOptionsManager();
    private final FlexAggregationAlgorithmDefinition flexAggregationDefinition;
    private final HistoricalDeviceInfoService historicalService;
    private final AlertsManager alertsManager;

    /**
     * Output record layout: the three key fields in the key builder's order, then the total count.
     * call appends the count as a long after the key bytes, so this layout must stay in step with
     * the key template.
     */
    private static final Template TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addField(SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_DEVICE_SITE_MAPPED.getId()), Integer.valueOf(4))
            .addField(SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_ALERTS_TYPE.getId()), Integer.valueOf(8))
            .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_ALERT))
            .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.TOTAL_FLOWS_EXP))
            .build();

    public SiteDetailsAlertAggregationTask(AlertStoreManager alertStore,
                                           HistoricalDeviceInfoService historicalService,
                                           AlertsManager alertsManager,
                                           UserDefinedEntityProperties userDefinedEntityProperties,
                                           SitesManager sitesManager,
                                           SdfConfigManager configManager,
                                           Map<String, InfoElementId> triggerNameMapping,
                                           Set<DeviceSerial> viewableDeviceSerials,
                                           long startTime,
                                           long endTime) {
        ValidationUtils.checkNull(alertStore);
        ValidationUtils.checkNull(alertsManager);
        ValidationUtils.checkNull(historicalService);
        ValidationUtils.checkNull(triggerNameMapping);
        ValidationUtils.checkNull(sitesManager);

        this.alertStore = alertStore;
        this.historicalService = historicalService;
        this.alertsManager = alertsManager;
        this.configManager = configManager;
        this.triggerNameMapping.putAll(triggerNameMapping);
        this.startTime = startTime;
        this.endTime = endTime;

        // With no viewable set, every device serial known to the config manager is queried, so
        // configManager may be null only when a set is given.
        if (viewableDeviceSerials == null) {
            devicesSerialsToQueryFor = this.configManager.getDeviceSerials();
        } else {
            devicesSerialsToQueryFor = new ArrayList<>(viewableDeviceSerials);
        }

        // Sites are numbered from zero in sorted name order, and the unspecified site gets the
        // next number. Example: sites Paris and Berlin give Berlin 0, Paris 1 and the unspecified
        // site 2.
        int i = 0;
        List<Site> sites = sitesManager.getSites();
        List<String> siteNames = sites.stream().map(Site::getSiteName).sorted().collect(Collectors.toList());
        for(String siteName: siteNames) {
            siteIndexMap.put(siteName, i++);
        }
        siteIndexMap.put(UNSPECIFIED, i++);

        // The key builder gets the same trigger name map and site index map, so the ids in the
        // keys match those reversed into mappers at the end of call.
        alertSiteAggregationKey = new SiteDetailsAlertAggregationKeyImpl(historicalService, alertsManager, userDefinedEntityProperties, AlertsDashboardNameMappings.getTriggerGroupInfoElementIdMap(), triggerNameMapping, siteIndexMap);

        // Each of these ten alert-type fields is combined by summing when interval data are
        // aggregated.
        flexAggregationDefinition = FlexAggregationAlgorithmDefinition.builder()
                .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_DEVICE_UPDOWN_ALERTS.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_DEVICE_CPUMEM_ALERTS.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_DEVICE_CONFIGCHANGE_ALERTS.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_INTERFACE_UP_DOWN_ALERTS.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_INTERFACE_ALERTS.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_QOS_ALERTS.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_FLOW_ALERTS.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_IPSLA_ALERTS.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_LAN_ALERTS.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.LIVEACTION_ROUTING_ALERTS.getId(), FlexAggregationAlgorithms.SUM)

                .build();

    }

    @Override
    public void cancel() {
        LOGGER.debug("cancelled");
        isCancelled.set(true);
    }

    /**
     * Holds the site and alert-name mappers only after call has run.
     */
    public FlexFlowOptionsManager getFlexFlowOptionsManager() {
        return flexFlowOptionsManager;
    }

    /**
     * Queries positive alerts and counts them per site, alert type and alert name.
     */
    @Override
    public List<FlexDataEntry> call() {
        // Each timing start is taken only when its log level is on; otherwise it stays zero and
        // the elapsed time is not logged.
        long debugExecutionTaskStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        LOGGER.printf(Level.TRACE, "startTime: %tc, endTime: %tc", startTime, endTime);
        long traceExecutionIterationStartTime;

        /* Aggregation map */
        HashMap<FlexDataEntry, FlexIntervalDataImpl> aggregateData = new HashMap<>();

        /* Positive Alerts only */
        List<AlertQueryType> queryTypes = new ArrayList<>();
        queryTypes.add(AlertQueryType.POSITIVE);
        // Lets only positive alerts through; the same filter is applied to both records and
        // templates below.
        AlertQueryFilter filter = new AlertQueryFilter(queryTypes, new ArrayList<>(), null);

        traceExecutionIterationStartTime = LOGGER.isTraceEnabled() ? System.currentTimeMillis() : 0;
        long alertCount = 0;

        // Resolve query path for the selected devices
        QueryPath queryPath = AlertStoreSchemaManager.resolveQueryPathForDevices(devicesSerialsToQueryFor);

        Map<List<InfoElement<?>>, Map<List<Object>, String>> optionsMapping = new HashMap<>();
        // Query for data

        FlowStoreQueryParams params = new FlowStoreQueryParams()
                .setQueryPath(queryPath)
                .setTimeRange(startTime, endTime)
                .setRecordFilter(filter)
                .setTemplateFilter(filter);

        // The iterable is closed in the finally block, even when reading a sample or building a
        // key throws.
        NFStoreIterable<Sample<String, DeviceSerial, DataRecord>> iterable = alertStore.retrieveAlertsIterable(params);
        try {
        Iterator<Sample<String, DeviceSerial, DataRecord>> iterator = iterable.iterator();

        // The cancel flag is checked before each sample, so a cancel takes effect at the next
        // sample.
        while (iterator.hasNext() && !isCancelled.get()) {
            Sample<String, DeviceSerial, DataRecord> sample = iterator.next();
            if (sample == null) {
                continue;
            }

            Alert alert = null;
            try {
                // Samples whose data cannot be turned into an alert are logged and skipped, and
                // they are not counted.
                alert = AlertStoreUtils.createAlert(sample.getValue(), alertsManager, historicalService, optionsMapping);
            } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException | ParseException e) {
                LOGGER.error("Unable to create alert", e);
            }

            if (alert == null) {
                continue;
            }

            // Counts the alerts that were actually aggregated; the total is used only in the debug
            // log.
            alertCount++;

            // Generate key for this record.
            FlexDataEntry key = alertSiteAggregationKey.getKey(sample, alert);

            // Find total summary for this key
            FlexIntervalDataImpl keyRunningTotal = aggregateData.get(key);
            // On the first alert for a key, a running total is started over the whole query
            // interval, endTime minus startTime; for example, a range from 1000 to 4600 gives
            // 3600. Every alert then adds one to its key's entry count.
            if (keyRunningTotal == null) {
                long interval = endTime - startTime;
                keyRunningTotal = new FlexIntervalDataImpl(flexAggregationDefinition, false, interval);
                aggregateData.put(key, keyRunningTotal);
            }
            // Update running total with this record.
            keyRunningTotal.addEntryCount();
        }

        } finally {
            iterable.close();
        }
        LOGGER.trace("executionTime iteration: \t{}",
                System.currentTimeMillis() - traceExecutionIterationStartTime);

        List<FlexDataEntry> entries = new ArrayList<>();
        // Assemble flexDataEntries
        for (Map.Entry<FlexDataEntry, FlexIntervalDataImpl> aggregateDataEntry : aggregateData.entrySet()) {
            // Each output record is the key record's bytes followed by the count as a long, with
            // an empty band path and endTime as its time. A record that cannot be read against the
            // output template is logged and left out.
            ImmutableByteBufferBuilder keyAndAggregateByteBuffer = new ImmutableByteBufferBuilder();
            keyAndAggregateByteBuffer.put(aggregateDataEntry.getKey().getDataRecord().getBuffer());
            keyAndAggregateByteBuffer.putLong(aggregateDataEntry.getValue().getEntryCount());
            try {
                final DataRecord dataRecord = DataRecord.interpret(TEMPLATE, keyAndAggregateByteBuffer.freeze(), ReportingConstants.EMPTY_BAND_PATH,
                        endTime, 0L);
                FlexDataEntry flexDataEntry = new FlexDataEntryImpl(dataRecord);
                entries.add(flexDataEntry);
            } catch (InvalidDataException e) {
                LOGGER.error("unable to create flex key for aggregation", e);
            }
        }

        // Appends to the instance list and merges the local counts into the field. Where a key
        // equals one from an earlier call, the new total replaces the old one.
        flexDataEntries.addAll(entries);
        this.aggregateData.putAll(aggregateData);

        // Reverses the trigger name map into id text mapped to trigger name. For example, id 12
        // for trigger CPU High becomes the entry 12 to CPU High, so readers of the alert field can
        // show names.
        HashMap<String, String> mappingMap = new HashMap<>();
        for (Map.Entry<String, InfoElementId> mappingIdEntry : triggerNameMapping.entrySet()) {
            mappingMap.put(String.valueOf(mappingIdEntry.getValue().getValue()), mappingIdEntry.getKey());
        }

        FlexFlowOptionsMapper mapper = new FlexFlowOptionsMapper(SnmpInfoElements.LIVEACTION_ALERT.getId(), mappingMap);
        flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.LIVEACTION_ALERT.getId(), mapper);

        // Reverses the site index map the same way, mapping each index as text back to its site
        // name, including the unspecified site.
        mappingMap = new HashMap<>();
        for (Map.Entry<String, Integer> mappingIdEntry : siteIndexMap.entrySet()) {
            mappingMap.put(String.valueOf(mappingIdEntry.getValue()), mappingIdEntry.getKey());
        }

        mapper = new FlexFlowOptionsMapper(SnmpInfoElements.LIVEACTION_DEVICE_SITE_MAPPED.getId(), mappingMap);
        flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.LIVEACTION_DEVICE_SITE_MAPPED.getId(), mapper);

        // Effectively final copy of the count, so the logging lambda can capture it.
        long alertCountFinal = alertCount;

        LOGGER.debug(() -> "executionTime task: \t" +
                (System.currentTimeMillis() - debugExecutionTaskStartTime) + ", alertCount: " + alertCountFinal);

        return flexDataEntries;
    }

}
