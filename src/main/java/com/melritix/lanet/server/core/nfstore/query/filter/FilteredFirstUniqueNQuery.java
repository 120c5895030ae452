/*
 * Runs a cancellable query over one time range and query path of a flow store and returns up to
 * max distinct flow entries that pass a filter, resuming after an optional start marker. Entries
 * come from the store narrowed by a template filter of the technology's required and must-not-have
 * fields, then pass through a filtered selection that uses the caller's filter and interface map.
 * Entries up to the start marker are skipped. Each remaining entry is enriched and then either
 * merged into an equal earlier entry of an insertion-ordered set or handed to a flow deduplicator,
 * depending on the constructor flag. The limit counts distinct entries, and the result reports
 * whether more were available, together with merge and read counts.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NFEqualsState;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeEntryMatcher;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.extractor.TunnelTlocTable;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.commons.core.tech.netflow.deduplication.FlowDeduplicator;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilteredFirstUniqueNQuery implements Cancellable<NetFlowQueryResult> {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Set by cancel, possibly from another thread, and polled before the query and before each
     * entry so iteration stops at the next entry with the partial result.
     */
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);
    private final FlowStore flowStore;
    private final int max;
    private final Filter filter;
    private final FlowTechnologyTypeDefinition flowTechnologyTypeDefinition;
    private final InterfaceInfoMap interfaceInfoMap;
    private final QueryPath queryPath;
    private final long startTime;
    /**
     * Entry from an earlier page after which collection resumes; null means collection starts with
     * the first entry in range.
     */
    private final NetFlowEntry startMarker;
    private final long endTime;
    private final NetFlowEntry endMarker;
    private final FlowTechnologyTypeEntryMatcher matcher;
    private final FlowDeduplicator<NetFlowEntry> deduplicator;
    private final Extractor<FlexDataRecord, DerivedApplication> combinedAppExtractor;
    private final Extractor<FlexDataRecord, TunnelTlocTable> tunnelTlocTableExtractor;

    public FilteredFirstUniqueNQuery(final FlowStore flowStore, final int max,
                                     final QueryPath queryPath, final long startTime,
                                     final NetFlowEntry startMarker, final long endTime, final NetFlowEntry endMarker, final Filter filter,
                                     final FlowTechnologyTypeDefinition flowTechnologyTypeDefinition, final InterfaceInfoMap interfaceInfoMap, final boolean shouldDeduplicate,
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
        this.startMarker = startMarker;
        this.endTime = endTime;
        this.endMarker = endMarker;
        this.interfaceInfoMap = interfaceInfoMap;
        // A null deduplicator selects the set-based merge in call; otherwise the deduplicator does
        // the merging and supplies the returned entries.
        this.deduplicator = shouldDeduplicate ? new FlowDeduplicator<>() : null;
        this.combinedAppExtractor = combinedAppExtractor;
        this.tunnelTlocTableExtractor = tunnelTlocTableExtractor;
        this.matcher = new FlowTechnologyTypeEntryMatcher(FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(), FlowTechnologyType.UNKNOWN.getDefinition());
    }

    @Override
    public void cancel() {
        this.isCancelled.set(true);
    }

    @Override
    public NetFlowQueryResult call() {
        final long debugExecutionStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        // LinkedHashSet keeps first-seen order, and calling remove then add moves a merged entry
        // to the end.
        final Set<NetFlowEntry> firstNEntries = new LinkedHashSet<>();
        if (isCancelled.get()) {
            // A query cancelled before it runs never touches the store and returns an empty result
            // with hasNext false and zero counts.
            final NetFlowQueryResult result = new NetFlowQueryResult(new ArrayList<>(), -1L, true, false, null);
            result.setTotalUnfilteredRawDataRead(0L);
            result.setTotalFilteredDataRead(0L);
            return result;
        }
        LOGGER.trace(() -> flowTechnologyTypeDefinition.getTechnologyType().getDisplayName() + ", " + new Date(startTime) + ", " + new Date(endTime));
        LOGGER.trace(() -> "flowtechtype required: " + flowTechnologyTypeDefinition.getRequiredFields() + ", must not have: " + flowTechnologyTypeDefinition.getMustNotHaveFields());
        final TemplateFilter templateFilter = new RequiredAndMustNotHaveFieldsFilter(flowTechnologyTypeDefinition.getRequiredFields(), flowTechnologyTypeDefinition.getMustNotHaveFields());
        long skipCount = 0;
        // With max 0 the first loop pass only records hasNext and stops, so no entry is taken.
        boolean pagingLimitReached = max == 0;
        boolean hasNext = false;
        // With no marker, collection starts at the first entry; otherwise entries are skipped
        // until the marker or a later timestamp is seen.
        boolean startMarkerReached = startMarker == null;
        final NFStoreIterable<NetFlowEntry> selection = LegacyFlowStoreUtils.recordResourceIteratorToEntryIterable(flowStore.queryFlowRecords(new FlowStoreQueryParams()
                .setQueryPath(queryPath)
                .setTemplateFilter(templateFilter)
                .setTimeRange(startTime, endTime)));
        try {
            final FilteredNetFlowEntrySelection filteredSelection = new FilteredNetFlowEntrySelection(selection, filter, interfaceInfoMap);
            final FilteredNetFlowEntryIterator flowIterator = filteredSelection.iterator();
            while (flowIterator.hasNext() && !isCancelled.get()) {
                if (pagingLimitReached) {
                    hasNext = true;
                    break;
                }
                NetFlowEntry entry = flowIterator.next();
                // For an UNKNOWN query, an entry whose data record the matcher assigns a concrete
                // technology is skipped and does not count toward max.
                if (FlowTechnologyType.UNKNOWN.equals(flowTechnologyTypeDefinition.getTechnologyType())) {
                    if (matcher.getType(entry.getFlexDataRecord()).getTechnologyType() != FlowTechnologyType.UNKNOWN) {
                        continue;
                    }
                }
                FlexFlowEntryFlowRecordImpl markerFlow = (FlexFlowEntryFlowRecordImpl) startMarker;
                FlexFlowEntryFlowRecordImpl currentFlow = (FlexFlowEntryFlowRecordImpl) entry;
                // PFR and unknown flows are compared on their data record only
                if (FlowTechnologyType.PFR.equals(flowTechnologyTypeDefinition.getTechnologyType()) || FlowTechnologyType.UNKNOWN.equals(flowTechnologyTypeDefinition.getTechnologyType())) {
                    markerFlow = null;
                    if (startMarker != null) {
                        markerFlow = new FlexFlowEntryFlowRecordImpl(((FlexFlowEntryFlowRecordImpl) startMarker).getDataRecord(), NFEqualsState.DATARECORD);
                    }
                    entry = new FlexFlowEntryFlowRecordImpl(((FlexFlowEntryFlowRecordImpl) entry).getDataRecord(), NFEqualsState.DATARECORD);
                    currentFlow = (FlexFlowEntryFlowRecordImpl) entry;
                }
                // The entry equal to the marker is itself skipped, as is any entry whose time is
                // at or before startTime; the first entry later than startTime ends the skipping
                // and is kept even if the marker was never seen. Example with startTime 1000:
                // entries at 1000 are dropped until one equals the marker, and an entry at 1001 is
                // kept at once.
                if (!startMarkerReached) {
                    if (currentFlow.equals(markerFlow)) {
                        startMarkerReached = true;
                        continue;
                    }
                    if (startTime < entry.getTime()) {
                        startMarkerReached = true;
                    } else {
                        continue;
                    }
                }
                // Enrichment happens before merging, so a duplicate is enriched even though it is
                // only merged into an equal earlier entry.
                NetFlowEntryUtils.injectDerivedApplication((FlexFlowEntryFlowRecordImpl) entry, combinedAppExtractor);
                NetFlowEntryUtils.injectTunnelTlocTable((FlexFlowEntryFlowRecordImpl) entry, tunnelTlocTableExtractor);
                if (deduplicator == null) {
                    // An equal earlier entry is kept and moved to the end. Its flow record
                    // count is incremented, and each merge is counted in skipCount.
                    if (firstNEntries.contains(entry)) {
                        // Set has no lookup that returns the stored element, so the set is scanned
                        // for the instance already held; the count is incremented on that earlier
                        // instance, and the new one is dropped.
                        for (final NetFlowEntry earlier : firstNEntries) {
                            if (earlier.equals(entry)) {
                                entry = earlier;
                                break;
                            }
                        }
                        firstNEntries.remove(entry);
                        skipCount++;
                        entry.incFlowRecordCount();
                    }
                    firstNEntries.add(entry);
                    // Merged duplicates do not grow the set, so max counts distinct entries.
                    // Example with max 3 and entries A, B, A, C: the second A leaves the set as
                    // [B, A] with one merge, C brings the size to 3, and a further iterator entry
                    // would set hasNext.
                    if (firstNEntries.size() == max) {
                        pagingLimitReached = true;
                    }
                } else {
                    deduplicator.processEntry(entry);
                    // Checked on the deduplicator's size after each entry, so this path also
                    // counts distinct entries rather than entries read.
                    if (deduplicator.size() == max) {
                        pagingLimitReached = true;
                    }
                }
            }
            // Adds the iterator's own skip count to the merges counted above; the sum is reported
            // as the unfiltered raw read count.
            skipCount += flowIterator.getSkipCount();
        } finally {
            // Closed in finally so the store resource is released on normal end, early break,
            // cancellation or exception.
            selection.close();
        }
        LOGGER.debug("executionTime: {}", () -> System.currentTimeMillis() - debugExecutionStartTime);
        final List<NetFlowEntry> finalResults = new ArrayList<>();
        if (deduplicator == null) {
            finalResults.addAll(firstNEntries);
        } else {
            // Only flex flow records are taken from the deduplicator's output, and each one has
            // the derived application injected again after merging; entries of other kinds are not
            // returned.
            final List<NetFlowEntry> convertedEntries = deduplicator.getResultingEntries().stream()
                    .filter(flexDataEntry -> flexDataEntry instanceof FlexFlowEntryFlowRecordImpl)
                    .map(flexDataEntry -> {
                        NetFlowEntryUtils.injectDerivedApplication((FlexFlowEntryFlowRecordImpl) flexDataEntry, combinedAppExtractor);
                        return flexDataEntry;
                    }).collect(Collectors.toList());
            finalResults.addAll(convertedEntries);
        }
        final NetFlowQueryResult result = new NetFlowQueryResult(finalResults, -1L, true, hasNext, null);
        result.setTotalUnfilteredRawDataRead(skipCount);
        // The filtered count is the number of returned entries after merging, not the number of
        // entries read.
        result.setTotalFilteredDataRead(finalResults.size());
        return result;
    }
}
