/*
 * Declares a unit of aggregation work over a list of flow data records for one time bin. The work
 * can run directly through aggregate, which takes the report window, key-maker and filter pairs,
 * device interface info, the report definition and processing flags, or it can run as a deferred
 * call. cancel is the hook for stopping the task.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMapForFilter;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyAggregatorResult;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded.FlexKeyAggregatorBinId;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataInstanceFactory;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFilterPairs;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;

import java.util.List;

public interface FlexKeyAggregatorTask {

    /**
     * Returns a FlexKeyAggregatorResult for the bin identified by binId, with reportStart and
     * reportEnd bounding the report window. The boolean flags select running totals, bin
     * processing, skipping of empty data and debug mode.
     */
    FlexKeyAggregatorResult aggregate(
            NodeId runningAtSourceNodeId,
            List<DataRecord> flows,
            FlexKeyAggregatorBinId binId,
            long reportStart,
            long reportEnd,
            FlexKeyMakerFilterPairs keyMakerFilterPairs,
            TemplateFilter templateFilter,
            Filter customFilter,
            TimeFilter timeFilter,
            DeviceToInterfaceInfoMapForFilter deviceToInterfaceInfoMapForFilter,
            ReportDefinition reportDefinition,
            boolean produceRunningTotal,
            boolean processBins,
            boolean skipEmptyData,
            boolean isDebugMode,
            FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory,
            LiveActionPerformanceInfoService performanceInfoService);

    void cancel();

    /**
     * Has the same shape as Callable.call: it returns the aggregation result and may throw any
     * checked exception.
     */
    FlexKeyAggregatorResult call() throws Exception;
}
