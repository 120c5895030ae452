/*
 * Answers an alert dashboard query by running the cache aggregation task for the request, then
 * reading rolled-up and per-period data back from AlertsDashboardCache and turning each cached
 * aggregate into a record laid out by TEMPLATE. doQuery drives the pipeline: the rolled-up map
 * goes to getTotalEntries for sorted totals, the per-period set goes to getDatasets for
 * timeseries, every dataset is padded with zero records for end times it lacks, and the results
 * are wrapped in AlertsData. cancel() sets a volatile flag that doQuery checks between stages,
 * returning null, and also cancels the aggregation task in flight.
 */
package com.melritix.lanet.server.core.alerts;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.buffer.ArrayExpandableByteBuffer;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertTechnology;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardNameMappings;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsData;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexentry.FlexEntryAggregatorDataset;
import com.melritix.lanet.commons.core.flexentry.FlexEntryAggregatorDatasets;
import com.melritix.lanet.commons.core.flexentry.FlexEntryAggregatorTotalDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl;
import com.melritix.lanet.commons.core.report.Intervals;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.alerts.dashboard.AlertTimeseriesAggregationForCacheTask;
import com.melritix.lanet.server.core.alerts.dashboard.AlertsDashboardCache;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.core.tech.netflow.systemcache.CachePeriod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertsQuery {
    private static final Logger LOGGER = LogManager.getLogger();
    private final AlertStoreManager alertStore;
    private final AlertsDashboardCache alertsDashboardCache;
    /**
     * Trigger name to info element id mappings, filled once in the constructor; doQuery copies the
     * group mapping for GROUP requests and the name mapping for every other technology.
     */
    private final Map<String, InfoElementId> triggerNameMapping = new HashMap<>();
    private final Map<String, InfoElementId> triggerGroupMapping = new HashMap<>();
    private final FlexFlowOptionsManager flexFlowOptionsManagerName;
    private final FlexFlowOptionsManager flexFlowOptionsManagerGroup;
    /**
     * Set only by cancel() and never reset, so once cancelled every later doQuery on this instance
     * returns null at its first check.
     */
    private volatile boolean isCancelled;
    /**
     * Aggregation task of the query in progress, volatile so a cancel() on another thread sees the
     * task doQuery published.
     */
    private volatile AlertTimeseriesAggregationForCacheTask timeTask;
    private final AlertsManager alertsManager;
    private final HistoricalDeviceInfoService historicalService;

    /**
     * Record layout shared by every entry this class builds: the alert identifier field followed
     * by the total flow count field. Each builder below writes the alert part first and a long
     * count second to match this order.
     */
    public static final Template TEMPLATE = new Template.Builder(FlowVersion.NETFLOW_V9, 1)
        .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.LIVEACTION_ALERT))
        .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.TOTAL_FLOWS_EXP))
        .build();

    /**
     * Rejects any null collaborator, then copies both trigger mappings and takes both options
     * managers from one AlertsDashboardNameMappings instance created here.
     */
    public AlertsQuery(
        AlertStoreManager alertStore,
        HistoricalDeviceInfoService historicalService,
        AlertsManager alertsManager,
        AlertsDashboardCache alertsDashboardCache) {

        ValidationUtils.checkNull(alertStore);
        ValidationUtils.checkNull(historicalService);
        ValidationUtils.checkNull(alertsManager);
        ValidationUtils.checkNull(alertsDashboardCache);

        this.alertStore = alertStore;
        this.historicalService = historicalService;
        this.alertsManager = alertsManager;
        this.alertsDashboardCache = alertsDashboardCache;

        AlertsDashboardNameMappings mappings = new AlertsDashboardNameMappings();

        this.triggerGroupMapping.putAll(mappings.getTriggerGroupMapping());
        this.triggerNameMapping.putAll(mappings.getTriggerNameMapping());
        this.flexFlowOptionsManagerGroup = mappings.getFlexFlowOptionsManagerGroup();
        this.flexFlowOptionsManagerName = mappings.getFlexFlowOptionsManagerName();
    }

    /**
     * Marks this query cancelled and cancels the running aggregation task if one is set; doQuery
     * only notices the flag at its next check, so a stage already under way finishes first.
     */
    public void cancel() {
        this.isCancelled = true;
        if (this.timeTask != null) {
            this.timeTask.cancel();
            this.timeTask = null;
        }
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    /**
     * Runs the stages in a fixed order: aggregation task, roll-up of numPeriods cache periods,
     * per-period read, totals, datasets, then zero-padding of missing end times. Returns null when
     * cancelled at any check or when the cache yields no roll-up or no periods; otherwise the
     * AlertsData spans the truncated initial start and end times.
     */
    public AlertsData doQuery(AlertsQueryRequest request) {
        ValidationUtils.checkNull(request);
        // check for cancellation
        if (isCancelled) {
            String range = new Date(request.getStartTime()) + " - " + new Date(request.getEndTime());
            LOGGER.info("[" + request.getAlertTechnology() + ", " + range + "] Query cancelled.");
            return null;
        }
        // A fresh copy per call, so the task receives its own map rather than an instance field.
        Map<String, InfoElementId> triggerMapping = new HashMap<>();

        FlexFlowOptionsManager flexFlowOptionsManager = null;

        if (request.getAlertTechnology() == AlertTechnology.GROUP) {
            triggerMapping.putAll(triggerGroupMapping);
            flexFlowOptionsManager = flexFlowOptionsManagerGroup;
        } else {
            triggerMapping.putAll(triggerNameMapping);
            flexFlowOptionsManager = flexFlowOptionsManagerName;
        }

        // run the aggregation task for the requested timeframe
        AlertTimeseriesAggregationForCacheTask task = new AlertTimeseriesAggregationForCacheTask(
            alertStore,
            historicalService,
            alertsManager,
            alertsDashboardCache,
            triggerMapping,
            request);
        // Published before call() so that cancel() on another thread can reach the task while it
        // runs.
        timeTask = task;

        // Runs synchronously on the calling thread and is handed the same cache that the following
        // stages read.
        task.call();

        // check for cancellation
        if (isCancelled) {
            String range = new Date(request.getStartTime()) + " - " + new Date(request.getEndTime());
            LOGGER.info("[" + request.getAlertTechnology() + ", " + range + "] Query cancelled.");
            return null;
        }

        // Custom intervals derive the period count from startTime and endTime; fixed intervals
        // carry their own count. This count sets how many cache periods are rolled up into the
        // totals.
        int numPeriods;
        if (request.getInterval().isCustomInterval()) {
            numPeriods = Intervals.getNumPeriodsForCustomInterval(request.getStartTime(), request.getEndTime());
        } else {
            numPeriods = request.getInterval().getNumPeriods();
        }
        // roll up the last N cache timeframes
        Map<ExporterId, Map<FlexDataEntry, FlexIntervalDataImpl>> alertData =
            alertsDashboardCache.aggregatePeriods(request.getAlertsDashboardRequest(), numPeriods);

        // check for cancellation
        if (isCancelled) {
            String range = new Date(request.getStartTime()) + " - " + new Date(request.getEndTime());
            LOGGER.info("[" + request.getAlertTechnology() + ", " + range + "] Query cancelled.");
            return null;
        }

        // get the per-period data
        Set<Map.Entry<CachePeriod, Map<ExporterId, Map<FlexDataEntry, FlexIntervalDataImpl>>>> periods =
            alertsDashboardCache.getPeriods(request.getAlertsDashboardRequest());

        // check for cancellation
        if (isCancelled) {
            String range = new Date(request.getStartTime()) + " - " + new Date(request.getEndTime());
            LOGGER.info("[" + request.getAlertTechnology() + ", " + range + "] Query cancelled.");
            return null;
        }
        // Either cache read may yield null; the query then returns null like a cancelled one, but
        // without logging.
        if ((alertData == null) || (periods == null)) {
            return null;
        }

        // Triggers with no aggregated data still get a zero-count total entry. For GROUP the whole
        // group mapping is used; for any other technology the mapping is replaced by the one
        // AlertsDashboardNameMappings derives from the technology and the name mapping.
        Map<String, InfoElementId> additionalZeroedTriggers = triggerMapping;
        // if we're only looking for a single alert technology, additionaly need to add any mapped triggers
        if (request.getAlertTechnology() != AlertTechnology.GROUP) {
            additionalZeroedTriggers = AlertsDashboardNameMappings
                .getTriggerNameMapping(request.getAlertTechnology(), triggerMapping);
        }

        // get the totals for each entry across all the timeperiods
        List<FlexEntryAggregatorTotalDataEntry<FlexDataEntry>> totalDataEntries =
            getTotalEntries(alertData, additionalZeroedTriggers);

        // get the per period data as SNMP flows
        FlexEntryAggregatorDatasets<FlexDataEntry> datasets = getDatasets(periods);

        // Each dataset is one series keyed by a cached entry; this loop adds a zero record for
        // every expected end time the series lacks, so the series line up on the same end times.
        for (FlexEntryAggregatorDataset<FlexDataEntry> dataset : datasets.getDatasets()) {
            // check for cancellation
            if (isCancelled) {
                String range = new Date(request.getStartTime()) + " - " + new Date(request.getEndTime());
                LOGGER.info("[" + request.getAlertTechnology() + ", " + range + "] Query cancelled.");
                return null;
            }
            List<Long> endTimes = new ArrayList<Long>();
            long initialStart = request.getInitialStartTime();
            List<Pair<Long, Long>> pairs =
                Intervals.getIntervalPairs(request.getInterval(), initialStart, request.getInitialEndTime());
            // When the initial span yields more pairs than the interval's period count and is not
            // exactly one query interval long, the start moves forward one query period, then
            // again while the remaining span still exceeds the query interval. Example with a
            // query period of 60000 and a query interval of 3600000: a span of 3720000 becomes
            // 3660000, still too long, then 3600000, where the loop stops.
            if ((pairs.size() > request.getInterval().getNumPeriods()) &&
                (request.getInitialEndTime() - request.getInitialStartTime()) != request.getInterval()
                    .getQueryInterval()) {
                initialStart = request.getInitialStartTime() + request.getInterval().getQueryPeriod();
                while (request.getInitialEndTime() - initialStart > request.getInterval().getQueryInterval()) {
                    initialStart += request.getInterval().getQueryPeriod();
                }
            }

            // Recomputed from the possibly shifted start; the pairs depend only on the request, so
            // every dataset gets the same expected end times.
            pairs = Intervals.getIntervalPairs(request.getInterval(), initialStart, request.getInitialEndTime());

            // compute the missing time periods
            for (Pair<Long, Long> pair : pairs) {
                endTimes.add(pair.getSecond());
            }

            // Drops each end time the dataset already has a record for; remove is given a Long so
            // it removes that value rather than the element at an index, and only one occurrence
            // per record.
            for (FlexDataEntry entry : dataset.getResults()) {
                if (endTimes.contains(entry.getTime())) {
                    endTimes.remove(Long.valueOf(entry.getTime()));
                }
            }

            for (Long endTime : endTimes) {
                // check for cancellation
                if (isCancelled) {
                    String range = new Date(request.getStartTime()) + " - " + new Date(request.getEndTime());
                    LOGGER.info("[" + request.getAlertTechnology() + ", " + range + "] Query cancelled.");
                    return null;
                }

                // Zero record for a missing end time: both the alert field and the flow count are
                // 0, and the record is stamped with that end time.
                ArrayExpandableByteBuffer keyAndAggregateByteBuffer = new ArrayExpandableByteBuffer();
                keyAndAggregateByteBuffer.putLong(0L);
                keyAndAggregateByteBuffer.putLong(0L);

                try {
                    DataRecord dataRecord = DataRecord.interpret(
                        TEMPLATE,
                        keyAndAggregateByteBuffer.toImmutableByteBuffer(),
                        ReportingConstants.EMPTY_BAND_PATH,
                        endTime,
                        0L);

                    FlexDataEntry flexDataEntry = new FlexDataEntryImpl(dataRecord);
                    dataset.putResultData(flexDataEntry);
                } catch (InvalidDataException ide) {
                    LOGGER.error(ide);
                }
            }
        }

        // The reported range comes from the initial times truncated to the interval, not from
        // startTime and endTime.
        ImmutablePair<Long, Long> times = Intervals.getTruncatedStartEndTimes(
            request.getInterval(),
            request.getInitialStartTime(),
            request.getInitialEndTime());

        String range = new Date(times.getFirst()) + " - " + new Date(times.getSecond());
        String pair = "[" + request.getAlertTechnology() + ", " + request.getInterval() + "]";
        LOGGER.info("** " + pair + " Queried alerts for time range: " + range + " **");

        return new AlertsData(datasets,
            totalDataEntries,
            flexFlowOptionsManager,
            times.getFirst(),
            times.getSecond());
    }

    /**
     * Turns the per-period cache contents into one dataset per cached key, creating each dataset
     * the first time getDataset finds none for its key. Every record is stamped with the end time
     * of the period it came from.
     */
    public static FlexEntryAggregatorDatasets<FlexDataEntry> getDatasets(
        Set<Map.Entry<CachePeriod, Map<ExporterId, Map<FlexDataEntry, FlexIntervalDataImpl>>>> periods) {

        ValidationUtils.checkNull(periods);

        FlexEntryAggregatorDatasets<FlexDataEntry> datasets = new FlexEntryAggregatorDatasets<>();

        // for each cache interval
        for (Map.Entry<CachePeriod, Map<ExporterId, Map<FlexDataEntry, FlexIntervalDataImpl>>> cachePeriodEntry : periods) {
            CachePeriod period = cachePeriodEntry.getKey();
            // for each exporter source
            for (Map<FlexDataEntry, FlexIntervalDataImpl> keyValueMap : cachePeriodEntry.getValue().values()) {
                // for each cache entry aggregated data set
                for (Map.Entry<FlexDataEntry, FlexIntervalDataImpl> keyValueEntry : keyValueMap.entrySet()) {
                    // get the dataset from the keyValueEntry
                    FlexEntryAggregatorDataset<FlexDataEntry> dataset = datasets.getDataset(keyValueEntry.getKey());
                    // if there is no dataset for this key value
                    if (dataset == null) {
                        // lazy initialize the dataset
                        dataset = new FlexEntryAggregatorDataset<>(keyValueEntry.getKey());
                        datasets.addDataset(dataset);
                    }
                    // getEntry yields null when the record cannot be built; that aggregate is
                    // skipped, though its dataset has already been created.
                    FlexDataEntry flexDataEntry = getEntry(period.getEndTime(), keyValueEntry);
                    if (flexDataEntry != null) {
                        dataset.putResultData(flexDataEntry);
                    }
                }
            }
        }
        return datasets;
    }

    /**
     * Builds one total entry per aggregated cache entry across all exporters, adds a zero-count
     * entry for each mapped trigger whose alert value appeared in none of them, and returns the
     * list sorted by flow count, highest first. Example: if the aggregates carry alert values 5
     * and 7 and the mapping holds ids with values 5, 7 and 9, only 9 gets a zero entry.
     */
    private static List<FlexEntryAggregatorTotalDataEntry<FlexDataEntry>> getTotalEntries(
        Map<ExporterId, Map<FlexDataEntry, FlexIntervalDataImpl>> alertData,
        Map<String, InfoElementId> triggerMapping) {

        ValidationUtils.checkNull(alertData);

        List<FlexEntryAggregatorTotalDataEntry<FlexDataEntry>> entries =
            new ArrayList<FlexEntryAggregatorTotalDataEntry<FlexDataEntry>>();

        // for each exporter source
        Set<Long> liveActionMappingFieldsUsed = new HashSet<Long>();
        for (Map<FlexDataEntry, FlexIntervalDataImpl> values : alertData.values()) {
            // for each cache entry aggregated data set
            for (Map.Entry<FlexDataEntry, FlexIntervalDataImpl> aggregateDataEntry : values.entrySet()) {
                // Totals are not tied to a period, so the record is stamped with the current time.
                FlexDataEntry flexDataEntry = getEntry(System.currentTimeMillis(), aggregateDataEntry);
                if (flexDataEntry != null) {
                    // The alert value of each built record is collected so mapped triggers that
                    // have data are not added again as zero entries below; a read failure only
                    // logs, and the entry is still added.
                    try {
                        UnsignedLong value =
                            (UnsignedLong) flexDataEntry.getDataRecord().readFieldValue(
                                SnmpInfoElements.getInfoElement(
                                    flexDataEntry.getDataRecord().getTemplate().getFlowVersion(),
                                    SnmpInfoElements.LIVEACTION_ALERT));
                        liveActionMappingFieldsUsed.add(value.longValue());
                    } catch (InvalidDataException
                        | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                        LOGGER.error("invalid data reading LIVEACTION_ALERT", e);
                    }
                }
                if (flexDataEntry != null) {
                    entries.add(
                        new FlexEntryAggregatorTotalDataEntry<FlexDataEntry>(aggregateDataEntry.getKey(),
                            flexDataEntry));
                }
            }
        }

        // Only the mapped ids matter here, collected into a set; each whose value was not seen
        // above gets a zero-count entry using the same record as key and aggregated value.
        Set<InfoElementId> remaining = new HashSet<InfoElementId>(triggerMapping.values());
        for (InfoElementId mappedValue : remaining) {
            if (!liveActionMappingFieldsUsed.contains(mappedValue.getValue())) {
                FlexDataEntry flexDataEntry = getEntry(System.currentTimeMillis(), mappedValue);
                if (flexDataEntry != null) {
                    entries.add(
                        new FlexEntryAggregatorTotalDataEntry<FlexDataEntry>(flexDataEntry, flexDataEntry));
                }
            }
        }

        // Descending by total flow count. Collections.sort is stable, so entries with equal
        // counts, including the appended zero entries, keep their insertion order.
        Collections.sort(entries, new Comparator<FlexEntryAggregatorTotalDataEntry<FlexDataEntry>>() {
            @Override
            public int compare(FlexEntryAggregatorTotalDataEntry<FlexDataEntry> entry1,
                FlexEntryAggregatorTotalDataEntry<FlexDataEntry> entry2) {

                // An entry without a flow count field falls back to a one-byte zero value, and a
                // null object value also counts as 0, so missing counts compare as 0.
                FFDefaultLongValue flowCount =
                    (FFDefaultLongValue) entry1.getAggregatedValue().getFieldValue(SnmpInfoElements.TOTAL_FLOWS_EXP,
                        (FlexFlowFieldValue) new FFDefaultLongValue(new byte[] { 0 }));

                long value1 = (flowCount.getObjectValue() == null ? 0L : flowCount.getObjectValue().longValue());

                flowCount =
                    (FFDefaultLongValue) entry2.getAggregatedValue().getFieldValue(SnmpInfoElements.TOTAL_FLOWS_EXP,
                        (FlexFlowFieldValue) new FFDefaultLongValue(new byte[] { 0 }));

                long value2 = flowCount.getObjectValue() == null ? 0L : flowCount.getObjectValue().longValue();

                return Long.compare(value2, value1);
            }
        });
        return entries;
    }

    /**
     * Builds a TEMPLATE record from a cache aggregate: the key record's raw buffer supplies the
     * alert part and the aggregate's entry count is appended as the flow count. Returns null,
     * after logging, when the combined bytes do not parse against TEMPLATE.
     */
    private static FlexDataEntry getEntry(long time, Map.Entry<FlexDataEntry, FlexIntervalDataImpl> aggregateDataEntry) {
        ValidationUtils.checkNull(aggregateDataEntry);

        ArrayExpandableByteBuffer keyAndAggregateByteBuffer = new ArrayExpandableByteBuffer();
        DataRecord keyDataRecord = aggregateDataEntry.getKey().getDataRecord();
        keyAndAggregateByteBuffer.put(keyDataRecord.getBuffer());

        keyAndAggregateByteBuffer.putLong(aggregateDataEntry.getValue().getEntryCount());
        try {
            DataRecord dataRecord = DataRecord.interpret(
                TEMPLATE,
                keyAndAggregateByteBuffer.toImmutableByteBuffer(),
                ReportingConstants.EMPTY_BAND_PATH,
                time,
                0L);

            FlexDataEntry flexDataEntry = new FlexDataEntryImpl(dataRecord);
            return flexDataEntry;
        } catch (InvalidDataException e) {
            LOGGER.error("unable to create flex key for aggregation", e);
            return null;
        }
    }

    /**
     * Builds a zero-count TEMPLATE record for a mapped trigger that had no data: its id value goes
     * into the alert field and 0 into the flow count. Returns null, after logging, on a parse
     * failure.
     */
    private static FlexDataEntry getEntry(long time, InfoElementId mappingValue) {

        ArrayExpandableByteBuffer keyAndAggregateByteBuffer = new ArrayExpandableByteBuffer();
        keyAndAggregateByteBuffer.putLong(mappingValue.getValue());
        keyAndAggregateByteBuffer.putLong(0L);

        try {
            DataRecord dataRecord = DataRecord.interpret(
                TEMPLATE,
                keyAndAggregateByteBuffer.toImmutableByteBuffer(),
                ReportingConstants.EMPTY_BAND_PATH,
                time,
                0L);

            FlexDataEntry flexDataEntry = new FlexDataEntryImpl(dataRecord);
            return flexDataEntry;
        } catch (InvalidDataException e) {
            LOGGER.error("unable to create flex key for aggregation", e);
            return null;
        }
    }
}
