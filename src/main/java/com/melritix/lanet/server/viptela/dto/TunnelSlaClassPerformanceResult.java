/*
 * Pairs two views of tunnel SLA class performance: a list of aggregated values, each paired with
 * its key, and a map from key to time-series data. Both collections are stored and returned as the
 * very references passed in.
 */
package com.melritix.lanet.server.viptela.dto;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.viptela.ViptelaPerformanceData;
import com.melritix.lanet.server.viptela.ViptelaPerformanceTSData;

import java.util.List;
import java.util.Map;

public final class TunnelSlaClassPerformanceResult {
  private final Map<TunnelSlaClassKey, ViptelaPerformanceTSData> timeSeriesData;
  /**
   * Being a list of pairs, this allows the same key to appear more than once, unlike the map
   * above.
   */
  private final List<Pair<TunnelSlaClassKey, ViptelaPerformanceData>> aggregationData;

  /**
   * The aggregation list comes first in the argument order even though the map field is declared
   * first; both are null-checked before assignment.
   */
  public TunnelSlaClassPerformanceResult(List<Pair<TunnelSlaClassKey, ViptelaPerformanceData>> aggregationData, Map<TunnelSlaClassKey, ViptelaPerformanceTSData> timeSeriesData) {
    ValidationUtils.checkNull(aggregationData);
    ValidationUtils.checkNull(timeSeriesData);
    this.timeSeriesData = timeSeriesData;
    this.aggregationData = aggregationData;
  }

  public Map<TunnelSlaClassKey, ViptelaPerformanceTSData> getTimeSeriesData() {
    return timeSeriesData;
  }

  public List<Pair<TunnelSlaClassKey, ViptelaPerformanceData>> getAggregationData() {
    return aggregationData;
  }

}
