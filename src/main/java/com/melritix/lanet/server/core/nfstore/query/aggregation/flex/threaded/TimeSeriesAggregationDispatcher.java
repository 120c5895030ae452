/*
 * Runs the aggregation of batches of data records on the shared CPU-bound executor, bounding how
 * many tasks run at once with a caller-supplied semaphore. The constructor captures the query-wide
 * settings and builds a single FlexKeyAggregatorTimeSeriesTask, which every submitted entry then
 * uses, possibly from several threads at once. submit blocks until a permit is free and then
 * queues a job. That job aggregates one bin's records with the entry's own filter, or the
 * dispatcher's filter if the entry has none, and passes the result to the result processor. This
 * class releases a permit only when submission or aggregation fails; on the success path it does
 * not release it.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMapForFilter;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyAggregatorPostResult;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded.FlexKeyAggregatorBinId;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSampler;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSamplerResolver;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataInstanceFactory;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFilterPairs;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimeSeriesAggregationDispatcher {
   private final static Logger LOGGER = LogManager.getLogger();
   /**
    * The executor is shared, so these tasks compete with other CPU-bound work using the same pool.
    */
   private final ExecutorService executorService = ThreadManagement.getSharedCpuBoundExecutorService();
   private final Semaphore taskPermits;
   private final FlexKeyAggregatorResultProcessor flexKeyAggregatorResultProcessor;
   private final ReportDefinition reportDefinition;
   private final boolean isOnlyUnknown;
   private final boolean isAndProcessing;
   private final boolean useReportFlowValidator;
   private final boolean isUsingLongTermStore;
   private final Filter filter;
   private final TimeFilter timeFilter;
   private final FlexKeyMakerFilterPairs flexKeyMakerPairs;
   private final FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory;
   private final DeviceToInterfaceInfoMapForFilter deviceToInterfaceInfoMapForFilter;
   private final FlexKeyAggregatorTimeSeriesTask flexKeyAggregatorTask;


   public TimeSeriesAggregationDispatcher(
           FlexKeyAggregatorResultProcessor flexKeyAggregatorResultProcessor,
           ReportDefinition reportDefinition,
           boolean isOnlyUnknown,
           boolean isAndProcessing,
           boolean useReportFlowValidator,
           boolean isUsingLongTermStore,
           Filter filter,
           TimeFilter timeFilter,
           FlexKeyMakerFilterPairs flexKeyMakerPairs,
           ImmutableMap<FlowSampler, FlowSamplerResolver.SamplerRatios> flowSamplerMap,
           FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory,
           DeviceToInterfaceInfoMapForFilter deviceToInterfaceInfoMapForFilter,
           Semaphore taskPermits) {
      ValidationUtils.checkNull(flexKeyAggregatorResultProcessor);
      ValidationUtils.checkNull(reportDefinition);
      ValidationUtils.checkNull(filter);
      ValidationUtils.checkNull(flexKeyMakerPairs);
      ValidationUtils.checkNull(flexIntervalDataInstanceFactory);
      // timeFilter, flowSamplerMap and deviceToInterfaceInfoMapForFilter are not checked and may
      // be null.
      ValidationUtils.checkNull(taskPermits);
      // in some case timeFilter can be null
      this.flexKeyAggregatorResultProcessor = flexKeyAggregatorResultProcessor;
      this.reportDefinition = reportDefinition;
      this.isOnlyUnknown = isOnlyUnknown;
      this.isAndProcessing = isAndProcessing;
      this.useReportFlowValidator = useReportFlowValidator;
      this.isUsingLongTermStore = isUsingLongTermStore;
      this.filter = filter;
      this.timeFilter = timeFilter;
      this.flexKeyMakerPairs = flexKeyMakerPairs;
      this.flexIntervalDataInstanceFactory = flexIntervalDataInstanceFactory;
      this.deviceToInterfaceInfoMapForFilter = deviceToInterfaceInfoMapForFilter;
      this.taskPermits = taskPermits;

      // One task instance is built per dispatcher and sized by the number of flex key makers, so
      // every submitted entry shares it.
      this.flexKeyAggregatorTask = new FlexKeyAggregatorTimeSeriesTask(
              flexKeyAggregatorResultProcessor,
              flowSamplerMap,
              flexKeyMakerPairs.getFlexKeyMakers().length);
   }

   public void submit(AggregatorTaskQueueEntry aggregatorTaskQueueEntry) {
      // Blocks without reacting to interrupts until a permit is free, which caps how many
      // aggregation jobs are queued or running at once.
      ThreadUtils.acquireUninterruptibly(taskPermits);
      try {
         executorService.execute(
                 () -> {
                    try {
                       FlexKeyAggregatorBinId binId = aggregatorTaskQueueEntry.getBinId();
                       List<DataRecord> dataRecords = aggregatorTaskQueueEntry.getDataRecords();
                       Filter filter = aggregatorTaskQueueEntry.getFilter();
                       // A per-entry filter takes precedence; this local variable shadows the
                       // field, so this.filter is the fallback.
                       if (filter == null)
                          filter = this.filter;
                       TemplateFilter templateFilter = aggregatorTaskQueueEntry.getTemplateFilter();
                       // The bin's start and end times serve as the time bounds of this
                       // aggregation.
                       FlexKeyAggregatorPostResult result = flexKeyAggregatorTask.aggregate(
                              dataRecords,
                              binId,
                              binId.getStartTime(),
                              binId.getEndTime(),
                              flexKeyMakerPairs,
                              templateFilter,
                              filter,
                              timeFilter,
                              deviceToInterfaceInfoMapForFilter,
                              reportDefinition,
                              isOnlyUnknown,
                              isAndProcessing,
                              useReportFlowValidator,
                              isUsingLongTermStore,
                              flexIntervalDataInstanceFactory);

                       flexKeyAggregatorResultProcessor.fill(result);
                    } catch (Throwable t) {
                       LOGGER.error("exception in aggregation task", t);
                       taskPermits.release();
                    }
                 }
         );
      } catch (Throwable t) {
         // If execute throws, for example because the executor rejects the job, the job never
         // runs, so its permit is given back here.
         LOGGER.error("Unable to submit aggregation task to executor service", t);
         taskPermits.release();
      }
   }
}
