/*
 * Holds long-term report results and their flex metadata, each keyed by a
 * ResolvedLongTermReportConfig, for transfer as one serializable object. The constructor copies
 * the top-level entries of both given maps into fresh HashMaps, but the nested maps inside stay
 * shared with the caller. Both getters return the live maps, so changes made through them alter
 * this object.
 */
package com.melritix.lanet.remote.netflow.dto.report.system;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.server.core.tech.netflow.longterm.ResolvedLongTermReportConfig;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Aggregated long term report data and flex metadata for each report
 */
@SuppressWarnings("serial")
public class FlexLongTermReportPathResolutionAggregationResultData implements Serializable {

    private Map<ResolvedLongTermReportConfig, Map<Integer, Map<ImmutableByteBuffer, FlexIntervalData>>> longTermReportResultData =
            new HashMap<>();

    private Map<ResolvedLongTermReportConfig, FlexMetadata> longTermReportFlexMetadata = new HashMap<>();

    public FlexLongTermReportPathResolutionAggregationResultData(
            final Map<ResolvedLongTermReportConfig, Map<Integer, Map<ImmutableByteBuffer, FlexIntervalData>>> longTermReportResultData,
            final Map<ResolvedLongTermReportConfig, FlexMetadata> longTermReportFlexMetadata) {
        // putAll throws NullPointerException if either argument map is null; only the outer map is
        // copied, while inner per-Integer maps are the caller's own instances.
        this.longTermReportResultData.putAll(longTermReportResultData);
        this.longTermReportFlexMetadata.putAll(longTermReportFlexMetadata);
    }

    public Map<ResolvedLongTermReportConfig, Map<Integer, Map<ImmutableByteBuffer, FlexIntervalData>>> getResultDataMap() {
        return longTermReportResultData;
    }

    public Map<ResolvedLongTermReportConfig, FlexMetadata> getFlexMetadataMap() {
        return longTermReportFlexMetadata;
    }

    /**
     * Counts only the configs that have result data, so it can differ from the metadata map's size
     * when the two inputs have different keys.
     */
    public int getSystemReportDefinitionSize() {
        return longTermReportResultData.size();
    }
}
