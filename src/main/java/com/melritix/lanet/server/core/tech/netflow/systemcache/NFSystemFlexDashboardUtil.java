/*
 * Flattens a long-term report's aggregation results, which are grouped under integer keys, into
 * one map from byte-buffer key to interval data for the dashboard.
 */
package com.melritix.lanet.server.core.tech.netflow.systemcache;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.remote.netflow.dto.report.system.FlexLongTermReportPathResolutionAggregationResultData;
import com.melritix.lanet.remote.netflow.dto.report.system.NFSystemDashboardTopAggregationGrabResult;
import com.melritix.lanet.server.core.tech.netflow.longterm.ResolvedLongTermReportConfig;

import java.util.HashMap;
import java.util.Map;

public class NFSystemFlexDashboardUtil
{
   /**
    * Merges all aggregation maps of the given long term report result into one map;
    * returns an empty map when the result holds no data for the report.
    */
   public static Map<ImmutableByteBuffer, FlexIntervalData> buildAggregatedMapForLongTermReport(ResolvedLongTermReportConfig longTermReportConfig,
                                                                                                NFSystemDashboardTopAggregationGrabResult result)
   {
      Map<ImmutableByteBuffer, FlexIntervalData> aggregatedMap = new HashMap<>();
      FlexLongTermReportPathResolutionAggregationResultData flexLongTermReportResultData = result.getFlexLongTermReportResultData();
      if (flexLongTermReportResultData == null)
      {
         return aggregatedMap;
      }
      // Looks up this report's entry by the config object. A config that is not equal to the
      // stored key yields null, and the method then returns the empty map.
      Map<Integer, Map<ImmutableByteBuffer, FlexIntervalData>> reportResultMap = flexLongTermReportResultData.getResultDataMap().get(longTermReportConfig);
      if (reportResultMap == null)
      {
         return aggregatedMap;
      }
      // Entries from later inner maps replace earlier ones that have an equal key. The order
      // follows the values() iteration of reportResultMap, so for a duplicate key the value that
      // is kept depends on that map's iteration order.
      for (Map<ImmutableByteBuffer, FlexIntervalData> aggregationMaps : reportResultMap.values())
      {
         aggregatedMap.putAll(aggregationMaps);
      }
      return aggregatedMap;
   }

}
