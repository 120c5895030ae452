/*
 * Serializable per-node result of a flow technology query. It holds a list of
 * FilteredFlowTechnologyResult, a total data count, aggregate data keyed by resolved color-mapping
 * label, and two read counters that are set afterward through setters. getEntries flattens the
 * entries of all results into one list.
 */
package com.melritix.lanet.remote.netflow.dto.device;

import com.melritix.lanet.commons.core.nfstore.query.aggregation.AggregateFilterData;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedColorMappingDefinitionAlternateLabelWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FlowTechnologyQueryResult implements Serializable, NodeResult {

    private List<FilteredFlowTechnologyResult> flowTechnologyResults;
    private long totalDataCount;
    /**
     * The two read counters are not set by either constructor, so they stay 0 until their setters
     * are called.
     */
    private long totalUnfilteredRawDataRead;
    private long totalFilteredDataRead;
    private Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> aggregateData;

    /**
     * The empty default uses a LinkedHashMap, so aggregate keys added to it later keep their
     * insertion order.
     */
    public FlowTechnologyQueryResult() {
        this(new ArrayList<FilteredFlowTechnologyResult>(), 0, new LinkedHashMap<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData>());
    }

    public FlowTechnologyQueryResult(List<FilteredFlowTechnologyResult> flowTechResult, long totalDataCount, Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> aggregateData) {
        // The given list and map are stored as they are, not copied. Changes made through the
        // caller's references or through the getters show up in this object.
        flowTechnologyResults = flowTechResult;
        this.totalDataCount = totalDataCount;
        this.aggregateData = aggregateData;
    }

    public List<FilteredFlowTechnologyResult> getFlowTechnologyResults() {
        return flowTechnologyResults;
    }

    /**
     * Builds a new list on each call, holding every entry of each result in list order. An empty
     * result list gives an empty list.
     */
    public List<NetFlowEntry> getEntries() {

        List<NetFlowEntry> entries = new ArrayList<>();
        for (FilteredFlowTechnologyResult result : flowTechnologyResults) {
            entries.addAll(result.getEntries());
        }

        return entries;
    }

    public long getTotalDataCount() {
        return totalDataCount;
    }

    public void setTotalUnfilteredRawDataRead(long totalUnfilteredRawDataRead) {
        this.totalUnfilteredRawDataRead = totalUnfilteredRawDataRead;
    }

    public long getTotalUnfilteredRawDataRead() {
        return totalUnfilteredRawDataRead;
    }

    public void setTotalFilteredDataRead(long totalFilteredDataRead) {
        this.totalFilteredDataRead = totalFilteredDataRead;
    }

    public long getTotalFilteredDataRead() {
        return totalFilteredDataRead;
    }

    public Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> getAggregateData() {
        return aggregateData;
    }
}
