/*
 * Runs a cancellable query over the last 60 seconds of one device's flow records, ending at
 * endTime, and sorts each matching entry into containers chosen by the read algorithm of each
 * requested technology definition. call() resolves the query path, opens the store iterable and
 * wraps it in a filtered selection. It builds one container per requested TOP_N,
 * TOP_ACTIVE_AND_BURSTY_N or LAST_N definition, then streams entries into them until the iterator
 * runs out or cancel() clears the run flag. Afterwards it turns each requested definition into one
 * result and closes the store iterable in a finally block.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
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
import com.melritix.lanet.commons.core.tech.flow.extractor.TunnelTlocTable;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.node.distribution.flow.RawFlowStoreSchemaManager;
import com.melritix.lanet.remote.netflow.dto.device.FilteredFlowTechnologyResult;
import com.melritix.lanet.remote.netflow.dto.device.FlowTechnologyQueryResult;
import com.melritix.lanet.server.core.nfstore.NFStoreIterable;
import com.melritix.lanet.server.core.nfstore.flex.entry.NetFlowEntryUtils;
import com.melritix.lanet.server.core.nfstore.impl.flowstore.LegacyFlowStoreUtils;
import com.melritix.lanet.server.core.nfstore.query.comparator.ByteCountComparator;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilteredFlexFlowTechnology30SecQuery implements Cancellable<FlowTechnologyQueryResult> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * An entry whose lastSwitched minus firstSwitched raw value is at least this goes to the
     * active side of its container, and a shorter one to the bursty side. For example, first 1000
     * and last 61000 gives 60000, which is active, while last 30000 gives 29000, which is bursty.
     */
    public static final long ACTIVEFLOW_DURATION_THRESHOLD = 50000L; //50s
    /**
     * The store query covers endTime minus this up to endTime, whatever startTime is. For example,
     * endTime 120000 reads 60000 to 120000. startTime only gates the bursty branch in call().
     */
    public static final long ACTIVEFLOW_LOOKBACK_PERIOD = 60000L; //60s

    /**
     * cancel() sets this to false and it is never set back, so the entry loop stops at its next
     * check and call() returns results built from the entries read so far.
     */
    private final AtomicBoolean runProcess = new AtomicBoolean(true);
    private Cancellable currentRunningCancellable;
    private final FlowStore flowStore;
    private final ByteCountComparator comparator;
    private final int maxValues;
    private final Filter filter;
    private final InterfaceInfoMap allInterfaceInfoMap;
    private final TemplateFilter templateFilter;
    /**
     * Not null-checked. It is iterated twice in call(): once to create the containers and once to
     * build results. Each definition yields one result.
     */
    private final Set<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions;
    private final DeviceSerial deviceSerial;
    private final long startTime;
    private final long endTime;
    private final Extractor<FlexDataRecord, DerivedApplication> combinedAppExtractor;
    private final Extractor<FlexDataRecord, TunnelTlocTable> tunnelTlocTableExtractor;

    private final FlowTechnologyTypeEntryMatcher entryMatcher;

    public FilteredFlexFlowTechnology30SecQuery(
            FlowStore flowStore,
            int maxValues,
            ByteCountComparator comparator,
            DeviceSerial deviceSerial,
            long startTime,
            long endTime,
            Filter filter,
            InterfaceInfoMap allInterfaceInfoMap,
            Set<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions,
            TemplateFilter templateFilter,
            Extractor<FlexDataRecord, DerivedApplication> combinedAppExtractor,
            Extractor<FlexDataRecord, TunnelTlocTable> tunnelTlocTableExtractor
    ) {
        // templateFilter and flowTechnologyTypeDefinitions are stored without a check here.
        ValidationUtils.checkNull(flowStore);
        ValidationUtils.checkNull(comparator);
        ValidationUtils.checkNull(filter);
        ValidationUtils.checkNull(allInterfaceInfoMap);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNegative(maxValues);
        ValidationUtils.checkNegative(startTime);
        ValidationUtils.checkNegative(endTime);
        ValidationUtils.checkNull(combinedAppExtractor);
        ValidationUtils.checkNull(tunnelTlocTableExtractor);

        this.flowStore = flowStore;
        this.maxValues = maxValues;
        this.comparator = comparator;
        this.filter = filter;
        this.allInterfaceInfoMap = allInterfaceInfoMap;
        this.flowTechnologyTypeDefinitions = flowTechnologyTypeDefinitions;
        // The matcher is built from every known definition with UNKNOWN as its fallback, not from
        // the requested set. Entries of types that were not requested are dropped later by the
        // containsKey checks.
        this.entryMatcher = new FlowTechnologyTypeEntryMatcher(FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(), FlowTechnologyType.UNKNOWN.getDefinition());
        this.templateFilter = templateFilter;
        this.deviceSerial = deviceSerial;
        this.startTime = startTime;
        this.endTime = endTime;
        this.combinedAppExtractor = combinedAppExtractor;
        this.tunnelTlocTableExtractor = tunnelTlocTableExtractor;
    }

    @Override
    public void cancel() {
        // The flag is cleared before forwarding, so the loop in call() stops at its next iteration
        // whether or not a current cancellable is set.
        this.runProcess.set(false);
        if (this.currentRunningCancellable != null) {
            this.currentRunningCancellable.cancel();
        }
    }

    @Override
    public FlowTechnologyQueryResult call() throws Exception {
        // The start time is read only when debug is enabled. The lambda at the debug log that
        // subtracts it runs only in that case as well.
        long debugExecutionStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0l;

        // These maps are filled before any entry is read, so a containsKey check in the loop means
        // the type was requested with that algorithm.
        final Map<FlowTechnologyType, TopActiveBurstyNContainer> topAcitveBurstyNContainerMap = new HashMap<>();
        final Map<FlowTechnologyType, TopNContainer> topNContainerMap = new HashMap<>();
        final Map<FlowTechnologyType, LastNContainer> lastNContainerMap = new HashMap<>();

        List<FilteredFlowTechnologyResult> results = new ArrayList<>();
        long totalUnfiltered = 0;
        QueryPath queryPath = RawFlowStoreSchemaManager.resolveQueryPathForDevices(deviceSerial);
        // The time range comes from endTime and the lookback period, not from startTime.
        NFStoreIterable<NetFlowEntry> storeIterable = LegacyFlowStoreUtils.recordResourceIteratorToEntryIterable(this.flowStore.queryFlowRecords(
                new FlowStoreQueryParams().setQueryPath(queryPath).setTemplateFilter(this.templateFilter)
                        .setTimeRange(endTime - ACTIVEFLOW_LOOKBACK_PERIOD, endTime)));

        try {
            // The selection applies the filter with the interface map. Its iterator's skip count
            // is added to the total after the loop.
            FilteredNetFlowEntrySelection filtered = new FilteredNetFlowEntrySelection(
                    storeIterable,
                    this.filter,
                    this.allInterfaceInfoMap);

            FilteredNetFlowEntryIterator filteredNetFlowEntryIterator = filtered.iterator();
            int count = 0;
            // A definition with any other read algorithm gets no container and later yields a
            // result with an empty entry list.
            for (FlowTechnologyTypeDefinition flowTechType : this.flowTechnologyTypeDefinitions) {
                if (FlowTechnologyReadAlgorithm.TOP_N.equals(flowTechType.getReadAlgorithm())) {
                    topNContainerMap.put(
                            flowTechType.getTechnologyType(),
                            new TopNContainer(flowTechType, this.comparator, this.maxValues));
                } else if (FlowTechnologyReadAlgorithm.TOP_ACTIVE_AND_BURSTY_N.equals(flowTechType.getReadAlgorithm())) {
                    topAcitveBurstyNContainerMap.put(
                            flowTechType.getTechnologyType(),
                            new TopActiveBurstyNContainer(flowTechType, this.comparator, this.maxValues));
                } else if (FlowTechnologyReadAlgorithm.LAST_N.equals(flowTechType.getReadAlgorithm())) {
                    lastNContainerMap.put(
                            flowTechType.getTechnologyType(),
                            new LastNContainer(this.maxValues)
                    );
                }
            }

            // The run flag is checked on each iteration, after hasNext, so a cancel takes effect
            // between entries.
            while (filteredNetFlowEntryIterator.hasNext() && this.runProcess.get()) {
                // This counts every entry taken from the iterator, including those skipped just
                // below. It is only logged.
                count++;

                NetFlowEntry netFlowEntry = filteredNetFlowEntryIterator.next();
                long time = netFlowEntry.getTime();
                FlowTechnologyTypeDefinition flowTechnologyTypeDefinition = this.entryMatcher.getType(netFlowEntry);
                // Skips entries with no matching type. It also skips them when UNKNOWN is the only
                // requested definition and the entry matched a known type, so an UNKNOWN-only
                // request keeps only unmatched entries. Skipped entries count toward neither put
                // counts nor the skip count.
                if (flowTechnologyTypeDefinition == null || (
                        this.flowTechnologyTypeDefinitions.size() == 1 &&
                        this.flowTechnologyTypeDefinitions.contains(FlowTechnologyType.UNKNOWN.getDefinition()) &&
                        flowTechnologyTypeDefinition.getTechnologyType() != FlowTechnologyType.UNKNOWN)
                ) {
                    continue;
                }

                // Enrichment happens before any container receives the entry, so stored entries
                // carry the derived application and tunnel table. Other entry implementations are
                // stored as read.
                if (netFlowEntry instanceof FlexFlowEntryFlowRecordImpl) {
                    //inject derivedApplication
                    NetFlowEntryUtils.injectDerivedApplication((FlexFlowEntryFlowRecordImpl) netFlowEntry, this.combinedAppExtractor);

                    //inject tunnelTlocTable
                    NetFlowEntryUtils.injectTunnelTlocTable((FlexFlowEntryFlowRecordImpl) netFlowEntry, this.tunnelTlocTableExtractor);
                }

                //top N top records
                if (FlowTechnologyReadAlgorithm.TOP_N.equals(flowTechnologyTypeDefinition.getReadAlgorithm()) &&
                        topNContainerMap.containsKey(flowTechnologyTypeDefinition.getTechnologyType())) {
                    // Only reached when this technology type was requested as TOP_N.
                    topNContainerMap.get(flowTechnologyTypeDefinition.getTechnologyType()).put(netFlowEntry);
                }

                //active flows
                if (FlowTechnologyReadAlgorithm.TOP_ACTIVE_AND_BURSTY_N.equals(flowTechnologyTypeDefinition.getReadAlgorithm()) &&
                        netFlowEntry.getLastSwitched() != null &&
                        netFlowEntry.getFirstSwitched() != null &&
                        (netFlowEntry.getLastSwitched().getRawValue().intValue() - netFlowEntry.getFirstSwitched().getRawValue().intValue()) >= ACTIVEFLOW_DURATION_THRESHOLD &&
                        topAcitveBurstyNContainerMap.containsKey(flowTechnologyTypeDefinition.getTechnologyType())) {
                    // Needs both switched timestamps and a duration of at least 50000. There is no
                    // startTime check here, so any qualifying entry in the 60-second window counts
                    // as active.
                    topAcitveBurstyNContainerMap.get(flowTechnologyTypeDefinition.getTechnologyType()).putActive(netFlowEntry);
                }

                //last N records
                if (FlowTechnologyReadAlgorithm.LAST_N.equals(flowTechnologyTypeDefinition.getReadAlgorithm()) &&
                        lastNContainerMap.containsKey(flowTechnologyTypeDefinition.getTechnologyType())) {
                    // LAST_N entries are offered in the order the iterator yields them.
                    lastNContainerMap.get(flowTechnologyTypeDefinition.getTechnologyType()).put(netFlowEntry);
                }

                //bursty-n
                if (FlowTechnologyReadAlgorithm.TOP_ACTIVE_AND_BURSTY_N.equals(flowTechnologyTypeDefinition.getReadAlgorithm()) &&
                    time >= startTime &&
                    netFlowEntry.getLastSwitched() != null &&
                    netFlowEntry.getFirstSwitched() != null &&
                    (netFlowEntry.getLastSwitched().getRawValue().intValue() - netFlowEntry.getFirstSwitched().getRawValue().intValue()) < ACTIVEFLOW_DURATION_THRESHOLD &&
                    topAcitveBurstyNContainerMap.containsKey(flowTechnologyTypeDefinition.getTechnologyType())) {
                    // Bursty entries must also have time at or after startTime. For example, with
                    // startTime at endTime minus 30000, an entry at endTime minus 40000 with a
                    // 10000 duration is read but goes nowhere. Entries missing either timestamp
                    // are neither active nor bursty.
                    topAcitveBurstyNContainerMap.get(flowTechnologyTypeDefinition.getTechnologyType()).putBursty(netFlowEntry);
                }
            }

            // The lambda keeps the subtraction from running unless debug is enabled.
            LOGGER.debug("executionTime: {}", () -> { return System.currentTimeMillis() - debugExecutionStartTime; });

            // This is the sum of put counts over all containers, used for the unfiltered total.
            long totalPutCounts = 0;
            for (FlowTechnologyTypeDefinition flowTechType : this.flowTechnologyTypeDefinitions) {
                List<NetFlowEntry> entries = new ArrayList<>();
                long putCount = 0L;

                // The first loop created a container for every definition with this algorithm,
                // keyed by its technology type, so this lookup finds it.
                if (FlowTechnologyReadAlgorithm.TOP_ACTIVE_AND_BURSTY_N.equals(flowTechType.getReadAlgorithm())) {
                    TopActiveBurstyNContainer topNContainer = topAcitveBurstyNContainerMap.get(flowTechType.getTechnologyType());
                    entries.addAll(topNContainer.getEntries());
                    putCount = topNContainer.getPutCounts();
                    totalPutCounts += topNContainer.getPutCounts();
                } else if (FlowTechnologyReadAlgorithm.TOP_N.equals(flowTechType.getReadAlgorithm())) {
                    TopNContainer topNContainer = topNContainerMap.get(flowTechType.getTechnologyType());
                    entries.addAll(topNContainer.getEntries());
                    putCount = topNContainer.getPutCounts();
                    totalPutCounts += topNContainer.getPutCounts();
                } else if (FlowTechnologyReadAlgorithm.LAST_N.equals(flowTechType.getReadAlgorithm())) {
                    LastNContainer lastNContainer = lastNContainerMap.get(flowTechType.getTechnologyType());
                    entries.addAll(lastNContainer.getEntries());
                    putCount = lastNContainer.getPutCounts();
                    totalPutCounts += lastNContainer.getPutCounts();
                }

                // Results follow the iteration order of the definition set, with one result per
                // definition even when no entries matched.
                FilteredFlowTechnologyResult result = new FilteredFlowTechnologyResult(flowTechType.getTechnologyType(), entries);
                results.add(result);
            }

            // The total is entries put into containers plus entries rejected by the filtered
            // selection. For example, 40 put and 15 skipped give 55. Entries skipped by the type
            // check, or matching no container condition, are in neither figure.
            totalUnfiltered = totalPutCounts + filteredNetFlowEntryIterator.getSkipCount();
            LOGGER.debug("count: {}", count);
            LOGGER.debug("putCounts: {}", totalPutCounts);
            LOGGER.debug("entryIterator.getSkipCount(): {}", () -> { return filteredNetFlowEntryIterator.getSkipCount(); });
        } finally {
            // The iterable is closed on normal completion, after a cancel, and when an exception
            // escapes the loop.
            storeIterable.close();
        }
        // Only reached when no exception was thrown. After a cancel it returns the partial results
        // and their total.
        return new FlowTechnologyQueryResult(results, totalUnfiltered, null);
    }

}
