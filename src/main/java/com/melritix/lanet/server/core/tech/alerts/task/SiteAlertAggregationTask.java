/*
 * Counts positive alerts over a time range per site and per alert category, producing one flex
 * data record for each site that has alerts. The constructor numbers the sites, builds the output
 * template and a SUM aggregation definition, and creates the key builder that maps devices to site
 * indices. call() streams alert samples from the store, turns each into an Alert, keys it by site
 * and keeps running totals. It then serializes each total into a record laid out by the template
 * and registers an index-to-site-name options mapper. cancel() stops the stream early, and call
 * still builds records from whatever it has counted by then.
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
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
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
import java.util.Arrays;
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

public class SiteAlertAggregationTask implements Cancellable<List<FlexDataEntry>> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Name of the unspecified site, which receives the index after all real sites.
     */
    public static final String UNSPECIFIED = SiteConstants.UNSPECIFIED_SITE.getSiteName();

    /**
     * Atomic so that a cancel from another thread is seen by the loop in call.
     */
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);

    private final AlertStoreManager alertStore;

    private final SdfConfigManager configManager;

    private final Map<String, InfoElementId> triggerNameMapping = new HashMap<>();

    /**
     * Maps each site name to a dense index: sorted real site names take 0 to n-1, and the
     * unspecified site takes n.
     */
    private final Map<String, Integer> siteIndexMap = new HashMap<>();

    private final long startTime;
    private final long endTime;

    /**
     * Devices whose alerts are queried. A null viewable set means every serial known to the config
     * manager.
     */
    private final List<DeviceSerial> devicesSerialsToQueryFor;

    private final SiteAlertAggregationKeyImpl alertSiteAggregationKey;
    /**
     * Running totals from the last call, copied in after that call finishes.
     */
    private final Map<FlexDataEntry, FlexIntervalDataImpl> aggregateData = new HashMap<>();

    /**
     * Records returned by call. Each call appends to this same list.
     */
    private final List<FlexDataEntry> flexDataEntries = new ArrayList<>();

    /**
     * Call fills this with the site index-to-name mapper, so read it only after call returns.
     */
    private final FlexFlowOptionsManager flexFlowOptionsManager = new FlexFlowOptionsManager();

    private final FlexAggregationAlgorithmDefinition flexAggregationDefinition;
    // mapping between trigger group and the information element Id
    private final Map<TriggerGroup, InfoElementId> triggerGroupToFieldType = new HashMap<>();
    /**
     * The ten alert-category fields. Their order fixes both the template layout after the total
     * field and the order in which call writes the values.
     */
    private final List<InfoElementId> aggregatedFieldTypes = new ArrayList<>();

    private final HistoricalDeviceInfoService historicalService;
    private final AlertsManager alertsManager;

    private final Template template;

    public SiteAlertAggregationTask(AlertStoreManager alertStore,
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
        ValidationUtils.checkNull(triggerNameMapping);
        ValidationUtils.checkNull(historicalService);
        ValidationUtils.checkNull(alertsManager);
        ValidationUtils.checkNull(sitesManager);

        this.alertStore = alertStore;
        this.alertsManager = alertsManager;
        this.historicalService = historicalService;
        this.configManager = configManager;
        this.triggerNameMapping.putAll(triggerNameMapping);

        this.startTime = startTime;
        this.endTime = endTime;

        if (viewableDeviceSerials == null) {
            this.devicesSerialsToQueryFor = this.configManager.getDeviceSerials();
        } else {
            this.devicesSerialsToQueryFor = new ArrayList<>(viewableDeviceSerials);
        }

        // Indices follow sorted name order: sites East and West become 0 and 1, and the
        // unspecified site becomes 2. A real site whose name equals the unspecified name is
        // overwritten with the last index, and for duplicate names the later put wins.
        int i = 0;

        List<Site> sites = sitesManager.getSites();

        List<String> siteNames =
        sites.stream()
                .map(Site::getSiteName)
                .sorted()
                .collect(Collectors.toList());

        for (String siteName : siteNames) {
            siteIndexMap.put(siteName, i++);
        }

        siteIndexMap.put(UNSPECIFIED, i++);

        // The key builder copies this map here, so the map must already be complete.
        alertSiteAggregationKey = new SiteAlertAggregationKeyImpl(userDefinedEntityProperties, siteIndexMap);

        this.triggerGroupToFieldType.putAll(AlertsDashboardNameMappings.getTriggerGroupInfoElementIdMap());

        // Record layout: a 4-byte site index, an 8-byte total alert count, then the ten 8-byte
        // category counts added below, 92 bytes in all. call writes exactly these bytes in this
        // order.
        Template.Builder templateBuilder = new Template.Builder(FlowVersion.IPFIX, 1)
            .addField(SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX,
                SnmpInfoElements.LIVEACTION_DEVICE_SITE_MAPPED.getId()),
                Integer.valueOf(4))
            .addField(SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX,
                    SnmpInfoElements.TOTAL_FLOWS_EXP.getId()),
                    Integer.valueOf(8));

        this.aggregatedFieldTypes.addAll(Arrays.asList(
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_DEVICE_UPDOWN_ALERTS.getId()),
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_DEVICE_CPUMEM_ALERTS.getId()),
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_DEVICE_CONFIGCHANGE_ALERTS.getId()),
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_INTERFACE_UP_DOWN_ALERTS.getId()),
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_INTERFACE_ALERTS.getId()),
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_QOS_ALERTS.getId()),
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_FLOW_ALERTS.getId()),
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_IPSLA_ALERTS.getId()),
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_LAN_ALERTS.getId()),
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_ROUTING_ALERTS.getId()))
        );

        for (InfoElementId pair : aggregatedFieldTypes) {
            templateBuilder.addField(pair, Integer.valueOf(8));
        }

        FlexAggregationAlgorithmDefinition.Builder flexAggDefBuiler = FlexAggregationAlgorithmDefinition.builder();
        // The total and every category field are combined by summing.
        flexAggDefBuiler.addOrUpdateAggregationMethod(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM);
        for (InfoElementId pair : aggregatedFieldTypes) {
            flexAggDefBuiler.addOrUpdateAggregationMethod(pair, FlexAggregationAlgorithms.SUM);
        }
        this.flexAggregationDefinition = flexAggDefBuiler.build();

        this.template = templateBuilder.build();
    }


    @Override
    public void cancel() {
        LOGGER.debug("cancelled");
        this.isCancelled.set(true);
    }

    public FlexFlowOptionsManager getFlexFlowOptionsManager() {
        return flexFlowOptionsManager;
    }

    @Override
    public List<FlexDataEntry> call() {

        // The clock is read only when debug logging is on. Otherwise the value is 0 and the debug
        // lambda at the end is not evaluated.
        long debugExecutionTaskStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        LOGGER.printf(Level.TRACE, "startTime: %tc, endTime: %tc",
                                   startTime,
                                   endTime);

        // This local map shadows the field, so totals start empty on each call.
        HashMap<FlexDataEntry, FlexIntervalDataImpl> aggregateData = new HashMap<>();

        List<AlertQueryType> queryTypes = new ArrayList<>();
        // Only POSITIVE alerts are queried, and the same filter is applied to both records and
        // templates.
        queryTypes.add(AlertQueryType.POSITIVE);

        AlertQueryFilter filter = new AlertQueryFilter(queryTypes, new ArrayList<>(), null);

        long traceExecutionIterationStartTime = LOGGER.isTraceEnabled() ? System.currentTimeMillis() : 0;
        long alertCount = 0;
        // Created once per call and passed to every createAlert call below.
        Map<List<InfoElement<?>>, Map<List<Object>, String>> optionsMapping = new HashMap<>();

        QueryPath queryPath = AlertStoreSchemaManager.resolveQueryPathForDevices(devicesSerialsToQueryFor);

        FlowStoreQueryParams params = new FlowStoreQueryParams()
                .setQueryPath(queryPath)
                .setTimeRange(startTime, endTime)
                .setRecordFilter(filter)
                .setTemplateFilter(filter);

        NFStoreIterable<Sample<String, DeviceSerial, DataRecord>> iterable = alertStore.retrieveAlertsIterable(params);
        try {
        // The loop ends when the store is exhausted or cancel has been called. Cancellation is
        // checked only between samples.
        for (Iterator<Sample<String, DeviceSerial, DataRecord>> iterator = iterable.iterator();
                 iterator.hasNext() && !isCancelled.get();
                ) {
            Sample<String, DeviceSerial, DataRecord> sample = iterator.next();
            if (sample == null) {
                continue;
            }

            Alert alert = null;
            try {
                alert = AlertStoreUtils.createAlert(sample.getValue(), alertsManager, historicalService, optionsMapping);
            } catch (InvalidDataException
                    | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException
                    | ParseException e) {
                LOGGER.error("Unable to create alert", e);
            }
            // Samples that fail conversion are skipped and do not count toward alertCount or any
            // total.
            if (alert == null) {
                // skip records that cannot be interpreted as an alert
                continue;
            }

            alertCount ++;

            FlexDataEntry key = alertSiteAggregationKey.getKey(sample, alert);
            FlexIntervalDataImpl keyRunningTotal = aggregateData.get(key);

            // The first alert for a key creates its running total, sized for the whole query range
            // of endTime minus startTime.
            if (keyRunningTotal == null) {
                long interval = endTime - startTime;
                keyRunningTotal = new FlexIntervalDataImpl(flexAggregationDefinition, false, interval);
                aggregateData.put(key, keyRunningTotal);
            }

            // The alert's trigger group selects which category field gets incremented by one.
            // Groups absent from the mapping add only to the entry count.
            InfoElementId aggregatedInfoElementId = triggerGroupToFieldType.get(alert.getTriggerDescriptor().getGroup());
            if (aggregatedInfoElementId != null) {
                keyRunningTotal.aggregate(aggregatedInfoElementId, 1L);
            }

            // The entry count includes every alert for the key, including unmapped groups, and
            // later becomes the total field.
            keyRunningTotal.addEntryCount();

        }
        } finally {
            // Closing in finally releases the store iterable even when the loop is cancelled or an
            // exception escapes.
            iterable.close();
        }

        LOGGER.trace("executionTime iteration: \t{}", () -> System.currentTimeMillis() - traceExecutionIterationStartTime);

        List<FlexDataEntry> entries = new ArrayList<>();

        // Only keys that saw at least one alert produce a record. For example, site index 2 with
        // three alerts, two mapped to one category and one unmapped, yields site 2, total 3, that
        // category 2 and zeros elsewhere.
        for (Map.Entry<FlexDataEntry, FlexIntervalDataImpl> aggregateDataEntry : aggregateData.entrySet()) {

            ImmutableByteBufferBuilder keyAndAggregateByteBuffer = new ImmutableByteBufferBuilder();

            // The key record's bytes supply the leading 4-byte site index.
            keyAndAggregateByteBuffer.put(aggregateDataEntry.getKey().getDataRecord().getBuffer());

            keyAndAggregateByteBuffer.putLong(aggregateDataEntry.getValue().getEntryCount());

            for (InfoElementId infoElementId : aggregatedFieldTypes) {
                Long aggregatedValue = aggregateDataEntry.getValue().getAggregatedValue(infoElementId);
                // Categories with no alerts write 0, so every record reaches the full 92-byte
                // layout.
                keyAndAggregateByteBuffer.putLong(aggregatedValue == null ? 0 : aggregatedValue);
            }

            try {
                // Records are stamped with endTime and an empty band path. If interpret rejects
                // the buffer, the site's record is logged and left out.
                DataRecord dataRecord = DataRecord.interpret(template,
                        keyAndAggregateByteBuffer.freeze(),
                        ReportingConstants.EMPTY_BAND_PATH,
                        endTime,
                        Long.valueOf(0));

                FlexDataEntry flexDataEntry = new FlexDataEntryImpl(dataRecord);

                entries.add(flexDataEntry);

            } catch (InvalidDataException e) {
               LOGGER.error("unable to create flex key for aggregation", e);
            }

        }
        // Results are appended to the field list and field map, and the list is returned, so a
        // second call also returns the records from earlier calls.
        flexDataEntries.addAll(entries);
        this.aggregateData.putAll(aggregateData);


        HashMap<String, String> mappingMap = new HashMap<>();
        // build the options mapping

        mappingMap = new HashMap<>();
        // Builds the reverse map from index string to site name, for example "2" to the
        // unspecified name, so consumers can show names for stored indices.
        for ( Map.Entry<String, Integer> mappingIdEntry : siteIndexMap.entrySet()) {
            mappingMap.put(String.valueOf(mappingIdEntry.getValue()), mappingIdEntry.getKey());
        }

        FlexFlowOptionsMapper<?> mapper = new FlexFlowOptionsMapper(SnmpInfoElements.LIVEACTION_DEVICE_SITE_MAPPED.getId(), mappingMap);
        // The mapper is registered for the site field under the all-technologies display name.
        this.flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(),
                                        SnmpInfoElements.LIVEACTION_DEVICE_SITE_MAPPED.getId(),
                                        mapper
                                        );
        // The lambda below needs an effectively final copy of the counter.
        long alertCountFinal = alertCount;
        LOGGER.debug(() -> "executionTime task: \t" + (System.currentTimeMillis() - debugExecutionTaskStartTime) + ", alertCount: " + alertCountFinal);
        return this.flexDataEntries;
    }
}
