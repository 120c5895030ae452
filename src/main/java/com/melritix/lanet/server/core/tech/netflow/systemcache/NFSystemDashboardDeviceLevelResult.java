/*
 * Carries one node's aggregated flex interval data, keyed first by exporter and then by flex
 * entry, together with the data's own time bounds and the normalized bounds of the full query. The
 * constructor copies only the outer map into a private HashMap. Later changes to the caller's
 * outer map don't show here, but the inner maps stay shared with the caller. The getter hands out
 * that internal map itself rather than a copy.
 */
package com.melritix.lanet.server.core.tech.netflow.systemcache;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.node.NodeId;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class NFSystemDashboardDeviceLevelResult implements NodeResult, Serializable
{
   private final NodeId nodeId;
   /**
    * Filled once by putAll in the constructor. The inner per-exporter maps are the caller's own
    * objects, not copies.
    */
   private final Map<ExporterId, Map<FlexDataEntry, FlexIntervalData>> aggregatePeriodResult = new HashMap<>();
   private final FlexFlowOptionsManager flexFlowOptionsManager;
   private final long dataStartTime;
   private final long dataEndTime;
   private final long normalizedFullQueryStartTime;
   private final long normalizedFullQueryEndTime;

   /**
    * Passes a null options manager on, so getFlexFlowOptionsManager returns null for results built
    * with this constructor.
    */
   public NFSystemDashboardDeviceLevelResult(NodeId nodeId, Map<ExporterId, Map<FlexDataEntry, FlexIntervalData>> aggregatePeriodResult,
                                             long dataStartTime, long dataEndTime,
                                             long normalizedFullQueryStartTime, long normalizedFullQueryEndTime)
   {
      this(nodeId, aggregatePeriodResult, null, dataStartTime, dataEndTime, normalizedFullQueryStartTime, normalizedFullQueryEndTime);
   }

   public NFSystemDashboardDeviceLevelResult(NodeId nodeId, Map<ExporterId, Map<FlexDataEntry, FlexIntervalData>> aggregatePeriodResult,
                                             FlexFlowOptionsManager flexFlowOptionsManager,
                                             long dataStartTime, long dataEndTime,
                                             long normalizedFullQueryStartTime, long normalizedFullQueryEndTime)
   {
      this.nodeId = nodeId;
      // This is a shallow copy, and a null argument makes putAll throw a NullPointerException.
      this.aggregatePeriodResult.putAll(aggregatePeriodResult);
      this.flexFlowOptionsManager = flexFlowOptionsManager;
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
    * Returns the live internal map, not a copy, so any edit a caller makes changes this result.
    */
   public Map<ExporterId, Map<FlexDataEntry, FlexIntervalData>> getAggregatePeriodResult() {
      return aggregatePeriodResult;
   }

   public FlexFlowOptionsManager getFlexFlowOptionsManager()
   {
      return flexFlowOptionsManager;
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
