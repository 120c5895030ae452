/*
 * Collects aggregation resources keyed by an integer per result, in insertion order. Parsers write
 * through the live map returned by getMutableResults, and getResults returns the values as a list
 * in that same order.
 */
package com.melritix.lanet.server.rest.reports.parsers.flex;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class FlexDataEntryParserResultsBuilder {
    private final Map<Integer, AggregationResultsResource> inProgressResults;

    public FlexDataEntryParserResultsBuilder() {
        this.inProgressResults = new LinkedHashMap<>();
    }

    public Map<Integer, AggregationResultsResource> getMutableResults() {
        return inProgressResults;
    }

    public List<AggregationResultsResource> getResults() {
        return CollectionUtils.toImmutableList(inProgressResults.values());
    }
}
