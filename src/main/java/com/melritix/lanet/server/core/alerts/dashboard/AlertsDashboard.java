/*
 * Maintains live alert dashboards, one per AlertsDashboardRequest, and pushes merged alert data to
 * registered listeners. addListener starts an initial distributed query over the request's
 * interval when no scheduled task exists yet for that request, and then, if data came back,
 * schedules a fixed-rate CachedIntervalQueryTask that queries the next cache period.
 * processResults merges each batch of node results into one AlertsData, which is cached in
 * alertsDataMap and sent through the request's EventDispatcher. The synchronized maps, all keyed
 * by the request, plus the static periodMap carry state between these steps, and removeListener
 * tears them down when the last listener leaves.
 */
package com.melritix.lanet.server.core.alerts.dashboard;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertTechnology;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardListener;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardNameMappings;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsData;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.flexentry.FlexEntryAggregatorDataset;
import com.melritix.lanet.commons.core.flexentry.FlexEntryAggregatorDatasets;
import com.melritix.lanet.commons.core.flexentry.FlexEntryAggregatorTotalDataEntry;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.report.Interval;
import com.melritix.lanet.commons.core.report.Intervals;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.server.core.alerts.AlertsQuery;
import com.melritix.lanet.server.core.alerts.AlertsQueryRequest;
import com.melritix.lanet.server.core.tech.netflow.systemcache.CachePeriod;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.dashboard.NodeAlertDashboardDistributionRemoveCacheRequest;
import com.melritix.lanet.server.core.tech.nodedistro.dashboard.NodeAlertDashboardDistributionRequest;
import com.melritix.lanet.server.core.tech.nodedistro.dashboard.NodeAlertDashboardDistributionResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertsDashboard {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * addListener and removeListener acquire this guard before touching shared state and throw
     * IllegalStateException when acquisition fails; the release sits in a finally block so an
     * exception cannot leave it held.
     */
    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();
    private final SdfConfigManager sdfConfigManager;
    private final TimeService timeService;
    private final ServerNodeDistributionService serverNodeDistributionService;
    /**
     * Holds the fixed-rate future of each request's scheduled task; a non-null entry is what
     * addListener and sendCachedData take as "already running".
     */
    private final Map<AlertsDashboardRequest, ScheduledFuture<?>> dashboardFuturesMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * One single-threaded scheduler per request, created on the first scheduled start and reused
     * afterwards; only removeListener for a restricted-user request shuts it down.
     */
    private final Map<AlertsDashboardRequest, ScheduledExecutorService> dashboardSchedulerMap = Collections.synchronizedMap(new HashMap<>());
    private final Map<AlertsDashboardRequest, EventDispatcher<AlertsDashboardListener>> dashboardDispatchersMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Guards executeAlertsQuery: Set.add returns false when the request is already present, so a
     * second concurrent call for the same request does nothing.
     */
    private final Set<AlertsDashboardRequest> queriesInProgress = Collections.synchronizedSet(new HashSet<>());
    private final Map<AlertsDashboardRequest, AlertsData> alertsDataMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Presence of a key, even one mapped to null, marks the request as still wanted; the initial
     * query, the scheduling decision and the scheduled task check containsKey before they proceed
     * or push data, and removeListener removes the key and cancels the stored request id.
     */
    private final Map<AlertsDashboardRequest, Pair<UUID, NodeAlertDashboardDistributionRequest>> alertsQueryMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * When true, addListener runs the query on the calling thread and the scheduled task takes its
     * clock from testTime instead of the system clock.
     */
    private boolean isDebugMode;
    /**
     * Read only in debug mode; if it is null there, the scheduled task leaves the current time at
     * 0 and does not extend the last period.
     */
    private Long testTime = null;

    /**
     * Static, so it is shared by every instance; processResults writes the first and last cache
     * period per request when cacheRequest is true, and CachedIntervalQueryTask reads them, both
     * under a lock on this map.
     */
    private static final HashMap<AlertsDashboardRequest, Pair<CachePeriod, CachePeriod>> periodMap = new HashMap<>();

    public AlertsDashboard(final SdfConfigManager sdfConfigManager, final TimeService timeService, final ServerNodeDistributionService serverNodeDistributionService) {
        ValidationUtils.checkNull (sdfConfigManager);
        ValidationUtils.checkNull (timeService);
        ValidationUtils.checkNull (serverNodeDistributionService);

        this.sdfConfigManager = sdfConfigManager;
        this.timeService = timeService;
        this.serverNodeDistributionService = serverNodeDistributionService;
    }

    /**
     * Delegates to the dispatcher of one request; a request with no dispatcher is ignored.
     */
    void syncListeners(final AlertsDashboardRequest alertsDashboardRequest) {
        final EventDispatcher<AlertsDashboardListener> eventDispatcher = dashboardDispatchersMap.get(alertsDashboardRequest);
        if (eventDispatcher != null) {
            eventDispatcher.syncListeners();
        }
    }

    void syncListeners() {
        for (final EventDispatcher<AlertsDashboardListener> dispatcher : dashboardDispatchersMap.values()) {
            dispatcher.syncListeners();
        }
    }

    /**
     * Runs one distributed query for the given window and returns the merged data, or null when no
     * results came back. The request id pair is stored in alertsQueryMap before processing so that
     * removeListener can cancel it while it runs. Data is cached and pushed only while the
     * dispatcher has listeners; otherwise it is just returned.
     */
    AlertsData executeInitialQuery(final AlertsDashboardRequest alertsDashboardRequest, final List<DeviceSerial> deviceSerials, final long start, final long end) {
        ValidationUtils.checkNull (alertsDashboardRequest);
        ValidationUtils.checkNull (deviceSerials);

        // Keeps the id string of each trigger whose group is among the groups mapped from the
        // request's alert technology; for example, if the technology maps to one group, only
        // triggers of that group are sent with the query.
        final Triggers[] values = Triggers.values();
        final Set<TriggerGroup> triggerGroupFromAlertTechnology = AlertsDashboardNameMappings.getTriggerGroupFromAlertTechnology (alertsDashboardRequest.getAlertTechnology ());
        final List<String> triggerIds = new ArrayList<>();
        for (final Triggers value : values) {
            if (triggerGroupFromAlertTechnology.contains (value.getGroup ())) {
                triggerIds.add (value.getId ().getIdString ());
            }
        }

        final AlertsQueryRequest request = new AlertsQueryRequest(deviceSerials, alertsDashboardRequest, start, end, triggerIds);

        // Timestamps are taken only when debug logging is on; otherwise both stay 0, and the
        // lambda messages below are never built.
        final long debugStart = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        final ImmutablePair<UUID, NodeAlertDashboardDistributionRequest> key = new ImmutablePair<>(serverNodeDistributionService.generateRequestId(), new NodeAlertDashboardDistributionRequest(sdfConfigManager, request));
        alertsQueryMap.put(alertsDashboardRequest, key);
        final Collection<NodeResult> results = serverNodeDistributionService.process(key.getFirst(), key.getSecond());
        final AlertsData alertsData = processResults(results, true);

        final long debugEnd = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        LOGGER.debug(() -> "Initial query start time: " + new Date(debugStart));
        LOGGER.debug(() -> "Initial query end time: " + new Date(debugEnd));
        LOGGER.debug(() -> "Initial query run time: " + ((debugEnd - debugStart) / 1000.0) + " seconds");

        // processResults returns null only for a null result collection; if the key has meanwhile
        // been removed from alertsQueryMap, removeListener cancelled the request, so this is
        // logged as a cancellation rather than a warning.
        if (alertsData == null) {
            if (!alertsQueryMap.containsKey(alertsDashboardRequest)) {
                final String range = "" + new Date(start) + " - " + new Date(end);
                LOGGER.info("Initial query: [" + alertsDashboardRequest.getAlertTechnology() + ", " + range + "] Query cancelled.");
            }
            else {
                LOGGER.warn("Alerts data is null for [" + alertsDashboardRequest.getAlertTechnology() + ", " + alertsDashboardRequest.getInterval() + "].");
            }

            return null;
        }

        // The returned data still reaches executeAlertsQuery, which uses it to decide whether to
        // start the scheduled query, even when nothing is cached here.
        final EventDispatcher<AlertsDashboardListener> eventDispatcher = dashboardDispatchersMap.get(alertsDashboardRequest);
        if (eventDispatcher != null) {
            if (eventDispatcher.getListenerCount() > 0) {
                alertsDataMap.put(alertsDashboardRequest, alertsData);
                eventDispatcher.getDispatchingProxy().updateDashboardData(alertsData);
            }
        }

        return alertsData;
    }

    /**
     * Folds every NodeAlertDashboardDistributionResult into one AlertsData: the first result with
     * data supplies the starting datasets, options and totals, and each later result merges into
     * them by alert key and timestamp. Null or other result types and results without data are
     * skipped. A null collection gives null; a collection with no usable result gives empty
     * aggregates with start Long.MAX_VALUE and end Long.MIN_VALUE.
     */
    public static AlertsData processResults(final Collection<NodeResult> results, final boolean cacheRequest) {
        if (results == null) {
            return null;
        }

        // The overall window is the minimum start and maximum end over all results; for example,
        // results spanning 100–200 and 50–150 give 50–200.
        long startTime = Long.MAX_VALUE;
        long endTime = Long.MIN_VALUE;
        FlexEntryAggregatorDatasets<FlexDataEntry> aggregateDatasets = new FlexEntryAggregatorDatasets<>();
        FlexFlowOptionsManager aggregateOptionsManager = new FlexFlowOptionsManager();
        List<FlexEntryAggregatorTotalDataEntry<FlexDataEntry>> aggregateTotalEntries = new ArrayList<>();
        boolean isFirst = true;
        for (final NodeResult result : results) {
            if ((result == null) || !(result instanceof NodeAlertDashboardDistributionResult)) {
                continue;
            }

            final NodeAlertDashboardDistributionResult distroResult = (NodeAlertDashboardDistributionResult) result;
            // Remember the first and last cache periods for the scheduled interval queries
            if (cacheRequest) {
                final CachePeriod firstPeriod = distroResult.getFirstPeriod();
                final CachePeriod lastPeriod = distroResult.getLastPeriod();
                final AlertsDashboardRequest alertsDashboardRequest = distroResult.getAlertsDashboardRequest();
                final ImmutablePair<CachePeriod, CachePeriod> cachePair = new ImmutablePair<>(firstPeriod, lastPeriod);
                // If several results carry the same request, the last one processed sets the
                // periods the scheduled task will use.
                synchronized (periodMap) {
                    periodMap.put(alertsDashboardRequest, cachePair);
                }
            }

            final AlertsData resultData = distroResult.getResultData();
            if (resultData == null) {
                LOGGER.warn("[AlertsDashboard] Null result from distributed request");
                continue;
            }

            final long tempStart = resultData.getStartTime();
            if (tempStart < startTime) {
                startTime = tempStart;
            }

            final long tempEnd = resultData.getEndTime();
            if (tempEnd > endTime) {
                endTime = tempEnd;
            }

            // The first result with data becomes the base that later results merge into, so it
            // needs no key reads of its own.
            if (isFirst) {
                aggregateDatasets = resultData.getDatasets();
                aggregateOptionsManager = resultData.getFlexFlowOptionsManager();
                aggregateTotalEntries = resultData.getTotalDataEntries();

                isFirst = false;
                continue;
            }

            // Collects the alert key of every dataset in this result; the totals merge below
            // replaces an aggregate total only when its key appears here.
            final List<Long> datasetKeys = new ArrayList<>();
            final FlexEntryAggregatorDatasets<FlexDataEntry> datasets = resultData.getDatasets();
            for (final FlexEntryAggregatorDataset<FlexDataEntry> dataset : datasets.getDatasets()) {
                final InfoElement<UnsignedLong> infoElement = SnmpInfoElements.getInfoElement(dataset.getKey().getDataRecord().getTemplate().getFlowVersion(), SnmpInfoElements.LIVEACTION_ALERT);
                // If the key cannot be read it stays -1 and is not recorded, but the per-timestamp
                // merge below still writes -1 as the key of any merged entry.
                long key = -1;
                try {
                    key = dataset.getKey().getDataRecord().readFieldValue(infoElement).longValue();
                    datasetKeys.add(key);
                }
                catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                    LOGGER.error("Unable to add dataset value key", e);
                }

                // A dataset whose key is not yet in the aggregate is added whole; otherwise its
                // entries are merged into the existing dataset timestamp by timestamp.
                if (aggregateDatasets.getDataset(dataset.getKey()) == null) {
                    aggregateDatasets.addDataset(dataset);
                    continue;
                }

                final FlexEntryAggregatorDataset<FlexDataEntry> subDataset = aggregateDatasets.getDataset(dataset.getKey());
                // Each incoming entry is summed with the aggregate entry of the same time; if
                // several aggregate entries share that time, the last merge wins. Incoming entries
                // with no matching time, or whose merge returns null, are not added.
                for (final FlexDataEntry incomingData : dataset.getResults()) {
                    FlexDataEntry newEntry = null;
                    boolean found = false;
                    for (final FlexDataEntry data : subDataset.getResults()) {
                        if (data.getTime() == incomingData.getTime()) {
                            found = true;
                            newEntry = mergeAlertFlexDataEntries (data, incomingData, key);
                        }
                    }

                    if (found && (newEntry != null)) {
                        subDataset.putResultData(newEntry);
                    }
                }
            }

            final FlexFlowOptionsManager flexFlowOptionsManager = resultData.getFlexFlowOptionsManager();
            // Combines the options of this result with those gathered so far into a new manager,
            // which becomes the aggregate.
            final FlexFlowOptionsManager mergedOptions = flexFlowOptionsManager.mergeToNew(aggregateOptionsManager);
            aggregateOptionsManager = mergedOptions;

            final List<FlexEntryAggregatorTotalDataEntry<FlexDataEntry>> totalDataEntries = resultData.getTotalDataEntries();
            // For each incoming total, finds the aggregate total with the same alert key, sums
            // their flow counts, and puts the merged entry at the old entry's position so the list
            // order holds until the final sort. Incoming totals with no matching key leave
            // newEntry null and are not appended.
            for (int i = 0; i < totalDataEntries.size(); i++) {
                final FlexEntryAggregatorTotalDataEntry<FlexDataEntry> dataset = totalDataEntries.get(i);
                final InfoElement<UnsignedLong> keyInfoElement = SnmpInfoElements.getInfoElement(dataset.getKey().getDataRecord().getTemplate().getFlowVersion(), SnmpInfoElements.LIVEACTION_ALERT);

                FlexEntryAggregatorTotalDataEntry<FlexDataEntry> newEntry = null;
                final List<FlexDataEntry> alteredKeys = new ArrayList<>();

                final FlexDataEntry key = dataset.getKey();
                long oldKey = -1;
                try {
                    oldKey = key.getDataRecord().readFieldValue(keyInfoElement).longValue();
                    // Stops at the first aggregate total with the same key, so only that entry is
                    // merged.
                    for (final FlexEntryAggregatorTotalDataEntry<FlexDataEntry> aggEntry : aggregateTotalEntries) {
                        final long newKey = aggEntry.getKey().getDataRecord().readFieldValue(keyInfoElement).longValue();
                        if (newKey == oldKey) {
                            final FlexDataEntry aggregatedValue = aggEntry.getAggregatedValue();
                            final FlexDataEntry incomingValue = dataset.getAggregatedValue();
                            final FlexDataEntry mergedValue = mergeAlertFlexDataEntries(incomingValue, aggregatedValue, oldKey);
                            if (mergedValue != null) {
                                newEntry = new FlexEntryAggregatorTotalDataEntry<>(key, mergedValue);
                                alteredKeys.add(key);
                            }
                            break;
                        }
                    }
                }
                catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                    LOGGER.error("Couldnt read key", e);
                }

                // tag counts the entries before the one to replace, including entries whose key
                // cannot be read; for example, a match in the third entry gives tag 2, so the
                // merged entry is inserted back at index 2.
                if (newEntry != null) {
                    FlexEntryAggregatorTotalDataEntry<FlexDataEntry> deleteMe = null;
                    int tag = 0;
                    for (final FlexEntryAggregatorTotalDataEntry<FlexDataEntry> entry : aggregateTotalEntries) {
                        try {
                            final long newKey = entry.getKey().getDataRecord().readFieldValue(keyInfoElement).longValue();
                            for (final FlexDataEntry alteredKey : alteredKeys) {
                                oldKey = alteredKey.getDataRecord().readFieldValue(keyInfoElement).longValue();
                                if (newKey == oldKey) {
                                    deleteMe = entry;
                                    break;
                                }
                            }

                            if (deleteMe == null) {
                                ++tag;
                            }
                            else {
                                break;
                            }
                        }
                        catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                            LOGGER.error("Unable to read key", e);
                            ++tag;
                        }
                    }

                    // The replacement happens only when this result's own datasets carried the
                    // same alert key; otherwise continue leaves the aggregate total as it was. A
                    // failed read here still falls through to the replacement.
                    try {
                        final long replaceKey = dataset.getKey().getDataRecord().readFieldValue(keyInfoElement).longValue();
                        if (!datasetKeys.contains(replaceKey)) {
                            continue;
                        }
                    }
                    catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                        LOGGER.error("Unable to read key", e);
                    }

                    // Removing first and then inserting at tag keeps the list the same length,
                    // with the merged entry where the old one stood.
                    aggregateTotalEntries.remove(deleteMe);
                    aggregateTotalEntries.add(tag, newEntry);
                }
            }
        }

        // Sort total entries by flow count, highest first.
        Collections.sort(aggregateTotalEntries, new Comparator<FlexEntryAggregatorTotalDataEntry<FlexDataEntry>>() {
            @Override
            public int compare(final FlexEntryAggregatorTotalDataEntry<FlexDataEntry> entry1, final FlexEntryAggregatorTotalDataEntry<FlexDataEntry> entry2) {
                // A missing total-flows field falls back to a one-byte zero value, and a null
                // object value counts as 0, so entries without counts sort last.
                FFDefaultLongValue flowCount = (FFDefaultLongValue) entry1.getAggregatedValue().getFieldValue(SnmpInfoElements.TOTAL_FLOWS_EXP, (FlexFlowFieldValue) new FFDefaultLongValue(new byte[] { (byte) 0 }));
                final long value1 = (flowCount.getObjectValue() == null) ? 0L : flowCount.getObjectValue().longValue();
                flowCount = (FFDefaultLongValue) entry2.getAggregatedValue().getFieldValue(SnmpInfoElements.TOTAL_FLOWS_EXP, (FlexFlowFieldValue) new FFDefaultLongValue(new byte[] { (byte) 0 }));
                final long value2 = (flowCount.getObjectValue() == null) ? 0L : flowCount.getObjectValue().longValue();
                // Comparing value2 with value1 reverses the natural order; counts 5 and 9 put the
                // entry with 9 first.
                return Long.compare(value2, value1);
            }
        });

        return new AlertsData(aggregateDatasets, aggregateTotalEntries, aggregateOptionsManager, startTime, endTime);
    }

    /**
     * Builds one entry holding the key and the sum of the total-flows counts of both records, read
     * through the NetFlow v9 element, and stamped with the first argument's time. It returns null
     * when either record lacks that element, a read fails or the new record cannot be interpreted.
     * For example, key 7 with counts 3 and 4 gives a record holding 7 and 7.
     */
    private static FlexDataEntry mergeAlertFlexDataEntries(final FlexDataEntry incomingValue, final FlexDataEntry aggregatedValue, final long key) {
        final DataRecord dataRecord = incomingValue.getDataRecord();
        final DataRecord aggDataRecord = aggregatedValue.getDataRecord();
        final InfoElement<UnsignedLong> infoElement = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.TOTAL_FLOWS_EXP);
        final boolean hasInfoElementId = dataRecord.hasInfoElementId(infoElement.getId());
        final boolean hasInfoElementId2 = aggDataRecord.hasInfoElementId(infoElement.getId());
        if (hasInfoElementId && hasInfoElementId2) {
            try {
                final long value = aggDataRecord.readFieldValue(infoElement).longValue();
                final long value2 = dataRecord.readFieldValue(infoElement).longValue();

                // The 16-byte buffer holds two 8-byte longs, the key first and the summed count
                // second, interpreted against AlertsQuery.TEMPLATE.
                final ImmutableByteBufferBuilder keyAndAggregateByteBuffer = new ImmutableByteBufferBuilder(16);
                keyAndAggregateByteBuffer.putLong(key);
                keyAndAggregateByteBuffer.putLong(value + value2);
                try {
                    final DataRecord newDataRecord = DataRecord.interpret (AlertsQuery.TEMPLATE, keyAndAggregateByteBuffer.freeze(), ReportingConstants.EMPTY_BAND_PATH, dataRecord.getTimeMillis(), 0L);
                    final FlexDataEntry flexDataEntry = new FlexDataEntryImpl(newDataRecord);
                    return flexDataEntry;
                }
                catch (InvalidDataException e) {
                    LOGGER.error("unable to create flex key for aggregation", e);
                    return null;
                }
            }
            catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException ex) {
                LOGGER.warn("Unable to read field", ex);
                return null;
            }
        }
        return null;
    }

    /**
     * Passes a null start and end, so executeAlertsQuery queries the request's standard interval
     * ending now, and asks for both the initial and the scheduled query.
     */
    public void addListener(final AlertsDashboardRequest alertsDashboardRequest, final UserDeviceAccess userDeviceAccess, final AlertsDashboardListener listener) {
        this.addListener(alertsDashboardRequest, userDeviceAccess, null, null, true, true, listener);
    }

    /**
     * Creates the request's dispatcher on first use and registers the listener. If no scheduled
     * task exists yet, it runs executeAlertsQuery, in a new thread unless in debug mode; otherwise
     * it resends the cached data, if any, through the dispatcher so the new listener gets data at
     * once.
     */
    void addListener(final AlertsDashboardRequest alertsDashboardRequest, final UserDeviceAccess userDeviceAccess, final Long start, final Long end, final boolean doInitialQuery, final boolean startScheduledQuery, final AlertsDashboardListener listener) {
        ValidationUtils.checkNull(listener);
        ValidationUtils.checkNull(alertsDashboardRequest);

        if (!shutdown.acquire()) {
            throw new IllegalStateException("AlertsDashboard is shut down.");
        }

        try {
            final AlertTechnology alertTechnology = alertsDashboardRequest.getAlertTechnology();
            final Interval interval = alertsDashboardRequest.getInterval();
            EventDispatcher<AlertsDashboardListener> eventDispatcher = dashboardDispatchersMap.get(alertsDashboardRequest);
            if (eventDispatcher == null) {
                eventDispatcher = new EventDispatcher<>(AlertsDashboardListener.class);
                dashboardDispatchersMap.put(alertsDashboardRequest, eventDispatcher);
            }
            // Mapping the request to null when the first listener arrives makes containsKey true,
            // so the query steps see the request as wanted, while removeListener's null check
            // skips cancelling until a real request id is stored.
            if (eventDispatcher.getListenerCount() == 0) {
                alertsQueryMap.put(alertsDashboardRequest, null);
            }
            eventDispatcher.addListener(listener);
            LOGGER.debug("*** Add Listener *** [{}, {}] Dispatcher count: {}", alertTechnology, interval, eventDispatcher.getListenerCount());
            // While the first query is still running there is no future yet, so another listener
            // starts another executeAlertsQuery; queriesInProgress turns that call into a no-op if
            // the first is still in progress.
            if (dashboardFuturesMap.get(alertsDashboardRequest) == null) {
                if (isDebugMode) {
                    this.executeAlertsQuery (start, end, doInitialQuery, startScheduledQuery, alertsDashboardRequest, userDeviceAccess);
                }
                else {
                    ThreadManagement.performInThread(new Runnable() {
                        @Override
                        public void run() {
                            executeAlertsQuery (start, end, doInitialQuery, startScheduledQuery, alertsDashboardRequest, userDeviceAccess);
                        }
                    }, "[AlertsDashboard-addListener-" + alertTechnology + "]");
                }
            }
            else {
                final AlertsData data = alertsDataMap.get(alertsDashboardRequest);
                if (data != null) {
                    LOGGER.debug("[{}] Sending cached data to listeners.", alertTechnology);
                    eventDispatcher.getDispatchingProxy().updateDashboardData(data);
                }
            }
        }
        finally {
            shutdown.release();
        }
    }

    void setIsDebugMode(final boolean isDebugMode) {
        this.isDebugMode = isDebugMode;
    }

    void setTestTime(final Long testTime) {
        this.testTime = testTime;
    }

    /**
     * Queries the user's view devices for restricted-user requests and all configured devices
     * otherwise; in the restricted case userDeviceAccess must be non-null. Then it runs the
     * initial query and, when allowed, starts the scheduled updates.
     */
    void executeAlertsQuery(final Long start, final Long end, final boolean doInitialQuery, final boolean startScheduledQuery, final AlertsDashboardRequest alertsDashboardRequest, final UserDeviceAccess userDeviceAccess) {
        final List<DeviceSerial> deviceSerialsToQueryFor = new ArrayList<>();
        final String restrictedViewAccessUsername = alertsDashboardRequest.getRestrictedViewAccessUsername();
        if (restrictedViewAccessUsername != null) {
            deviceSerialsToQueryFor.addAll(userDeviceAccess.getViewDevices());
        }
        else {
            deviceSerialsToQueryFor.addAll(sdfConfigManager.getDeviceSerials());
        }

        if (queriesInProgress.add(alertsDashboardRequest)) {
            try {
                Long startTime = start;
                Long endTime = end;
                // If either bound is missing, the window is the interval's query interval ending
                // at the system clock; with a query interval of 3600000 ms at time T it becomes
                // T-3600000 to T.
                if ((endTime == null) || (startTime == null)) {
                    endTime = System.currentTimeMillis();
                    startTime = endTime - alertsDashboardRequest.getInterval().getQueryInterval();
                }

                AlertsData data = null;
                if (doInitialQuery) {
                    data = this.executeInitialQuery(alertsDashboardRequest, deviceSerialsToQueryFor, startTime, endTime);
                }

                // Scheduling needs either data from the initial query with scheduling requested,
                // or debug mode without an initial query; in both cases the request must still be
                // in alertsQueryMap, so a listener that left during the query stops the schedule
                // from starting.
                if ((((data != null) && startScheduledQuery) || (!doInitialQuery && isDebugMode)) && alertsQueryMap.containsKey(alertsDashboardRequest)) {
                    // Start the scheduled push updates
                    this.startScheduledDashboardQuery(alertsDashboardRequest, deviceSerialsToQueryFor, startTime, endTime);
                }
            }
            finally {
                // Released in finally so a failed query does not block later calls for the same
                // request.
                queriesInProgress.remove(alertsDashboardRequest);
            }
        }
    }

    /**
     * Returns 0 when the request has no dispatcher yet.
     */
    int getListenerCount(final AlertsDashboardRequest alertsDashboardRequest) {
        final EventDispatcher<AlertsDashboardListener> eventDispatcher = dashboardDispatchersMap.get(alertsDashboardRequest);
        if (eventDispatcher != null) {
            return eventDispatcher.getListenerCount();
        }
        return 0;
    }

    /**
     * Resends only when a scheduled task exists and data has been cached for the request;
     * otherwise nothing is sent.
     */
    public void sendCachedData(final AlertsDashboardRequest alertsDashboardRequest) {
        if (dashboardFuturesMap.get(alertsDashboardRequest) != null) {
            final AlertsData data = alertsDataMap.get(alertsDashboardRequest);
            if (data != null) {
                final EventDispatcher<AlertsDashboardListener> eventDispatcher = dashboardDispatchersMap.get(alertsDashboardRequest);
                if (eventDispatcher != null) {
                    LOGGER.debug("[{}] Sending cached data to listeners.", () -> alertsDashboardRequest.getAlertTechnology());
                    eventDispatcher.getDispatchingProxy().updateDashboardData(data);
                }
            }
        }
    }

    /**
     * When the last listener leaves, this cancels the stored distributed request, cancels the
     * scheduled task and drops the cached data. For restricted-user requests it also closes the
     * dispatcher, shuts down the request's scheduler and asks the nodes to drop their cache; for
     * other requests the dispatcher and scheduler stay for reuse by later listeners.
     */
    public void removeListener(final AlertsDashboardRequest alertsDashboardRequest, final AlertsDashboardListener listener) {
        ValidationUtils.checkNull(alertsDashboardRequest);
        ValidationUtils.checkNull(listener);

        if (!shutdown.acquire()) {
            throw new IllegalStateException("AlertsDashboard is shut down.");
        }

        try {
            final EventDispatcher<AlertsDashboardListener> eventDispatcher = dashboardDispatchersMap.get(alertsDashboardRequest);
            if (eventDispatcher == null) {
                return;
            }

            eventDispatcher.removeListener(listener);

            if (eventDispatcher.getListenerCount() == 0) {
                // Removing the key also makes any query already running for this request see it as
                // unwanted, so it will not push data afterwards.
                final Pair<UUID, NodeAlertDashboardDistributionRequest> queryId = alertsQueryMap.remove(alertsDashboardRequest);
                if (queryId != null) {
                    serverNodeDistributionService.cancelRequest(queryId.getFirst(), queryId.getSecond());
                }

                final ScheduledFuture<?> future = dashboardFuturesMap.remove(alertsDashboardRequest);
                if (future == null) {
                    LOGGER.warn("ScheduledFuture is null for " + alertsDashboardRequest);
                }
                else {
                    LOGGER.info("***** Cancelling task for " + alertsDashboardRequest + " *****");
                    // cancel(false) lets a run in progress finish; that run then finds the key
                    // gone from alertsQueryMap and does not cache or push its data.
                    future.cancel(false);
                    alertsDataMap.remove(alertsDashboardRequest);
                }

                if (alertsDashboardRequest.getRestrictedViewAccessUsername() != null) {
                    eventDispatcher.close();
                    dashboardDispatchersMap.remove(alertsDashboardRequest);
                    final ScheduledExecutorService scheduledExecutorService = dashboardSchedulerMap.get(alertsDashboardRequest);
                    if (scheduledExecutorService != null) {
                        scheduledExecutorService.shutdown();
                    }
                    dashboardSchedulerMap.remove(alertsDashboardRequest);
                    LOGGER.info("removeed alerts event dispatcher for " + alertsDashboardRequest.getRestrictedViewAccessUsername());

                    final ImmutablePair<UUID, NodeAlertDashboardDistributionRemoveCacheRequest> key = new ImmutablePair<>(serverNodeDistributionService.generateRequestId(), new NodeAlertDashboardDistributionRemoveCacheRequest(alertsDashboardRequest));
                    // The remove-cache request is processed on the calling thread and its results
                    // are not used.
                    serverNodeDistributionService.process(key.getFirst(), key.getSecond());
                }
            }
        }
        finally {
            shutdown.release();
        }
    }

    /**
     * Schedules the CachedIntervalQueryTask at the request's query period, or a period computed
     * from the window for custom intervals, with a first delay up to the boundary that
     * NFResources.getNiceIntervalTime computes from the time service's clock. Nothing is scheduled
     * unless the dispatcher has listeners; any earlier future for the request is replaced in the
     * map.
     */
    void startScheduledDashboardQuery(final AlertsDashboardRequest alertsDashboardRequest, final List<DeviceSerial> deviceSerailsToQueryFor, final long startTime, final long endTime) {
        ValidationUtils.checkNull(alertsDashboardRequest);
        ValidationUtils.checkNull(deviceSerailsToQueryFor);
        final CachedIntervalQueryTask task = new CachedIntervalQueryTask(alertsDashboardRequest, deviceSerailsToQueryFor);
        LOGGER.debug("Starting timer for {}", () -> alertsDashboardRequest.getAlertTechnology());
        final long serverCurrentTime = timeService.getCurrentTimeMillis();
        int queryPeriod;
        if (alertsDashboardRequest.getInterval().isCustomInterval()) {
            queryPeriod = Intervals.getQueryPeriodForCustomInterval(startTime, endTime);
        }
        else {
            queryPeriod = alertsDashboardRequest.getInterval().getQueryPeriod();
        }
        // Integer division drops the sub-second part; a query period of 90500 ms gives a 90-second
        // rate.
        final int pollingIntervalInSeconds = queryPeriod / 1000;
        final Date adjustedServerDate = new Date(NFResources.getNiceIntervalTime(serverCurrentTime, pollingIntervalInSeconds));
        LOGGER.debug("adjustedServerDate: {}", () -> NFResources.getFormattedDateTime(adjustedServerDate));
        final long timeDifference = adjustedServerDate.getTime() - serverCurrentTime;
        // Rounds the delay up to whole seconds; a 39500 ms gap becomes a 40-second first delay.
        final long timeDifferenceInSeconds = (long) Math.ceil(timeDifference / 1000.0);

        final EventDispatcher<AlertsDashboardListener> eventDispatcher = dashboardDispatchersMap.get(alertsDashboardRequest);
        if ((eventDispatcher != null) && (eventDispatcher.getListenerCount() > 0)) {
            ScheduledExecutorService scheduledExecutorService = dashboardSchedulerMap.get(alertsDashboardRequest);
            if (scheduledExecutorService == null) {
                scheduledExecutorService = ThreadManagement.createScheduledExecutorService (1, "AlertDashboard-" + alertsDashboardRequest.getAlertTechnology().name() + "_user-" + alertsDashboardRequest.getRestrictedViewAccessUsername());
                dashboardSchedulerMap.put(alertsDashboardRequest, scheduledExecutorService);
            }
            // Each scheduled run fetches the next period; run catches its own exceptions because a
            // ScheduledExecutorService suppresses all later runs of a fixed-rate task once one run
            // throws.
            final ScheduledFuture<?> future = scheduledExecutorService.scheduleAtFixedRate(task, timeDifferenceInSeconds, pollingIntervalInSeconds, TimeUnit.SECONDS);
            dashboardFuturesMap.put(alertsDashboardRequest, future);
        }
    }

    /**
     * Each run queries the period after the last cached one, merges the node results, and caches
     * and pushes them while the request is still wanted. Its processResults call refreshes
     * periodMap, so the next run starts from the newly returned last period.
     */
    class CachedIntervalQueryTask implements Runnable {
        private final AlertsDashboardRequest alertsDashboardRequest;
        private final List<DeviceSerial> deviceSerials;
        private AlertsData data;

        CachedIntervalQueryTask(final AlertsDashboardRequest alertsDashboardRequest, final List<DeviceSerial> deviceSerials) {
            // The device list is copied, so later changes to the caller's list do not alter the
            // devices this task queries.
            this.deviceSerials = new ArrayList<>();
            ValidationUtils.checkNull (alertsDashboardRequest);
            ValidationUtils.checkNull (deviceSerials);

            this.alertsDashboardRequest = alertsDashboardRequest;
            this.deviceSerials.addAll(deviceSerials);
        }

        @Override
        public void run() {
            try {
                final AlertTechnology runAlertTechnology = this.alertsDashboardRequest.getAlertTechnology();
                final Interval interval = this.alertsDashboardRequest.getInterval();
                LOGGER.debug("Alert technology: {}", runAlertTechnology);
                Pair<CachePeriod, CachePeriod> periods;
                synchronized (AlertsDashboard.periodMap) {
                    periods = AlertsDashboard.periodMap.get(alertsDashboardRequest);
                }
                // Uses the last cached period from the most recent merge; a null last period means
                // the nodes hold no data, so the run ends without querying.
                CachePeriod period = periods.getSecond();
                LOGGER.debug("Period: {}", period);
                if (period == null) {
                    LOGGER.debug("No data is available.");
                    return;
                }

                long currentTime = 0;
                if (AlertsDashboard.this.isDebugMode) {
                    if (AlertsDashboard.this.testTime != null) {
                        final ImmutablePair<Long, Long> times = Intervals.getTruncatedStartEndTimes(interval, 0L, AlertsDashboard.this.testTime);
                        currentTime = times.getSecond();
                        if (period.getEndTime() < currentTime) {
                            period = new CachePeriod(period.getStartTime(), currentTime - interval.getQueryPeriod());
                        }
                    }
                }
                else {
                    final ImmutablePair<Long, Long> times = Intervals.getTruncatedStartEndTimes(interval, 0L, System.currentTimeMillis());
                    currentTime = times.getSecond();
                    // If the cache has fallen behind the current truncated time, the period is
                    // moved so that the next step ends at that time. For example, with a 60000 ms
                    // period, a last period ending at 60000 and a current time of 180000, the
                    // period ends at 120000 and the next period ends at 180000.
                    if (period.getEndTime() < currentTime) {
                        period = new CachePeriod(period.getStartTime(), currentTime - interval.getQueryPeriod());
                    }
                }

                final CachePeriod firstPeriod = periods.getFirst();
                final CachePeriod periodFinal = period;
                LOGGER.printf(Level.DEBUG, "Last period: %tc, %tc", periodFinal.getStartTime(), periodFinal.getEndTime());
                int queryPeriod;
                // For custom intervals the step is recomputed from the possibly adjusted period,
                // so it can differ from the one used when scheduling.
                if (interval.isCustomInterval()) {
                    queryPeriod = Intervals.getQueryPeriodForCustomInterval(period.getStartTime(), period.getEndTime());
                }
                else {
                    queryPeriod = interval.getQueryPeriod();
                }
                // Shifts both ends of the period forward by one step to get the window to query.
                final CachePeriod nextPeriod = new CachePeriod(period.getStartTime() + queryPeriod, period.getEndTime() + queryPeriod);

                final Triggers[] values = Triggers.values();
                final Set<TriggerGroup> triggerGroupFromAlertTechnology = AlertsDashboardNameMappings.getTriggerGroupFromAlertTechnology(runAlertTechnology);
                final List<String> triggerIds = new ArrayList<>();
                for (final Triggers value : values) {
                    if (triggerGroupFromAlertTechnology.contains(value.getGroup())) {
                        triggerIds.add(value.getId().getIdString());
                    }
                }

                // Besides the next window, the request carries the end of the first cached period
                // and the end of the next one.
                final AlertsQueryRequest request = new AlertsQueryRequest(this.deviceSerials, this.alertsDashboardRequest, nextPeriod.getStartTime(), nextPeriod.getEndTime(), firstPeriod.getEndTime(), nextPeriod.getEndTime(), triggerIds);

                final long debugStart = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
                final ImmutablePair<UUID, NodeAlertDashboardDistributionRequest> pair = new ImmutablePair<>(serverNodeDistributionService.generateRequestId(), new NodeAlertDashboardDistributionRequest(sdfConfigManager, request));

                // The new request id is stored before processing so removeListener can cancel it;
                // once the request is unwanted, the run skips the query and leaves data null.
                if (alertsQueryMap.containsKey(alertsDashboardRequest)) {
                    alertsQueryMap.put(alertsDashboardRequest, pair);
                    final Collection<NodeResult> results = AlertsDashboard.this.serverNodeDistributionService.process(pair.getFirst(), pair.getSecond());
                    this.data = AlertsDashboard.processResults(results, true);
                }
                else {
                    this.data = null;
                }

                final long debugEnd = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
                LOGGER.debug(() -> "Cached interval query start time: " + new Date(debugStart));
                LOGGER.debug(() -> "Cached interval query end time: " + new Date(debugEnd));
                LOGGER.debug(() -> "Cached interval query run time: " + ((debugEnd - debugStart) / 1000.0) + " seconds");

                // Rechecks that the request is still wanted, since removeListener may have run
                // during the query, before caching and pushing the data.
                if ((this.data != null) && alertsQueryMap.containsKey(alertsDashboardRequest)) {
                    AlertsDashboard.this.alertsDataMap.put(alertsDashboardRequest, this.data);
                    final EventDispatcher<AlertsDashboardListener> eventDispatcher = AlertsDashboard.this.dashboardDispatchersMap.get(alertsDashboardRequest);
                    if (eventDispatcher != null) {
                        eventDispatcher.getDispatchingProxy().updateDashboardData(this.data);
                    }
                }
            }
            catch (Exception e) {
                LOGGER.error(e);
            }
        }

        /**
         * Returns the data of the most recent run, which is null before the first run or after a
         * run that skipped or failed to query.
         */
        AlertsData getAlertDashboardData() {
            return this.data;
        }
    }
}
