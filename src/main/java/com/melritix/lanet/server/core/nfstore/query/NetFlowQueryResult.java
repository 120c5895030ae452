/*
 * Holds the result of a NetFlow query returned as a NodeResult: the matched entries, a total count
 * with a flag for whether counting succeeded, a more-results flag, per-label aggregate data, and
 * raw and filtered read counters. The constructor sets everything except the two read counters,
 * which are filled in afterwards through setters.
 */
package com.melritix.lanet.server.core.nfstore.query;

import com.melritix.lanet.commons.core.nfstore.query.aggregation.AggregateFilterData;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedColorMappingDefinitionAlternateLabelWrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NetFlowQueryResult implements NodeResult {
    private List<NetFlowEntry> entries;
    private long totalDataCount;
    /**
     * False when the total count could not be computed, in which case totalDataCount should not be
     * trusted as complete.
     */
    private boolean hasTotalCountSucceeded;

    /**
     * Not set by either constructor, so both read counters stay 0 until their setters are called.
     */
    private long totalUnfilteredRawDataRead;
    private long totalFilteredDataRead;

    private boolean hasMoreResults;

    private Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> aggregateData;

    /**
     * Builds an empty result: empty list, count 0, count marked as succeeded, no more results, and
     * an insertion-ordered empty aggregate map.
     */
    public NetFlowQueryResult() {
        this(new ArrayList<>(), 0, true, false, new LinkedHashMap<>());
    }

    public NetFlowQueryResult(final List<NetFlowEntry> entries,
            final long totalDataCount,
            final boolean hasTotalCountSucceeded,
            final boolean hasMoreResults,
            final Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> aggregateData) {
        super();
        this.entries = entries;
        this.totalDataCount = totalDataCount;
        this.hasTotalCountSucceeded = hasTotalCountSucceeded;
        this.hasMoreResults = hasMoreResults;
        this.aggregateData = aggregateData;
    }

    /**
     * Returns the stored list itself, so changes made by callers are visible through this result.
     */
    public List<NetFlowEntry> getEntries() {
        return entries;
    }

    public long getTotalDataCount() {
        return totalDataCount;
    }

    public boolean hasTotalCountSucceeded() {
        return hasTotalCountSucceeded;
    }

    public void setTotalUnfilteredRawDataRead(final long totalUnfilteredRawDataRead) {
        this.totalUnfilteredRawDataRead = totalUnfilteredRawDataRead;
    }

    public long getTotalUnfilteredRawDataRead() {
        return totalUnfilteredRawDataRead;
    }

    public void setTotalFilteredDataRead(final long totalFiltered) {
        this.totalFilteredDataRead = totalFiltered;
    }

    public long getTotalFilteredDataRead() {
        return totalFilteredDataRead;
    }

    public void setHasMoreResults(final boolean hasMoreResults) {
        this.hasMoreResults = hasMoreResults;
    }

    public boolean hasMoreResults() {
        return hasMoreResults;
    }

    /**
     * Returns the stored map itself; with the default constructor it iterates in insertion order
     * because it is a LinkedHashMap.
     */
    public Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> getAggregateData() {
        return aggregateData;
    }
}
