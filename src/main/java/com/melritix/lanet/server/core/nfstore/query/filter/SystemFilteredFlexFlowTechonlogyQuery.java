/*
 * Reads this node's flow store once per exporter and returns the grouped entries of each exporter
 * keyed by exporter, as a task that another thread can stop through cancel. The call method walks
 * the exporters in list order, works out each one's time window and read mode, and hands them to
 * queryExporter. queryExporter builds one container per requested technology, streams the filtered
 * entries of that window, classifies and routes each entry, then collects each container's kept
 * entries and counts. The runProcess flag is shared between cancel and both loops and is checked
 * before each exporter and before each entry.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyReadAlgorithm;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeEntryMatcher;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.node.distribution.flow.RawFlowStoreSchemaManager;
import com.melritix.lanet.remote.netflow.dto.device.FilteredFlowTechnologyResult;
import com.melritix.lanet.remote.netflow.dto.device.FlowTechnologyQueryResult;
import com.melritix.lanet.remote.netflow.dto.device.SystemFlowTechnologyQueryResult;
import com.melritix.lanet.server.core.nfstore.NFStoreIterable;
import com.melritix.lanet.server.core.nfstore.flex.entry.NetFlowEntryUtils;
import com.melritix.lanet.server.core.nfstore.impl.flowstore.LegacyFlowStoreUtils;
import com.melritix.lanet.server.core.nfstore.query.comparator.ByteCountComparator;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.core.tech.nodedistro.NodeProcessingProgressListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The node side of a system-wide flow refresh: for every exporter held by this node it reads the
 * exporter's own polling window and groups the filtered entries per requested flow technology,
 * exactly as the per-device queries do.
 * <p>
 * An exporter polled faster than once a minute is read like
 * {@link FilteredFlexFlowTechnology30SecQuery} (the last minute before the window end, active
 * flows plus bursty flows that started inside the window); a slower one like
 * {@link FilteredFlexFlowTechnology1MinuteQuery} (the whole window). An exporter without a polling
 * period uses the request's start and end time.
 * <p>
 * Progress is reported to the listener per exporter: exporters done out of exporters to read.
 */
public class SystemFilteredFlexFlowTechonlogyQuery implements Cancellable<SystemFlowTechnologyQueryResult> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Polling intervals strictly below this select the active/bursty read; for example 30_000
     * selects it, while exactly 60_000 reads the whole window.
     */
    private static final long ONE_MINUTE_POLLING_INTERVAL = 60_000L;

    /**
     * Cleared by cancel and never set back to true, so once cancelled a later call reads no
     * exporters and returns an empty result.
     */
    private final AtomicBoolean runProcess = new AtomicBoolean(true);
    private final FlowStore flowStore;
    private final int maxValues;
    private final ByteCountComparator comparator;
    private final List<ExporterId> exporterIds;
    private final Map<ExporterId, SystemPollingPeriod> pollingPeriods;
    private final long startTime;
    private final long endTime;
    private final Filter filter;
    private final InterfaceInfoMap allInterfaceInfoMap;
    private final Set<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions;
    private final TemplateFilter templateFilter;
    private final NodeProcessingProgressListener progressListener;
    private final NodeId nodeId;
    private final Extractor<FlexDataRecord, DerivedApplication> combinedAppExtractor;
    private final FlowTechnologyTypeEntryMatcher entryMatcher;

    public SystemFilteredFlexFlowTechonlogyQuery(
            FlowStore flowStore,
            int maxValues,
            ByteCountComparator comparator,
            List<ExporterId> exporterIds,
            Map<ExporterId, SystemPollingPeriod> pollingPeriods,
            long startTime,
            long endTime,
            Filter filter,
            InterfaceInfoMap allInterfaceInfoMap,
            Set<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions,
            TemplateFilter templateFilter,
            NodeProcessingProgressListener progressListener,
            NodeId nodeId,
            Extractor<FlexDataRecord, DerivedApplication> combinedAppExtractor) {
        // Any failed check throws here, before a field is set; templateFilter is the only argument
        // not checked.
        ValidationUtils.checkNull(flowStore);
        ValidationUtils.checkNegative(maxValues);
        ValidationUtils.checkNull(comparator);
        ValidationUtils.checkNull(exporterIds);
        ValidationUtils.checkNull(pollingPeriods);
        ValidationUtils.checkNegative(startTime);
        ValidationUtils.checkNegative(endTime);
        ValidationUtils.checkNull(filter);
        ValidationUtils.checkNull(allInterfaceInfoMap);
        ValidationUtils.checkNull(flowTechnologyTypeDefinitions);
        ValidationUtils.checkNull(progressListener);
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(combinedAppExtractor);

        this.flowStore = flowStore;
        this.maxValues = maxValues;
        this.comparator = comparator;
        // Copies the exporter list and polling map, so later changes the caller makes to its own
        // collections do not alter the iteration in call.
        this.exporterIds = new ArrayList<>(exporterIds);
        this.pollingPeriods = new HashMap<>(pollingPeriods);
        this.startTime = startTime;
        this.endTime = endTime;
        this.filter = filter;
        this.allInterfaceInfoMap = allInterfaceInfoMap;
        this.flowTechnologyTypeDefinitions = flowTechnologyTypeDefinitions;
        this.templateFilter = templateFilter;
        this.progressListener = progressListener;
        this.nodeId = nodeId;
        this.combinedAppExtractor = combinedAppExtractor;
        // Classified against every known definition, as the per-device queries do.
        this.entryMatcher = new FlowTechnologyTypeEntryMatcher(FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(), FlowTechnologyType.UNKNOWN.getDefinition());
    }

    /**
     * May be called from another thread while call runs; the AtomicBoolean makes the change
     * visible to the loops at their next check.
     */
    @Override
    public void cancel() {
        runProcess.set(false);
    }

    @Override
    public SystemFlowTechnologyQueryResult call() throws Exception {
        // The start time is only taken when debug is enabled; the elapsed time at the end is
        // computed lazily by the lambda, so nothing is computed when debug is off.
        long debugStart = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0L;
        // A LinkedHashMap keeps the results in the order of exporterIds.
        Map<ExporterId, FlowTechnologyQueryResult> results = new LinkedHashMap<>();
        int total = exporterIds.size();
        int done = 0;
        // Reports 0 of total first, so the listener learns the total before any exporter is read;
        // with an empty list this is the only report.
        progressListener.updateProgress(0, total, nodeId);

        for (ExporterId exporterId : exporterIds) {
            // On cancel, exporters not yet started are left out of the result.
            if (!runProcess.get()) {
                break;
            }
            SystemPollingPeriod pollingPeriod = pollingPeriods.get(exporterId);
            long windowStart = startTime;
            long windowEnd = endTime;
            // Without a polling period, the interval falls back to the length of the request; a
            // 30_000 ms request therefore takes the active/bursty read and a 300_000 ms request
            // the whole-window read.
            long pollingInterval = endTime - startTime;
            if (pollingPeriod != null) {
                windowStart = pollingPeriod.getPollingPeriod().getFirst();
                windowEnd = pollingPeriod.getPollingPeriod().getSecond();
                pollingInterval = pollingPeriod.getPollingInterval();
            }
            // If cancel came during this exporter's read, its partial result is still stored and
            // counted as done before the loop breaks on the next check.
            results.put(exporterId, queryExporter(exporterId, windowStart, windowEnd, pollingInterval < ONE_MINUTE_POLLING_INTERVAL));
            done++;
            progressListener.updateProgress(done, total, nodeId);
        }

        LOGGER.debug("system query of {} exporters took {} ms", () -> total, () -> System.currentTimeMillis() - debugStart);
        return new SystemFlowTechnologyQueryResult(results);
    }

    private FlowTechnologyQueryResult queryExporter(ExporterId exporterId, long windowStart, long windowEnd, boolean activeAndBursty) {
        QueryPath queryPath = RawFlowStoreSchemaManager.resolveQueryPathForDevicesAsExporterIds(exporterId);
        // In active/bursty mode the read starts one lookback period before the window end, clamped
        // at zero, and so it may begin before windowStart; otherwise it covers exactly the window.
        long readStart = activeAndBursty ? Math.max(0L, windowEnd - FilteredFlexFlowTechnology30SecQuery.ACTIVEFLOW_LOOKBACK_PERIOD) : windowStart;

        Map<FlowTechnologyType, TopActiveBurstyNContainer> activeBurstyContainers = new HashMap<>();
        Map<FlowTechnologyType, TopNContainer> topNContainers = new HashMap<>();
        Map<FlowTechnologyType, LastNContainer> lastNContainers = new HashMap<>();
        // Only requested definitions get containers. In active/bursty mode TOP_N gets a plain
        // TopNContainer; otherwise TOP_N, and TOP_ACTIVE_AND_BURSTY_N in either mode, get a
        // TopActiveBurstyNContainer. LAST_N gets a LastNContainer, and any other algorithm gets
        // none, so its result list stays empty. Maps are keyed by type, so a later definition with
        // the same type replaces an earlier one.
        for (FlowTechnologyTypeDefinition definition : flowTechnologyTypeDefinitions) {
            FlowTechnologyReadAlgorithm algorithm = definition.getReadAlgorithm();
            if (FlowTechnologyReadAlgorithm.TOP_N.equals(algorithm) && activeAndBursty) {
                topNContainers.put(definition.getTechnologyType(), new TopNContainer(definition, comparator, maxValues));
            } else if (FlowTechnologyReadAlgorithm.TOP_N.equals(algorithm) || FlowTechnologyReadAlgorithm.TOP_ACTIVE_AND_BURSTY_N.equals(algorithm)) {
                activeBurstyContainers.put(definition.getTechnologyType(), new TopActiveBurstyNContainer(definition, comparator, maxValues));
            } else if (FlowTechnologyReadAlgorithm.LAST_N.equals(algorithm)) {
                lastNContainers.put(definition.getTechnologyType(), new LastNContainer(maxValues));
            }
        }

        long skipCount;
        // The store iterable is opened here and closed in the finally block, even if filtering,
        // classification or a container throws.
        NFStoreIterable<NetFlowEntry> storeIterable = LegacyFlowStoreUtils.recordResourceIteratorToEntryIterable(flowStore.queryFlowRecords(
                new FlowStoreQueryParams().setQueryPath(queryPath).setTemplateFilter(templateFilter).setTimeRange(readStart, windowEnd)));
        try {
            FilteredNetFlowEntrySelection filtered = new FilteredNetFlowEntrySelection(storeIterable, filter, allInterfaceInfoMap);
            FilteredNetFlowEntryIterator iterator = filtered.iterator();

            // The run flag is checked per entry, so a cancel stops the read mid-exporter; the
            // containers keep what they already hold.
            while (iterator.hasNext() && runProcess.get()) {
                NetFlowEntry entry = iterator.next();
                // Entries are matched against every known definition, so an entry of a type that
                // was not requested finds no container below and is dropped without being counted.
                FlowTechnologyTypeDefinition definition = entryMatcher.getType(entry);
                // With UNKNOWN as the only requested type, entries of known technologies are skipped.
                if (definition == null || (flowTechnologyTypeDefinitions.size() == 1
                        && flowTechnologyTypeDefinitions.contains(FlowTechnologyType.UNKNOWN.getDefinition())
                        && definition.getTechnologyType() != FlowTechnologyType.UNKNOWN)) {
                    continue;
                }
                // The derived application is injected before the entry reaches a container, and
                // only for this entry class.
                if (entry instanceof FlexFlowEntryFlowRecordImpl) {
                    NetFlowEntryUtils.injectDerivedApplication((FlexFlowEntryFlowRecordImpl) entry, combinedAppExtractor);
                }

                FlowTechnologyType type = definition.getTechnologyType();
                FlowTechnologyReadAlgorithm algorithm = definition.getReadAlgorithm();
                // LAST_N routing is the same in both modes; only the TOP_N and
                // TOP_ACTIVE_AND_BURSTY_N branches depend on activeAndBursty.
                if (FlowTechnologyReadAlgorithm.LAST_N.equals(algorithm)) {
                    LastNContainer container = lastNContainers.get(type);
                    if (container != null) {
                        container.put(entry);
                    }
                } else if (activeAndBursty && FlowTechnologyReadAlgorithm.TOP_N.equals(algorithm)) {
                    TopNContainer container = topNContainers.get(type);
                    if (container != null) {
                        container.put(entry);
                    }
                } else if (activeAndBursty && FlowTechnologyReadAlgorithm.TOP_ACTIVE_AND_BURSTY_N.equals(algorithm)) {
                    TopActiveBurstyNContainer container = activeBurstyContainers.get(type);
                    // Entries missing either switched time are dropped. The duration is last minus
                    // first switched, both taken as int raw values.
                    if (container != null && entry.getLastSwitched() != null && entry.getFirstSwitched() != null) {
                        long duration = entry.getLastSwitched().getRawValue().intValue() - entry.getFirstSwitched().getRawValue().intValue();
                        // A flow at or above the threshold counts as active even if it began
                        // before the window; a shorter one is kept as bursty only if its time is
                        // at or after windowStart, because the read range can start earlier than
                        // the window.
                        if (duration >= FilteredFlexFlowTechnology30SecQuery.ACTIVEFLOW_DURATION_THRESHOLD) {
                            container.putActive(entry);
                        } else if (entry.getTime() >= windowStart) {
                            container.putBursty(entry);
                        }
                    }
                } else if (FlowTechnologyReadAlgorithm.TOP_N.equals(algorithm) || FlowTechnologyReadAlgorithm.TOP_ACTIVE_AND_BURSTY_N.equals(algorithm)) {
                    TopActiveBurstyNContainer container = activeBurstyContainers.get(type);
                    if (container != null) {
                        container.putActive(entry);
                    }
                }
            }
            // The skip count is read inside the try block, before the iterable is closed.
            skipCount = iterator.getSkipCount();
        } finally {
            storeIterable.close();
        }

        List<FilteredFlowTechnologyResult> techResults = new ArrayList<>();
        // Summed over all requested types; each container counts every put, including entries it
        // later displaced, so this can exceed the number of entries returned.
        long putCounts = 0;
        // Results follow the iteration order of the definitions set, and a requested type without
        // a container still gets an entry with an empty list.
        for (FlowTechnologyTypeDefinition definition : flowTechnologyTypeDefinitions) {
            FlowTechnologyType type = definition.getTechnologyType();
            List<NetFlowEntry> entries = new ArrayList<>();
            if (topNContainers.containsKey(type)) {
                entries.addAll(topNContainers.get(type).getEntries());
                putCounts += topNContainers.get(type).getPutCounts();
            } else if (activeBurstyContainers.containsKey(type)) {
                entries.addAll(activeBurstyContainers.get(type).getEntries());
                putCounts += activeBurstyContainers.get(type).getPutCounts();
            } else if (lastNContainers.containsKey(type)) {
                entries.addAll(lastNContainers.get(type).getEntries());
                putCounts += lastNContainers.get(type).getPutCounts();
            }
            techResults.add(new FilteredFlowTechnologyResult(type, entries));
        }
        // As in the per-device queries: what the containers took plus what the filter rejected.
        return new FlowTechnologyQueryResult(techResults, putCounts + skipCount, null);
    }
}
