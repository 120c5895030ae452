/*
 * Runs a cancellable query that reads flow entries for one time range and query path from a flow
 * store and returns the first max entries that pass a filter, in the order the store yields them.
 * The store query is narrowed up front by a template filter built from the technology definition's
 * required and must-not-have fields. The returned selection is then wrapped in a filtered
 * selection that uses the caller's filter and interface map. Each kept flex entry is enriched with
 * a derived application and a tunnel TLOC table before it is collected, and the result carries the
 * entries, whether more were available and the read counts.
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
import com.melritix.lanet.server.core.nfstore.flex.entry.NetFlowEntryUtils;
import com.melritix.lanet.server.core.nfstore.impl.flowstore.LegacyFlowStoreUtils;
import com.melritix.lanet.server.core.nfstore.query.NetFlowQueryResult;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredAndMustNotHaveFieldsFilter;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilteredFirstRawNQuery implements Cancellable<NetFlowQueryResult> {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Set by cancel, possibly from another thread, and polled before the query starts and before
     * each entry, so a cancel stops iteration at the next entry and returns what was collected so
     * far.
     */
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);
    private final FlowStore flowStore;
    /**
     * Upper bound on returned entries; zero is allowed and yields an empty list, with hasNext true
     * if the filtered iterator has any entry.
     */
    private final int max;
    private final Filter filter;
    private final FlowTechnologyTypeDefinition flowTechnologyTypeDefinition;
    private final InterfaceInfoMap interfaceInfoMap;
    private final QueryPath queryPath;
    private final long startTime;
    private final long endTime;
    private final FlowTechnologyTypeEntryMatcher matcher;
    private final Extractor<FlexDataRecord, DerivedApplication> combinedAppExtractor;
    private final Extractor<FlexDataRecord, TunnelTlocTable> tunnelTlocTableExtractor;

    public FilteredFirstRawNQuery(final FlowStore flowStore, final int max, final QueryPath queryPath,
                                  final long startTime, final long endTime, final Filter filter,
                                  final FlowTechnologyTypeDefinition flowTechnologyTypeDefinition,
                                  final InterfaceInfoMap interfaceInfoMap,
                                  final Extractor<FlexDataRecord, DerivedApplication> combinedAppExtractor,
                                  final Extractor<FlexDataRecord, TunnelTlocTable> tunnelTlocTableExtractor) {
        ValidationUtils.checkNull(flowStore);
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
        this.queryPath = queryPath;
        this.filter = filter;
        this.flowTechnologyTypeDefinition = flowTechnologyTypeDefinition;
        this.startTime = startTime;
        this.endTime = endTime;
        this.interfaceInfoMap = interfaceInfoMap;
        this.combinedAppExtractor = combinedAppExtractor;
        this.tunnelTlocTableExtractor = tunnelTlocTableExtractor;
        // Built over all registered technology definitions with UNKNOWN as the fallback, so an
        // entry that matches no definition resolves to UNKNOWN; call consults it only when this
        // query's own type is UNKNOWN.
        this.matcher = new FlowTechnologyTypeEntryMatcher(FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(), FlowTechnologyType.UNKNOWN.getDefinition());
    }

    @Override
    public void cancel() {
        this.isCancelled.set(true);
    }

    @Override
    public NetFlowQueryResult call() {
        final long debugExecutionStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        final List<NetFlowEntry> firstNEntries = new ArrayList<>();
        // A query cancelled before it runs never touches the store and reports no entries, no
        // further data and zero read counts.
        if (isCancelled.get()) {
            final NetFlowQueryResult result = new NetFlowQueryResult(firstNEntries, -1L, true, false, null);
            result.setTotalUnfilteredRawDataRead(0L);
            result.setTotalFilteredDataRead(0L);
            return result;
        }
        LOGGER.trace(() -> flowTechnologyTypeDefinition.getTechnologyType().getDisplayName() + ", " + new Date(startTime) + ", " + new Date(endTime));
        LOGGER.trace(() -> "flowtechtype required: " + flowTechnologyTypeDefinition.getRequiredFields() + ", must not have: " + flowTechnologyTypeDefinition.getMustNotHaveFields());
        // Passes the technology's field requirements into the store query, so records that lack
        // required fields or carry forbidden ones are excluded before the caller's filter sees
        // them.
        final TemplateFilter templateFilter = new RequiredAndMustNotHaveFieldsFilter(flowTechnologyTypeDefinition.getRequiredFields(), flowTechnologyTypeDefinition.getMustNotHaveFields());
        long skipCount = 0;
        // Starting with the limit already reached when max is 0 makes the first loop pass record
        // hasNext and stop without taking an entry.
        boolean pagingLimitReached = max == 0;
        boolean hasNext = false;
        final NFStoreIterable<NetFlowEntry> selection = LegacyFlowStoreUtils.recordResourceIteratorToEntryIterable(flowStore.queryFlowRecords(new FlowStoreQueryParams()
                .setQueryPath(queryPath)
                .setTemplateFilter(templateFilter)
                .setTimeRange(startTime, endTime)));
        try {
            final FilteredNetFlowEntrySelection filteredSelection = new FilteredNetFlowEntrySelection(selection, filter, interfaceInfoMap);
            final FilteredNetFlowEntryIterator flowIterator = filteredSelection.iterator();
            // hasNext is set only once the limit was reached and the iterator still reports an
            // entry; the check comes before next(), so that entry is not consumed and is not put
            // through the technology check. Example with max 2 and three entries: the first two
            // are added and the size hits 2, then the third pass sets hasNext and breaks.
            while (flowIterator.hasNext() && !isCancelled.get()) {
                if (pagingLimitReached) {
                    hasNext = true;
                    break;
                }
                final NetFlowEntry entry = flowIterator.next();
                // For an UNKNOWN query, only entries that no known technology claims are kept; an
                // entry the matcher assigns a concrete type is skipped and does not count toward
                // max.
                if (FlowTechnologyType.UNKNOWN.equals(flowTechnologyTypeDefinition.getTechnologyType())) {
                    if (matcher.getType(entry).getTechnologyType() != FlowTechnologyType.UNKNOWN) {
                        continue;
                    }
                }
                // Only flex flow records receive the derived application and the tunnel table;
                // other entry kinds are returned without enrichment.
                if (entry instanceof FlexFlowEntryFlowRecordImpl) {
                    NetFlowEntryUtils.injectDerivedApplication((FlexFlowEntryFlowRecordImpl) entry, combinedAppExtractor);
                    NetFlowEntryUtils.injectTunnelTlocTable((FlexFlowEntryFlowRecordImpl) entry, tunnelTlocTableExtractor);
                }
                firstNEntries.add(entry);
                if (firstNEntries.size() == max) {
                    pagingLimitReached = true;
                }
            }
            // Read from the filtered iterator after the loop and reported as the unfiltered raw
            // read count; if the loop throws, this line is not reached.
            skipCount = flowIterator.getSkipCount();
        } finally {
            // Closed in finally so the store resource is released on normal end, early break,
            // cancellation or exception.
            selection.close();
        }
        LOGGER.debug("executionTime: {}", () -> System.currentTimeMillis() - debugExecutionStartTime);
        final NetFlowQueryResult result = new NetFlowQueryResult(firstNEntries, -1L, true, hasNext, null);
        result.setTotalUnfilteredRawDataRead(skipCount);
        result.setTotalFilteredDataRead(firstNEntries.size());
        return result;
    }
}
