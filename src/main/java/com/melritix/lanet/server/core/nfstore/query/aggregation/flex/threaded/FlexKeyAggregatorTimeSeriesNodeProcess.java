/*
 * Aggregates one node's flow records into fixed-width time bins, using concurrent tasks and a
 * result-collecting thread. aggregate reads from the Influx report store when that store can serve
 * the report and holds data from the start time, and otherwise from the flow store across every
 * query location. aggregateImpl then streams the records through processFlowRecords, which cuts
 * them into per-interval batches and hands them to a dispatcher. A semaphore shared by the
 * dispatcher and the result thread caps the tasks in progress, and taking back all of its permits
 * marks the end of the work. The merged maps are then pushed into the matching
 * FlexIntervalProcessing entries, and cancel flips a flag that is checked before each record read.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMapForFilter;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyAggregatorResult;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded.FlexKeyAggregatorBinId;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSampler;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSamplerResolver;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.node.services.activator.NodeLongTermFlowStoreActivator;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.remote.service.LiveActionPerformanceInfoServiceImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataInstanceFactory;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyAggregator;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFilterPairs;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.reporting.cache.FlexIntervalProcessing;
import com.melritix.lanet.server.core.reporting.cache.FlowStoreFlexIntervalConcurrentProcessing;
import com.melritix.lanet.server.core.reporting.cache.NoOpRunningTotalFlexIntervalProcessing;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreUtils;
import com.melritix.lanet.server.core.tech.netflow.systemcache.InfluxReportStore;
import com.melritix.lanet.server.core.tech.netflow.systemcache.InfluxReportStoreUtils;
import com.melritix.lanet.server.core.tech.netflow.systemcache.schema.QueryLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexKeyAggregatorTimeSeriesNodeProcess implements FlexKeyAggregator {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Caps the number of aggregation tasks in progress. It is also the permit count taken back at
     * the end to wait for every task.
     */
    public static final int MAX_CONCURRENT_AGGREGATION_TASKS = ThreadManagement.CPU_BOUND_THREAD_POOL_SIZE;

    private static final boolean DEBUG_LOG_BATCH_STATS = false;
    private static final boolean DEBUG_LOG_DETAILED_BATCH_INFO = false;
    static final boolean DEBUG_LOG_PERIODIC_TASK_COUNTS = false;
    /**
     * Records per batch before a bin is split. An interval with 4500 records is sent as batch 1
     * (2000 records, not final), batch 2 (2000, not final) and batch 3 (500, final). One with
     * exactly 2000 records goes out as a single final batch, because the end-of-bin test is
     * checked first.
     */
    private static final int MAX_BATCH_SIZE = 2000;

    /**
     * Cleared by cancel and read before each record is fetched. Nothing in this class sets it back
     * to true, so a cancelled instance stays cancelled.
     */
    private final AtomicBoolean runProcess = new AtomicBoolean(true);

    /**
     * Entry i receives element i of the result thread's overall aggregate data list once all tasks
     * finish.
     */
    private final FlexIntervalProcessing[] flexIntervalProcessing;
    /**
     * May be null, since the constructor does not check it. When it is a
     * FlowStoreFlexIntervalConcurrentProcessing, it receives every per-index map, so it
     * accumulates across all entries.
     */
    private final FlexIntervalProcessing totalFlexIntervalProcessing;

    /**
     * Width of each time bin, passed on to build the interval list and the result thread.
     */
    private final long intervalMilliseconds;

    private final KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties;

    private final InfluxReportStore influxReportStore;

    /**
     * Rejects a null processing array, app-group properties or report store. The total processing
     * is accepted as null, which aggregateImpl tolerates.
     */
    public FlexKeyAggregatorTimeSeriesNodeProcess(FlexIntervalProcessing[] flexIntervalProcessing,
        FlexIntervalProcessing totalFlexIntervalProcessing, long intervalMilliseconds,
        KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties,
        InfluxReportStore influxReportStore) {

        ValidationUtils.checkNull(flexIntervalProcessing);
        ValidationUtils.checkNull(appGroupProperties);
        ValidationUtils.checkNull(influxReportStore);

        this.flexIntervalProcessing = flexIntervalProcessing;
        this.totalFlexIntervalProcessing = totalFlexIntervalProcessing;
        this.intervalMilliseconds = intervalMilliseconds;
        this.appGroupProperties = appGroupProperties;
        this.influxReportStore = influxReportStore;
    }

    /**
     * Does nothing, so a top return size has no effect on this aggregator.
     */
    @Override
    public void setTopReturnSize(Integer topReturnSize) {
    }

    @Override
    public FlexKeyAggregatorResult aggregate(NodeId nodeId, FlowStore flowStore, List<QueryLocation> queryLocations,
            boolean isOnlyUnknown, TemplateFilter templateFilter, TimeFilter timeFilter, long startTime, long endTime,
            Filter filter, DeviceToInterfaceInfoMapForFilter deviceToInterfaceInfoMapForFilter,
            ReportDefinition reportDefinition, FlexKeyMakerFilterPairs flexKeyMakerPairs, boolean isAndProcessing,
            FlexAggregationAlgorithmDefinition flexAggregationDefinition,
            InfoElementId sortByInfoElementId, ImmutableMap<FlowSampler, FlowSamplerResolver.SamplerRatios> flowSamplerMap,
            FlexFilterEvaluator flexFilterEvaluator, String flexSearchString,
            LiveActionPerformanceInfoService performanceInfoService, FlowBinDuration flowBinDuration) {

        ValidationUtils.checkNull(queryLocations);

        ReportTypeDto reportType = reportDefinition.getReportType();
        // Decided from the store instance name. aggregateImpl turns this flag off the report flow
        // validator for long-term stores.
        final boolean isUsingLongTermStore = NodeLongTermFlowStoreActivator.isLongTermStore(flowStore.getInstanceName());

        ResourceIterator<DataRecord> flowRecordsIterator;

        // Both conditions must hold to use Influx: the store, time range, report type and bin
        // duration must allow it, and the store must hold data for the start time. Otherwise
        // records come from the flow store.
        if (InfluxReportStoreUtils.canUseInfluxStoreRecords(flowStore.getInstanceName(), endTime, startTime, reportType, flowBinDuration)
                && influxReportStore.hasRequiredData(reportType, startTime)) {

            // Here the filter, flex filter evaluator, search string and interface map are handed
            // to the Influx query itself.
            flowRecordsIterator = influxReportStore.query(reportType, startTime, endTime, filter, flexFilterEvaluator, flexSearchString, deviceToInterfaceInfoMapForFilter, false);

        } else {
            // Chains one flow-store query per location into a single iterator. Only the template
            // filter is applied at query time; the other filters go to the dispatcher.
            flowRecordsIterator = FlowStoreUtils.flatMap(queryLocations,
                    queryLocation -> flowStore.queryFlowRecords(new FlowStoreQueryParams()
                            .setDataSource(queryLocation.getDataSource())
                            .setQueryPath(queryLocation.getQueryPath())
                            .setTimeRange(queryLocation.getTimeRange())
                            .setTemplateFilter(templateFilter)));
        }

        try {
            return aggregateImpl(nodeId, flowRecordsIterator, isUsingLongTermStore, isOnlyUnknown, timeFilter, startTime,
                endTime, filter, deviceToInterfaceInfoMapForFilter, reportDefinition, flexKeyMakerPairs, isAndProcessing,
                flexAggregationDefinition, flowSamplerMap, appGroupProperties, performanceInfoService, flexIntervalProcessing, totalFlexIntervalProcessing,
                intervalMilliseconds, runProcess);
        }
        finally {
            // Close the resource if it has not already been closed
            IoUtils.tryClose(flowRecordsIterator);
        }
    }

    /**
     * Static and driven only by its arguments, so it runs on any record iterator. It closes that
     * iterator itself, and on a read failure it stops the result thread before rethrowing.
     */
    public static FlexKeyAggregatorResult aggregateImpl(NodeId nodeId,
            ResourceIterator<DataRecord> flowRecordsIterator, boolean isUsingLongTermStore, boolean isOnlyUnknown,
            TimeFilter timeFilter, long startTime, long endTime,
            Filter filter,
            DeviceToInterfaceInfoMapForFilter deviceToInterfaceInfoMapForFilter, ReportDefinition reportDefinition,
            FlexKeyMakerFilterPairs flexKeyMakerPairs, boolean isAndProcessing,
            FlexAggregationAlgorithmDefinition flexAggregationDefinition,
            ImmutableMap<FlowSampler, FlowSamplerResolver.SamplerRatios> flowSamplerMap,
            KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties,
            LiveActionPerformanceInfoService performanceInfoService, FlexIntervalProcessing[] flexIntervalProcessing,
            FlexIntervalProcessing totalFlexIntervalProcessing, long intervalMilliseconds,
            AtomicBoolean runProcess) {

        // Flow validation is applied only when reading outside the long-term store.
        final boolean useReportFlowValidator = !isUsingLongTermStore;

        // One factory, built from the app groups, the algorithm definition and the
        // fast-aggregation flag, is shared by the result thread and the dispatcher.
        FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory = FlexIntervalDataInstanceFactory
                .makeFactory(appGroupProperties, flexAggregationDefinition, reportDefinition.useFastAggregation());

        final long start = System.currentTimeMillis();

        // binarySearchInterval expects this list in ascending order of non-overlapping intervals.
        List<TimeInterval> intervals = FlexKeyAggregatorUtils.makeTimeIntervals(startTime, endTime, intervalMilliseconds);

        // With AND processing there is one aggregate slot per key maker; otherwise all keys share
        // one slot.
        final int aggregateDataArrayIndexes = isAndProcessing ? flexKeyMakerPairs.getFlexKeyMakers().length : 1;

        // limit # of tasks in progress
        final Semaphore taskPermits = new Semaphore(MAX_CONCURRENT_AGGREGATION_TASKS);

        // Started before any batch is submitted. It receives the same permit semaphore as the
        // dispatcher.
        final FlexKeyAggregatorResultConcurrentProcessorTimeSeriesThread resultProcessorThread = new FlexKeyAggregatorResultConcurrentProcessorTimeSeriesThread(flexIntervalProcessing, totalFlexIntervalProcessing,
            intervalMilliseconds, isAndProcessing, aggregateDataArrayIndexes,
            flexIntervalDataInstanceFactory, reportDefinition.getFlexIntervalDataType(), taskPermits);
        resultProcessorThread.start();

        final TimeSeriesAggregationDispatcher aggregationDispatcher;
        // Applies the unknown-only, time, flow and interface filters plus sampler ratios to each
        // submitted batch, and routes the task results to the result thread.
        aggregationDispatcher = new TimeSeriesAggregationDispatcher(resultProcessorThread, reportDefinition,
            isOnlyUnknown, isAndProcessing, useReportFlowValidator, isUsingLongTermStore, filter, timeFilter,
            flexKeyMakerPairs, flowSamplerMap, flexIntervalDataInstanceFactory, deviceToInterfaceInfoMapForFilter, taskPermits);

        ScheduledFuture<?> logTaskFuture = null;

        final long recordCount;
        // Only unchecked failures are caught. The result thread is terminated and joined before
        // rethrowing, so it does not outlive this call.
        try {
            recordCount = processFlowRecords(flowRecordsIterator, intervals, aggregationDispatcher, runProcess);
        } catch (RuntimeException | Error e) {
            resultProcessorThread.terminate();
            ThreadUtils.joinUninterruptibly(resultProcessorThread);
            throw e;
        } finally {
            // Runs on success, failure or cancellation, so the iterator is released as soon as
            // reading stops.
            IoUtils.tryClose(flowRecordsIterator);
        }

        // wait for all tasks to finish
        ThreadUtils.acquireUninterruptibly(taskPermits, MAX_CONCURRENT_AGGREGATION_TASKS);

        // Terminating only after all permits are back means no task is still in progress when the
        // thread is stopped and its lists are read.
        resultProcessorThread.terminate();
        ThreadUtils.joinUninterruptibly(resultProcessorThread);

        if (logTaskFuture != null) {
            logTaskFuture.cancel(false);
        }

        // Index i of the processing array is matched with index i of the merged data list. Entries
        // beyond the list's size get nothing; for example, a two-map list and a three-entry array
        // leave entry 2 untouched.
        for(int i = 0; i < flexIntervalProcessing.length; i++) {

            FlexIntervalProcessing singleProcessing = flexIntervalProcessing[i];

            if (singleProcessing instanceof FlowStoreFlexIntervalConcurrentProcessing) {

                List<Map<ImmutableByteBuffer, FlexIntervalData>> aggregateDataList = resultProcessorThread.getOverallAggregateDataList();

                if(aggregateDataList != null && aggregateDataList.size() > i) {
                    ((FlowStoreFlexIntervalConcurrentProcessing) singleProcessing).aggregateTheAggregateDataList(aggregateDataList.get(i));
                    ((FlowStoreFlexIntervalConcurrentProcessing) singleProcessing).aggregateTheMetatdata(resultProcessorThread.getMetadata());

                    if(totalFlexIntervalProcessing != null && totalFlexIntervalProcessing instanceof FlowStoreFlexIntervalConcurrentProcessing) {
                        ((FlowStoreFlexIntervalConcurrentProcessing) totalFlexIntervalProcessing).aggregateTheAggregateDataList(aggregateDataList.get(i));
                    }
                }
            }

            // The no-op running-total kind receives only its own map, and does not feed the total
            // processing.
            if (singleProcessing instanceof NoOpRunningTotalFlexIntervalProcessing) {
                List<Map<ImmutableByteBuffer, FlexIntervalData>> aggregateDataList = resultProcessorThread.getOverallAggregateDataList();

                if(aggregateDataList != null && aggregateDataList.size() > i) {
                    ((NoOpRunningTotalFlexIntervalProcessing) singleProcessing).aggregateTheAggregateDataList(aggregateDataList.get(i));
                }
            }
        }

        final long end = System.currentTimeMillis();

        LOGGER.debug("recordCount: {}", recordCount);
        final long executionTime = end - start;
        LOGGER.info("executionTime: {}", executionTime);
        // The supplier lambda defers the rate calculation until debug logging is enabled.
        LOGGER.debug("rate: {}", () -> LiveActionPerformanceInfoServiceImpl.getRate(recordCount, executionTime));

        // The running total size comes only from the first processing entry. It stays null when
        // the array is empty or that entry reports none.
        Long runningTotalResultSize = null;
        if (flexIntervalProcessing.length >= 1) {
            Integer getRunningTotalResultSize = flexIntervalProcessing[0].getRunningTotalResultSize();
            if (getRunningTotalResultSize != null) {
                runningTotalResultSize = getRunningTotalResultSize.longValue();
            }
        }
        // The merged data lives in the processing objects. The result carries only the submitted
        // record count, the running total size and the execution time.
        return new FlexKeyAggregatorResult(nodeId, null, null, null, recordCount, recordCount,
                runningTotalResultSize, executionTime);
    }

    /**
     * Reads records in one pass with one record of look-ahead. A batch is submitted when the next
     * record leaves the current interval or the batch fills. Records that fall in no interval are
     * skipped with a warning, and the return value counts only submitted records.
     */
    private static long processFlowRecords(ResourceIterator<DataRecord> flowRecordsIterator,
            List<TimeInterval> intervals,
            TimeSeriesAggregationDispatcher aggregationDispatcher,
            AtomicBoolean runProcess) {

        class BatchInfo {
            private final int interval;
            private final int recordCount;

            public BatchInfo(int interval, int recordCount) {
                this.interval = interval;
                this.recordCount = recordCount;
            }
        }

        // A batch still being built when cancellation is seen is never submitted or counted.
        long recordsProcessed = 0;
        // bin number is 0-based
        int currentBinNumber = 0;
        // batch number is 1-based
        int currentBatchNumber = 1;
        // One list is reused for every batch and cleared after each submit.
        List<DataRecord> currentBatchRecords = new ArrayList<>(MAX_BATCH_SIZE);
        List<BatchInfo> batchInfos = null;

        /*
         * Optimization: keep track of the current and next records during processing. This allows us to determine
         * whether the record count for the current batch should be submitted or not. A bin is terminated only if we know
         * that there are no more records in it.
         */
        // the record being prepared for submission to the task dispatcher
        DataRecord record = null;
        TimeInterval interval = null;
        int intervalIndex = -1;
        // Finds the first record that falls inside some interval. If none does, the main loop
        // never runs and 0 is returned.
        while (record == null && flowRecordsIterator.hasNext()) {

            // Returning here leaves the dispatcher and result thread to finish whatever was
            // already submitted.
            if (!runProcess.get()) {
                return recordsProcessed;
            }

            record = flowRecordsIterator.next();

            // A negative index means the record is before the first interval, after the last, or
            // in a gap between them.
            intervalIndex = binarySearchInterval(intervals, record.getTimeMillis());
            if (intervalIndex >= 0) {
                interval = intervals.get(intervalIndex);
            } else {
                LOGGER.warn("record does not belong to any interval!");
                record = null;
            }
        }

        // Invariant: record is non-null, lies in interval, and intervalIndex is interval's
        // position in the list.
        while (record != null) {

            // add record to current batch
            currentBatchRecords.add(record);

            // the upcoming record, pre-fetched to determine if we are at the end of the bin's
            // records
            DataRecord nextRecord = null;
            TimeInterval nextInterval = null;
            int nextIntervalIndex = -1;
            // The look-ahead keeps reading past records that fall in no interval. It stops at the
            // first usable one, at the end of the iterator, or on cancellation.
            while (nextRecord == null && flowRecordsIterator.hasNext()) {

                if (!runProcess.get()) {
                    return recordsProcessed;
                }

                nextRecord = flowRecordsIterator.next();

                // search starting from current interval -- as assumption is the next record should
                // almost always belong to the same interval as the current one.
                if (interval.contains(nextRecord.getTimeMillis())) {
                    nextInterval = interval;
                    nextIntervalIndex = intervalIndex;
                } else {
                    // Falls back to a full search only when the next record leaves the current
                    // interval.
                    nextIntervalIndex = binarySearchInterval(intervals, nextRecord.getTimeMillis());
                    if (nextIntervalIndex >= 0) {
                        nextInterval = intervals.get(nextIntervalIndex);
                    } else {
                        LOGGER.warn("record does not belong to any interval!");
                        nextRecord = null;
                    }
                }
            }

            // if at end of time bin or at max batch size, send current record set to bin batch task
            if (nextRecord == null || !interval.contains(nextRecord.getTimeMillis())) {
                // The final flag is true because no further record of this interval follows.
                // currentBinNumber counts bins submitted, not interval positions, so records in
                // intervals 0 and 2 only produce bins 0 and 1.
                final FlexKeyAggregatorBinId binId = new FlexKeyAggregatorBinId(currentBinNumber, currentBatchNumber, interval.getStartTimeMillis(), interval.getEndTimeMillis(), true);
                aggregationDispatcher.submit(new AggregatorTaskQueueFilterEntry(currentBatchRecords, binId));
                recordsProcessed += currentBatchRecords.size();
                // start next bin
                currentBatchRecords.clear();
                ++currentBinNumber;
                currentBatchNumber = 1;
            } else if (currentBatchRecords.size() >= MAX_BATCH_SIZE) {
                // The bin continues after this batch, so the flag is false and the same bin number
                // is kept with the next batch number.
                final FlexKeyAggregatorBinId binId = new FlexKeyAggregatorBinId(currentBinNumber, currentBatchNumber, interval.getStartTimeMillis(), interval.getEndTimeMillis(), false);
                aggregationDispatcher.submit(new AggregatorTaskQueueFilterEntry(currentBatchRecords, binId));
                recordsProcessed += currentBatchRecords.size();
                // start next batch
                currentBatchRecords.clear();
                ++currentBatchNumber;
            }

            // Moves the look-ahead into place. A null nextRecord ends the loop after its batch was
            // submitted above.
            record = nextRecord;
            interval = nextInterval;
            intervalIndex = nextIntervalIndex;
        }

        return recordsProcessed;
    }

    /**
     * Treats each interval as half-open, from its start inclusive to its end exclusive. With
     * intervals [0,60000) and [60000,120000) and t = 60000: mid 0 has end 60000 <= t, so low = 1;
     * mid 1 has start 60000 <= t, so it returns 1. The unsigned shift keeps low + high from going
     * negative on overflow.
     */
    private static int binarySearchInterval(List<TimeInterval> timeIntervals, long timeMillis) {
        ValidationUtils.checkNull(timeIntervals);

        int low = 0;
        int high = timeIntervals.size() - 1;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            TimeInterval midVal = timeIntervals.get(mid);

            if (midVal.getEndTimeMillis() <= timeMillis)
                low = mid + 1;
            else if (midVal.getStartTimeMillis() <= timeMillis)
                return mid; // key found
            else
                high = mid - 1;
        }
        return -1; // not found
    }

    /**
     * Only stops further record reads. Batches already submitted still run, and aggregateImpl
     * still waits for them, merges them and returns a result.
     */
    @Override
    public void cancel() {
        runProcess.set(false);
        LOGGER.debug("cancelling aggregator, {}", () -> runProcess.get());
    }

    /**
     * Returns the array passed to the constructor, whose entries hold the merged data after
     * aggregate returns.
     */
    public FlexIntervalProcessing[] getFlexIntervalProcessing() {
        return flexIntervalProcessing;
    }

    public FlexIntervalProcessing getTotalFlexIntervalProcessing() {
        return totalFlexIntervalProcessing;
    }

    // logs the current number of aggregating, converting and writing tasks
    private static void logTaskCounts(Semaphore taskPermits,
            FlexKeyAggregatorResultConcurrentProcessorTimeSeriesThread resultProcessorThread) {
        final int permitsUsed = MAX_CONCURRENT_AGGREGATION_TASKS - taskPermits.availablePermits();
        final int processingNoBlock = resultProcessorThread.processingNoBlockCount.get();
        final int processing = resultProcessorThread.processingCount.get();

        final int aggregatingTasks = permitsUsed - processing;
        final int convertingTasks = processingNoBlock;
        final int writingTasks = processing - processingNoBlock;
        LOGGER.info(String.format("aggregating tasks: %2d; converting tasks: %2d; writing tasks: %2d", aggregatingTasks, convertingTasks, writingTasks));
    }

}
