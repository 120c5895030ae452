/*
 * Carries one node's aggregated flex interval data as a single map, without the per-exporter level
 * or options manager of the device-level result. It also holds the data's time bounds and the
 * normalized bounds of the full query. The constructor copies the given entries into a private
 * HashMap, so the caller's map can change afterwards without affecting this result.
 */
package com.melritix.lanet.server.core.tech.netflow.systemcache;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.node.NodeId;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class NFSystemDashboardNodeLevelResult implements NodeResult, Serializable
{
   private final NodeId nodeId;
   private final Map<FlexDataEntry, FlexIntervalData> nodeAggregatePeriodResult = new HashMap<>();
   private final long dataStartTime;
   private final long dataEndTime;
   private final long normalizedFullQueryStartTime;
   private final long normalizedFullQueryEndTime;

   public NFSystemDashboardNodeLevelResult(NodeId nodeId, Map<FlexDataEntry, FlexIntervalData> nodeAggregatePeriodResult,
                                           long dataStartTime, long dataEndTime,
                                           long normalizedFullQueryStartTime, long normalizedFullQueryEndTime)
   {
      this.nodeId = nodeId;
      // Copies the entries but not the FlexIntervalData values they point to. A null map throws a
      // NullPointerException.
      this.nodeAggregatePeriodResult.putAll(nodeAggregatePeriodResult);
      this.dataStartTime = dataStartTime;
      this.dataEndTime = dataEndTime;
      this.normalizedFullQueryStartTime = normalizedFullQueryStartTime;
      this.normalizedFullQueryEndTime = normalizedFullQueryEndTime;
   }

   public NodeId getNodeId()
   {
      return nodeId;
   }

   /**
    * Exposes the internal map itself, so changes made through it persist in this result.
    */
   public Map<FlexDataEntry, FlexIntervalData> getNodeAggregatePeriodResult() {
      return nodeAggregatePeriodResult;
   }

   public long getDataStartTime()
   {
      return dataStartTime;
   }

   public long getDataEndTime()
   {
      return dataEndTime;
   }

   public long getNormalizedFullQueryStartTime()
   {
      return normalizedFullQueryStartTime;
   }

   public long getNormalizedFullQueryEndTime()
   {
      return normalizedFullQueryEndTime;
   }
}
