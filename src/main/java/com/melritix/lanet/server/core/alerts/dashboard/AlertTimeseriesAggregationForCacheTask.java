/*
 * Counts stored alerts per time bucket and writes the counts into the dashboard cache, one cache
 * entry per interval. The constructor fixes the time range, the bucket length and the key that
 * groups alerts, either by trigger group or by trigger name. call() reads matching alerts from the
 * alert store and drops each one into a bucket by its timestamp. aggregate() adds one to a running
 * count per bucket and key. processAggregation() then turns each bucket's counts into flex-keyed
 * results and hands them to AlertsDashboardCache. cancel() may run on another thread and sets a
 * flag that the read loop checks.
 */
package com.melritix.lanet.server.core.alerts.dashboard;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.io.buffer.ArrayExpandableByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertTechnology;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardNameMappings;
import com.melritix.lanet.commons.core.alerts.reports.AlertsReportInterval;
import com.melritix.lanet.commons.core.alerts.store.AlertQueryType;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerIdImpl;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl;
import com.melritix.lanet.commons.core.report.Interval;
import com.melritix.lanet.commons.core.report.Intervals;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.alert.store.AlertQueryFilter;
import com.melritix.lanet.commons.core.tech.alert.store.AlertStoreSchemaManager;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.syslog.SyslogSeverity;
import com.melritix.lanet.server.core.alerts.AlertsQueryRequest;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.core.tech.alerts.task.AlertAggregationKey;
import com.melritix.lanet.server.core.tech.alerts.task.AlertAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.AlertGroupAggregationKeyImpl;
import com.melritix.lanet.server.core.tech.alerts.task.AlertNameAggregationKeyImpl;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertTimeseriesAggregationForCacheTask implements Cancellable<List<FlexDataEntry>> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Set by cancel() and read on each pass of the read loop and in aggregate(), so it is atomic
     * for use across threads.
     */
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);

    private final AlertStoreManager alertStore;
    private final AlertsManager alertsManager;
    private final HistoricalDeviceInfoService historicalService;

    private final QueryPath queryPath;
    private final long startTime;
    private final long endTime;
    private final AlertTechnology alertTechnology;
    private final AlertsDashboardCache alertsDashboardCache;

    /**
     * Holds a copy of the caller's map, filled by putAll in the constructor, so later changes to
     * the caller's map do not reach the name-based aggregation key.
     */
    private final Map<String, InfoElementId> triggerMapping = new HashMap<>();
    private final Interval interval;
    private final AlertsQueryRequest request;

    private AlertAggregationTask aggregationTask;
    /**
     * A one-field NetFlow v9 record layout holding the alert info element; processAggregation
     * reads each 8-byte aggregation key through it to build a FlexDataEntry.
     */
    private final Template template = new Template.Builder(FlowVersion.NETFLOW_V9, 1).addFieldWithMaxLength(SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.LIVEACTION_ALERT)).build();
    private final AlertAggregationKey aggregationKey;
    private final List<FlexDataEntry> flexDataEntries = new ArrayList<>();

    /**
     * Length of one bucket in the same units as the timestamps; call() divides a sample's offset
     * by it to find the bucket index.
     */
    private long intervalPeriod = 0;

    public AlertTimeseriesAggregationForCacheTask(
            final AlertStoreManager alertStore,
            final HistoricalDeviceInfoService historicalService,
            final AlertsManager alertsManager,
            final AlertsDashboardCache alertsDashboardCache,
            final Map<String, InfoElementId> triggerMapping,
            final AlertsQueryRequest request) {
        ValidationUtils.checkNull(alertStore);
        ValidationUtils.checkNull(alertsDashboardCache);
        ValidationUtils.checkNull(triggerMapping);
        ValidationUtils.checkNull(alertsManager);
        ValidationUtils.checkNull(historicalService);
        ValidationUtils.checkNull(request);

        this.alertStore = alertStore;
        this.historicalService = historicalService;
        this.alertsManager = alertsManager;
        this.alertsDashboardCache = alertsDashboardCache;
        this.triggerMapping.putAll(triggerMapping);
        this.request = request;

        this.alertTechnology = request.getAlertTechnology();
        this.startTime = request.getStartTime();
        this.endTime = request.getEndTime();
        this.queryPath = AlertStoreSchemaManager.resolveQueryPathForDevices(request.getDeviceSerials());

        this.interval = request.getInterval();

        // Custom intervals have no fixed period, so the period is derived from the requested start
        // and end instead of being taken from the interval.
        if (interval.isCustomInterval())
            this.intervalPeriod = Intervals.getQueryPeriodForCustomInterval(startTime, endTime);
        else
            this.intervalPeriod = interval.getQueryPeriod();

        // GROUP dashboards count alerts per trigger group; every other technology counts per
        // trigger name, limited to the trigger groups mapped to that technology.
        if (this.alertTechnology == AlertTechnology.GROUP) {
            this.aggregationKey = new AlertGroupAggregationKeyImpl(AlertsDashboardNameMappings.getTriggerGroupInfoElementIdMap());
        } else {
            // This could potentially be several trigger groups
            final Set<TriggerGroup> triggerGroups = AlertsDashboardNameMappings.getTriggerGroupFromAlertTechnology(this.alertTechnology);
            this.aggregationKey = new AlertNameAggregationKeyImpl(triggerGroups, this.triggerMapping);
        }
    }

    @Override
    public void cancel() {
        this.isCancelled.set(true);
        if (this.aggregationTask != null) {
            this.aggregationTask.cancel();
            this.aggregationTask = null;
        }
    }

    @Override
    public List<FlexDataEntry> call() {

        // Handed to the cache, which keeps at most this many periods for the request.
        final int numPeriods;

        if (interval.isCustomInterval())
            numPeriods = Intervals.getNumPeriodsForCustomInterval(startTime, endTime);
        else
            numPeriods = interval.getNumPeriods();

        final List<Pair<Long, Long>> intervalPairs = Intervals.getIntervalPairs(interval, this.startTime, this.endTime);
        final Map<Long, Map<Long, FlexIntervalDataImpl>> intervalAggregatedData = new HashMap<>();

        // With no interval pairs there is nothing to bucket or cache, so null is returned before
        // the store is queried.
        if (intervalPairs.isEmpty()) {
            return null;
        }

        // Bucket offsets are measured from the start of the first pair, not from the requested
        // start time.
        final long truncatedStartTime = intervalPairs.get(0).getFirst();
        final long truncatedEndTime = intervalPairs.get(0).getSecond();

        LOGGER.printf(Level.DEBUG, "truncatedStartTime: %tc, truncatedEndTime: %tc", truncatedStartTime, truncatedEndTime);

        // Only for report intervals, the request's cached periods are swapped for an empty map
        // before the periods are written again.
        if (this.interval instanceof AlertsReportInterval) {
            // Clear the cache based on the distinct alert dashboard request
            alertsDashboardCache.clearCache(this.request.getAlertsDashboardRequest());
        }

        LOGGER.debug("intervals: {}", () -> intervalPairs.size());

        final long debugExecutionTaskStartTime = LOGGER.isDebugEnabled() ?
                System.currentTimeMillis() :
                0;

        LOGGER.printf(Level.TRACE, "startTime: %tc, endTime: %tc", startTime, endTime);

        // Each requested criterion adds one query type. TYPE is added only when trigger ids were
        // given, and SEVERITY_RANGE only together with SEVERITY when higher levels are wanted.
        final List<AlertQueryType> queryTypes = new ArrayList<>();
        if (this.request.isIncludePositiveAlerts())
            queryTypes.add(AlertQueryType.POSITIVE);
        if (this.request.isIncludeNegativeAlerts())
            queryTypes.add(AlertQueryType.NEGATIVE);
        if (!this.request.getTriggerIds().isEmpty())
            queryTypes.add(AlertQueryType.TYPE);
        final SyslogSeverity severity = this.request.getSeverity();
        if (severity != null) {
            queryTypes.add(AlertQueryType.SEVERITY);
            if (this.request.isIncludeHigherSeverityLevels())
                queryTypes.add(AlertQueryType.SEVERITY_RANGE);
        }
        final AlertQueryFilter filter = new AlertQueryFilter(queryTypes, this.request.getTriggerIds(), severity);

        final FlowStoreQueryParams params = new FlowStoreQueryParams()
                .setQueryPath(this.queryPath)
                .setTimeRange(startTime, endTime)
                .setRecordFilter(filter);

        // The iterator holds store resources until dispose() in the finally block, which also runs
        // on the cancelled early return.
        final ResourceIterator<DataRecord> iterator = this.alertStore.retrieveAlerts(params);
        DataRecord sample = null;
        long bucketNum = 0;
        long sampleTime = 0;

        try {

            while (iterator.hasNext()) {

                // A cancelled query returns an empty list, while a completed one returns null and
                // leaves its results in the cache.
                if (isCancelled.get()) {
                    final String range = new Date(startTime) + " - " + new Date(endTime);
                    LOGGER.info("[" + this.alertTechnology + ", " + range + "] Query cancelled.");
                    flexDataEntries.clear();
                    return new ArrayList<>();
                }

                // read the sample
                sample = iterator.next();
                if (sample == null) {
                    continue;
                }
                // Compute which bucket to update
                sampleTime = sample.getTimeMillis() - truncatedStartTime;
                bucketNum = sampleTime / intervalPeriod;
                // Samples whose bucket index lies past the last interval pair are skipped, not
                // clamped into the last bucket.
                if (bucketNum >= intervalPairs.size()) {
                    continue;
                }

                final Pair<Long, Long> intervalPair = intervalPairs.get((int) bucketNum);
                aggregate(intervalPair, sample, intervalAggregatedData);

            }
        } finally {
            iterator.dispose();
        }

        // Loops over all interval pairs, not only those that got alerts, so an interval with no
        // alerts is still cached, with an empty result.
        for (final Pair<Long, Long> intervalPair : intervalPairs) {
            Map<Long, FlexIntervalDataImpl> aggregateData = intervalAggregatedData.get(intervalPair.getFirst());
            if (aggregateData == null) {
                aggregateData = new HashMap<>();
            }
            processAggregation(intervalPair, numPeriods, aggregateData);
        }

        LOGGER.debug("** Alert Dashboard Query - {} ms **", () -> System.currentTimeMillis() - debugExecutionTaskStartTime);

        return null;
    }

    /**
     * Converts one interval's counts, keyed by long aggregation key, into the cache's shape: every
     * entry goes under the empty exporter id, keyed by a FlexDataEntry.
     */
    private void processAggregation(
            final Pair<Long, Long> intervalPair,
            final int numPeriods,
            final Map<Long, FlexIntervalDataImpl> aggregateData) {
        final Map<ExporterId, Map<FlexDataEntry, FlexIntervalDataImpl>> result = new HashMap<>();
        final ExporterId exporterId = ReportingConstants.EMPTY_EXPORTER_ID;
        @SuppressWarnings("unchecked") final BandPath<String, ExporterId> bandPath = AlertStoreSchemaManager.resolveInsertionPath(exporterId);
        final Map<FlexDataEntry, FlexIntervalDataImpl> cacheData = new HashMap<>();
        result.put(exporterId, cacheData);

        for (final Map.Entry<Long, FlexIntervalDataImpl> aggregateDataEntry : aggregateData.entrySet()) {
            // Add key to immutable byte buffer for data record interpretation
            final Long index = aggregateDataEntry.getKey();
            final ArrayExpandableByteBuffer keyAndAggregateByteBuffer = new ArrayExpandableByteBuffer();

            // Add key to keyAndAggregateByteBuffer
            keyAndAggregateByteBuffer.putLong(index);
            try {
                final DataRecord dataRecord = DataRecord.interpret(template, keyAndAggregateByteBuffer.toImmutableByteBuffer(), bandPath, 0L, 0L);
                final FlexDataEntry flexDataEntry = new FlexDataEntryImpl(dataRecord);
                cacheData.put(flexDataEntry, aggregateDataEntry.getValue());
            } catch (InvalidDataException e) {
                LOGGER.error("unable to create flex key for aggregation", e);
            }
        }

        LOGGER.trace(() -> String.format("Cached data for %s: %tc -- %tc (%s)", this.alertTechnology, intervalPair.getFirst(), intervalPair.getSecond(), result.size()));
        // The cache trims the request's periods to numPeriods after this insert.
        alertsDashboardCache.addToCache(this.request.getAlertsDashboardRequest(), intervalPair.getFirst(), intervalPair.getSecond(), result, numPeriods);
    }

    /**
     * Adds one to the count for the sample's aggregation key inside its interval, creating the
     * interval map and the counter on first use.
     */
    private void aggregate(
            final Pair<Long, Long> intervalPair,
            final DataRecord dataRecord,
            final Map<Long, Map<Long, FlexIntervalDataImpl>> intervalAggregatedData) {
        // An empty algorithm definition, because only the entry count is kept, with no field
        // values.
        final FlexAggregationAlgorithmDefinition flexAggregationDefinition = FlexAggregationAlgorithmDefinition.getEmptyDefinition();

        final long startTime = intervalPair.getFirst();
        final long endTime = intervalPair.getSecond();

        if (isCancelled.get()) {
            final String range = new Date(startTime) + " - " + new Date(endTime);
            LOGGER.info("[" + this.alertTechnology + ", " + range + "] Query cancelled.");
            flexDataEntries.clear();
            return;
        }

        if (dataRecord == null) {
            return;
        }
        // Stays null when the alert id cannot be read or the trigger is unknown; such records are
        // logged and not counted.
        TriggerDescriptor triggerDescriptor = null;

        try {
            final String triggerName = dataRecord.readFieldValue(SnmpInfoElements.ALERT_ID);
            final TriggerId triggerId = new TriggerIdImpl(triggerName);
            triggerDescriptor = this.alertsManager.getTriggerDescriptor(triggerId);
        } catch (NoSuchObjectException e) {
            LOGGER.error("Couldnt map the alert type in the manager", e);
        } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
            LOGGER.error("Unable to read trigger id from alert record", e);
        }

        if (triggerDescriptor == null) {
            return;
        }

        // The key's filter decides whether this trigger is counted at all for the dashboard's
        // technology.
        if (this.aggregationKey.filter(triggerDescriptor)) {
            final Long key = this.aggregationKey.getKey(triggerDescriptor);
            // Interval maps are keyed by the interval's start time, which call() later uses to
            // look them up for each pair.
            Map<Long, FlexIntervalDataImpl> aggregateData = intervalAggregatedData.get(startTime);

            if (aggregateData == null) {
                aggregateData = new HashMap<>();
                intervalAggregatedData.put(startTime, aggregateData);
            }

            FlexIntervalDataImpl keyRunningTotal = aggregateData.get(key);

            if (keyRunningTotal == null) {
                // Each counter records the length of its interval, the pair's end minus its start.
                final long interval = endTime - startTime;
                keyRunningTotal = new FlexIntervalDataImpl(flexAggregationDefinition, false, interval);
                aggregateData.put(key, keyRunningTotal);
            }
            keyRunningTotal.addEntryCount();
        }
    }
}
