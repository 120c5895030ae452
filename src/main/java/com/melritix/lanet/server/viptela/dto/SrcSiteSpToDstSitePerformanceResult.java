/*
 * Immutable holder of per-path BFD time series keyed by SrcSiteSpToDstSiteKey.
 * SrcSiteSpToDstSitePerformanceDto reads it in its constructor and runs each key's list through
 * its availability calculation. After a null check, the given map is converted with
 * CollectionUtils.toImmutableMap.
 */
package com.melritix.lanet.server.viptela.dto;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

@Immutable
public final class SrcSiteSpToDstSitePerformanceResult {
    private final ImmutableMap<SrcSiteSpToDstSiteKey, List<SrcSiteSpToDstSitePerformanceDto.BfdTimeSeriesCombinedDataPoint>> timeSeriesData;

    public SrcSiteSpToDstSitePerformanceResult(Map<SrcSiteSpToDstSiteKey, List<SrcSiteSpToDstSitePerformanceDto.BfdTimeSeriesCombinedDataPoint>> timeSeriesData) {
        ValidationUtils.checkNull(timeSeriesData);
        this.timeSeriesData = CollectionUtils.toImmutableMap(timeSeriesData);
    }

    public ImmutableMap<SrcSiteSpToDstSiteKey, List<SrcSiteSpToDstSitePerformanceDto.BfdTimeSeriesCombinedDataPoint>> getTimeSeriesData() {
        return timeSeriesData;
    }
}
