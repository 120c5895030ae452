package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMapForFilter;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyAggregatorResult;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSampler;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSamplerResolver;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.server.core.nfstore.query.aggregation.Aggregator;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.netflow.systemcache.schema.QueryLocation;

import java.util.List;

/**
 * Aggregator which implements the common behavior of available aggregation algorithms.
 */
public interface FlexKeyAggregator extends Aggregator {

  /**
   * Aggregate entries matching the filters, and return the resulting aggregation.
   *
   * @param nodeId nodeId of the system generating results.
   * @param flowStore flow store which supports retrieving flows.
   * @param locations list of {@link com.melritix.lanet.server.core.tech.netflow.systemcache.schema.QueryLocation}
   * @param isVirtual is virtual context?
   * @param templateFilter template/schema filter
   * @param queryTimeFilter time filter
   * @param alignedStartTimeMillis aligned start time.
   * @param endTimeMillis end time.
   * @param filter filter
   * @param deviceToInterfaceInfo the device to interface information map
   * @param report report definition
   * @param flexKeyMakerFilterPairs key makers and filters pairs.
   * @param useFastAggregation whether fast aggregation is used.
   * @param flexAggregationAlgorithmDefinition The flex aggregation algorithm definition.
   * @param sortFiProperties The info element by which to sort aggregation.
   * @param samplerIpToRatio the sampler ratios.
   * @param flexFilterEvaluator the flex filter evaluator.
   * @param label the flex filter label.
   * @param performanceService the performance info service.
   * @param queryBinDuration the flow bin duration of the query.
   * @return key aggregation result.
   */
  FlexKeyAggregatorResult aggregate(NodeId nodeId, FlowStore flowStore, List<QueryLocation> locations, boolean isVirtual, TemplateFilter templateFilter,
                                    TimeFilter queryTimeFilter, long alignedStartTimeMillis, long endTimeMillis, Filter filter,
                                    DeviceToInterfaceInfoMapForFilter deviceToInterfaceInfo, ReportDefinition report,
                                    FlexKeyMakerFilterPairs flexKeyMakerFilterPairs, boolean useFastAggregation,
                                    FlexAggregationAlgorithmDefinition flexAggregationAlgorithmDefinition,
                                    InfoElementId sortFiProperties, ImmutableMap<FlowSampler, FlowSamplerResolver.SamplerRatios> samplerIpToRatio,
                                    FlexFilterEvaluator flexFilterEvaluator, String label,
                                    LiveActionPerformanceInfoService performanceService,
                                    FlowBinDuration queryBinDuration);

  /**
   * Change the top return size.
   *
   * @param topReturnSize number of top return size.
   */
  void setTopReturnSize(Integer topReturnSize);

  /**
   * Ask the aggregator to stop doing work.
   */
  void cancel();
}
