/*
 * Builds a top-N list of flow records for one flow technology and time window, ranked by byte
 * count. call() queries the flow store with the window, the query path and a template filter made
 * from the technology's required and must-not-have fields, then walks the results through a
 * FilteredNetFlowEntrySelection that remaps interface indexes. Each entry is routed by its
 * switched-time span: short ones are checked against the filter, enriched and kept in a bounded
 * EntrySorterMap, and long ones go to a NetFlowEntryMergeSorterManager. Both partial results are
 * then joined, re-sorted and cut to max, and the read counters are returned with them. cancel()
 * may be called from another thread to stop the read loop early.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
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
import com.melritix.lanet.server.core.nfstore.NFStoreIterable;
import com.melritix.lanet.server.core.nfstore.flex.entry.NetFlowEntryForMergeImpl;
import com.melritix.lanet.server.core.nfstore.flex.entry.NetFlowEntryUtils;
import com.melritix.lanet.server.core.nfstore.impl.flowstore.LegacyFlowStoreUtils;
import com.melritix.lanet.server.core.nfstore.query.EntrySorterMap;
import com.melritix.lanet.server.core.nfstore.query.NetFlowEntryMergeSorterManager;
import com.melritix.lanet.server.core.nfstore.query.NetFlowQueryResult;
import com.melritix.lanet.server.core.nfstore.query.comparator.ByteCountComparator;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredAndMustNotHaveFieldsFilter;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilteredNetFlowCollectorTopAnalysis implements Cancellable<NetFlowQueryResult> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Span, in the raw units of the switched timestamps, that splits the two paths in call():
     * spans below it go to the sorter, and spans at or above it go to the merge manager.
     */
    public static final long ACTIVEFLOW_DURATION_THRESHOLD = 50000;

    public static final long ACTIVEFLOW_LOOKBACK_PERIOD = 60000;

    /**
     * Set by cancel() and polled once per entry in call(); it is atomic so that a cancel from
     * another thread is seen by the loop.
     */
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);
    private final FlowStore flowStore;
    private final ByteCountComparator comparator;
    private final int max;
    private final Filter filter;
    private final FlowTechnologyTypeDefinition flowTechnologyTypeDefinition;
    private final TemplateFilter templateFilter;

    private final InterfaceInfoMap interfaceInfoMap;
    private final QueryPath queryPath;

    private final long startTime;
    private final long endTime;
    private final FlowTechnologyTypeEntryMatcher matcher;
    private final Extractor<FlexDataRecord, DerivedApplication> combinedAppExtractor;
    private final Extractor<FlexDataRecord, TunnelTlocTable> tunnelTlocTableExtractor;

    public FilteredNetFlowCollectorTopAnalysis(
            FlowStore flowStore,
            int max,
            ByteCountComparator comparator,
            QueryPath queryPath,
            long startTime,
            long endTime,
            Filter filter,
            FlowTechnologyTypeDefinition flowTechnologyTypeDefinition,
            InterfaceInfoMap interfaceInfoMap,
            Extractor<FlexDataRecord, DerivedApplication> combinedAppExtractor,
            Extractor<FlexDataRecord, TunnelTlocTable> tunnelTlocTableExtractor
    ) {
        ValidationUtils.checkNull(flowStore);
        ValidationUtils.checkNull(comparator);
        ValidationUtils.checkNull(filter);
        ValidationUtils.checkNull(queryPath);
        ValidationUtils.checkNegative(max);
        ValidationUtils.checkNegative(startTime);
        ValidationUtils.checkNegative(endTime);
        ValidationUtils.checkNull(flowTechnologyTypeDefinition);
        ValidationUtils.checkNull(interfaceInfoMap);
        ValidationUtils.checkNull(combinedAppExtractor);
        ValidationUtils.checkNull(tunnelTlocTableExtractor);

        this.flowStore = flowStore;
        this.max = max;
        this.comparator = comparator;
        this.filter = filter;
        this.queryPath = queryPath;
        this.startTime = startTime;
        this.endTime = endTime;
        this.interfaceInfoMap = interfaceInfoMap;
        this.flowTechnologyTypeDefinition = flowTechnologyTypeDefinition;
        // Built once here and passed to the store query in call(), so the query is narrowed by
        // this technology's required and must-not-have field lists.
        this.templateFilter = new RequiredAndMustNotHaveFieldsFilter(flowTechnologyTypeDefinition.getRequiredFields(), flowTechnologyTypeDefinition.getMustNotHaveFields());
        this.combinedAppExtractor = combinedAppExtractor;
        this.tunnelTlocTableExtractor = tunnelTlocTableExtractor;
        // Classifies an entry by technology across the registered definitions; call() consults it
        // only when this analysis targets the UNKNOWN type.
        this.matcher = new FlowTechnologyTypeEntryMatcher(FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(), FlowTechnologyType.UNKNOWN.getDefinition());
    }

    @Override
    public void cancel() {
        isCancelled.set(true);
    }

    @Override
    public NetFlowQueryResult call() {

        // Both collectors are bounded by max and share the comparator; the manager also receives
        // the filter, while short entries are filtered here before they reach the sorter.
        EntrySorterMap<NetFlowEntry> sorter = new EntrySorterMap<NetFlowEntry>(comparator, max);
        NetFlowEntryMergeSorterManager manager = new NetFlowEntryMergeSorterManager(comparator, max, filter);

        // The raw count includes every entry the selection yields, even skipped ones; the filtered
        // count is later reduced by what the sorter ignored.
        long totalUnfilteredRawDataRead = 0;
        long totalFilteredDataSortedRead = 0;

        // Zero when debug is off; the elapsed-time lambdas below are then never evaluated, so the
        // value goes unused.
        final long debugExecStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0L;

        LOGGER.debug(()->flowTechnologyTypeDefinition.getTechnologyType().getDisplayName() + ", " + new Date(startTime) + ", " + new Date(endTime));

        LOGGER.debug(()->"flowtechtype required: " + flowTechnologyTypeDefinition.getRequiredFields() + ", must not have: " + flowTechnologyTypeDefinition.getMustNotHaveFields());
        NFStoreIterable<NetFlowEntry> selection = LegacyFlowStoreUtils.recordResourceIteratorToEntryIterable(
                flowStore.queryFlowRecords(
                        new FlowStoreQueryParams()
                                .setQueryPath(queryPath)
                                .setTemplateFilter(templateFilter)
                                .setTimeRange(startTime, endTime)));
        // The try/finally closes the store selection even when the loop throws or stops early on
        // cancel.
        try {

            // The selection gets an AcceptAllFilter rather than the query filter; the query filter
            // is applied to short entries inside the loop.
            FilteredNetFlowEntrySelection filteredSelection = new FilteredNetFlowEntrySelection(
                    selection,
                    new AcceptAllFilter(),
                    interfaceInfoMap
            );

            Iterator<NetFlowEntry> flowIterator = filteredSelection.iterator();

            while (flowIterator.hasNext() && !isCancelled.get()) {
                NetFlowEntry sortedReadEntry = flowIterator.next();
                totalUnfilteredRawDataRead++;

                // When the target is the UNKNOWN technology, entries the matcher assigns to a
                // known technology are skipped, so only unclassified flows remain; they still
                // count toward the raw total.
                if (FlowTechnologyType.UNKNOWN.equals(flowTechnologyTypeDefinition.getTechnologyType()) &&
                        matcher.getType(sortedReadEntry).getTechnologyType() != FlowTechnologyType.UNKNOWN) {
                    continue;
                }

                // The span is last minus first switched time, each cut to int. Example: first
                // 10000 and last 30000 give 20000, which is below 50000, so the entry takes the
                // sorter path; first 10000 and last 70000 give 60000 and take the manager path.
                if ((sortedReadEntry.getLastSwitched().getRawValue().intValue() - sortedReadEntry.getFirstSwitched().getRawValue().intValue()) < ACTIVEFLOW_DURATION_THRESHOLD) {

                    if (filter.accept(sortedReadEntry.getFlexDataRecord())) {
                        // Counted before putEntry; entries the bounded sorter later ignores are
                        // subtracted after the loop.
                        totalFilteredDataSortedRead++;

                        long duration = sortedReadEntry.getLastSwitched().getRawValue().intValue() - sortedReadEntry.getFirstSwitched().getRawValue().intValue();

                        // A zero span, as when both timestamps are equal, is stored as 1000
                        // instead of 0; the long-entry branch below does the same.
                        if (duration == 0) {
                            duration = 1000;
                        }

                        sortedReadEntry.setDuration(duration);

                        // Only this entry type gets the derived application and the tunnel table
                        // injected; other types reach the sorter without them, and long entries
                        // never get them.
                        if (sortedReadEntry instanceof FlexFlowEntryFlowRecordImpl) {
                            NetFlowEntryUtils.injectDerivedApplication((FlexFlowEntryFlowRecordImpl) sortedReadEntry, this.combinedAppExtractor);
                            NetFlowEntryUtils.injectTunnelTlocTable((FlexFlowEntryFlowRecordImpl) sortedReadEntry, this.tunnelTlocTableExtractor);
                        }

                        sorter.putEntry(sortedReadEntry);
                    }
                } else {
                    long duration = sortedReadEntry.getLastSwitched().getRawValue().intValue() - sortedReadEntry.getFirstSwitched().getRawValue().intValue();

                    if (duration == 0) {
                        duration = 1000;
                    }

                    sortedReadEntry.setDuration(duration);

                    // Long entries skip the local filter check and the enrichment; they are
                    // wrapped and handed to the manager, which was built with the filter.
                    manager.put(new NetFlowEntryForMergeImpl(sortedReadEntry));
                }
            }
        } finally {
            selection.close();
        }

        LOGGER.debug(", executionTime: {}", ()->System.currentTimeMillis() - debugExecStartTime);

        // Gathers the manager's bounded results into one list, which is copied so it can be
        // extended.
        List<NetFlowEntry> managerList = manager.publishAllSorters();

        List<NetFlowEntry> mergedSortedList = new ArrayList<NetFlowEntry>(managerList);
        LOGGER.debug("manager.size: {}", ()->manager.size());
        // An effectively final alias of the same list, needed for the debug lambdas; it keeps
        // pointing at the untrimmed list after mergedSortedList is reassigned below, so later logs
        // report the merged size before truncation.
        List<NetFlowEntry> mergedSortedListFinal = mergedSortedList;
        LOGGER.debug("mergedSortedList.size: {}", ()->mergedSortedListFinal.size());

        List<NetFlowEntry> sortedList = new ArrayList<NetFlowEntry>(sorter.getValues());
        LOGGER.debug("sortedList.size: {}", ()->sortedList.size());

        // Entries the bounded sorter ignored are removed from its count, and the manager's count
        // is derived the same way from its own totals.
        totalFilteredDataSortedRead = totalFilteredDataSortedRead - sorter.getTotalIgnored();
        long totalFilteredDataMergedRead = manager.getTotalPut() - manager.getTotalIgnored();

        // Logged directly instead of through a lambda, because the variable is reassigned and so
        // is not effectively final.
        LOGGER.debug("totalFilteredDataSortedRead: {}", totalFilteredDataSortedRead);
        LOGGER.debug("manager.getTotalPut: {}", ()->manager.getTotalPut());
        LOGGER.debug("manager.getTotalIgnored: {}", ()->manager.getTotalIgnored());

        LOGGER.debug("totalFilteredDataMergedRead: {}", totalFilteredDataMergedRead);

        mergedSortedList.addAll(sortedList);
        // A fresh comparator with the same direction flag; wrapping it in reverseOrder inverts
        // that direction for the final sort of both lists together.
        ByteCountComparator newComparator = new ByteCountComparator(comparator.isDescending());
        Collections.sort(mergedSortedList, Collections.reverseOrder(newComparator));

        LOGGER.debug("mergedSortedList + sortedList: {}", ()->mergedSortedListFinal.size());

        LOGGER.debug(()->mergedSortedListFinal.size() + ", executionTime: " + (System.currentTimeMillis() - debugExecStartTime));

        // Keeps at most max entries: 25 merged entries with max 10 keep the first 10, and 3
        // entries with max 10 keep all 3. The copy detaches the result from the larger list.
        mergedSortedList = new ArrayList<>(mergedSortedList.subList(0, mergedSortedList.size()<max ? mergedSortedList.size() : max));

        NetFlowQueryResult result = new NetFlowQueryResult(mergedSortedList, -1, true, false, null);

        result.setTotalUnfilteredRawDataRead(totalUnfilteredRawDataRead);
        // The reported filtered total adds the manager and sorter counts, each already net of
        // ignored entries.
        long total = totalFilteredDataMergedRead + totalFilteredDataSortedRead;
        result.setTotalFilteredDataRead(total);

        LOGGER.debug("TotalFilteredDataRead: {}", total);

        return result;
    }
}
