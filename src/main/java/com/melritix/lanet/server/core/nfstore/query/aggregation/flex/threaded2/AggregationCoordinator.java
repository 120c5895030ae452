/*
 * Runs one report aggregation over flow records. aggregate picks the record source: the Influx
 * report store when it can serve the report and time range, otherwise one flow store query per
 * location. aggregateImpl then reads records on the calling thread, packs them into batches of
 * 5000 and hands each batch as a task to a dispatcher running on the shared CPU-bound executor.
 * Afterwards each raw map is ranked, trimmed and decoded into FlexDataEntry keys, and an optional
 * running total is appended as one extra map. The runProcess flag, cleared by cancel, stops both
 * record reading and map building.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded2;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMapForFilter;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyAggregatorResult;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSampler;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSamplerResolver;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.node.services.activator.NodeLongTermFlowStoreActivator;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataComparator;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataInstanceFactory;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyAggregator;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFilterPairs;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreUtils;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;
import com.melritix.lanet.server.core.tech.netflow.systemcache.InfluxReportStore;
import com.melritix.lanet.server.core.tech.netflow.systemcache.InfluxReportStoreUtils;
import com.melritix.lanet.server.core.tech.netflow.systemcache.schema.QueryLocation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A {@link FlexKeyAggregator} in which multiple
 * consumers of raw data records perform aggregation and a single producer
 * extracts raw data records.
 */
public class AggregationCoordinator implements FlexKeyAggregator {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Passed to the dispatcher as its concurrency limit and set equal to the shared CPU-bound pool
     * size.
     */
    private static final int MAX_CONCURRENT_AGGREGATION_TASKS = ThreadManagement.CPU_BOUND_THREAD_POOL_SIZE;
    private static final Executor AGGREGATION_EXECUTOR = ThreadManagement.getSharedCpuBoundExecutorService();
    /**
     * Records per task: a query returning 12,345 records yields two full tasks of 5000 and a final
     * task of 2345.
     */
    private static final int AGGREGATION_BATCH_SIZE = 5000;

    private static final boolean DEFAULT_USE_CONCURRENT_AGGREGATION_RESULT = false;
    /**
     * Read once at class load from the application properties, with false as the default. It
     * selects the dispatcher and result pairing in aggregateImpl and is also passed as the
     * concurrent flag when each FlexIntervalData is created.
     */
    private static final boolean USE_CONCURRENT_AGGREGATION_RESULT = ApplicationProperties.getBooleanProperty(
            "report-aggregation.use-concurrent-result",
            DEFAULT_USE_CONCURRENT_AGGREGATION_RESULT);

    static {
        LOGGER.info("non-time-series report aggregation uses concurrent result = " + USE_CONCURRENT_AGGREGATION_RESULT);
    }

    /**
     * Cleared by cancel() and never set back. Once an instance is cancelled, every later aggregate
     * call on it reads no records and returns empty maps.
     */
    private final AtomicBoolean runProcess = new AtomicBoolean(true);
    private final KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties;
    private final InfluxReportStore influxReportStore;
    /**
     * Maximum entries kept in each returned map; null leaves the ranking unlimited (see
     * buildNewMap).
     */
    private Integer topReturnSize;

    /**
     * Both arguments are checked with checkNull; the app group definitions are later handed to the
     * interval data factory in aggregateImpl.
     */
    public AggregationCoordinator(final KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties,
                                  final InfluxReportStore influxReportStore) {
        super();
        ValidationUtils.checkNull(appGroupProperties);
        ValidationUtils.checkNull(influxReportStore);
        this.appGroupProperties = appGroupProperties;
        this.influxReportStore = influxReportStore;
    }

    @Override
    public void setTopReturnSize(Integer topReturnSize) {
        this.topReturnSize = topReturnSize;
    }

    @Override
    public FlexKeyAggregatorResult aggregate(NodeId nodeId,
                                             FlowStore flowStore,
                                             List<QueryLocation> queryLocations,
                                             boolean isOnlyUnknown,
                                             TemplateFilter templateFilter,
                                             TimeFilter timeFilter,
                                             long startTime,
                                             long endTime,
                                             Filter filter,
                                             DeviceToInterfaceInfoMapForFilter deviceToInterfaceInfoMapForFilter,
                                             ReportDefinition reportDefinition,
                                             FlexKeyMakerFilterPairs flexKeyMakerFilterPairs,
                                             boolean isAndProcessing,
                                             FlexAggregationAlgorithmDefinition flexAggregationDefinition,
                                             InfoElementId sortByInfoElementId,
                                             ImmutableMap<FlowSampler, FlowSamplerResolver.SamplerRatios> flowSamplerMap,
                                             FlexFilterEvaluator flexFilterEvaluator,
                                             String flexSearchString,
                                             LiveActionPerformanceInfoService performanceInfoService,
                                             FlowBinDuration flowBinDuration) {

        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(flowStore);
        ValidationUtils.checkNull(queryLocations);

        final ReportTypeDto reportType = reportDefinition.getReportType();

        // For long-term store data, aggregateImpl turns off the report flow validator.
        final boolean isUsingLongTermStore = NodeLongTermFlowStoreActivator.isLongTermStore(flowStore.getInstanceName());
        final ResourceIterator<DataRecord> flowRecordsIterator;
        // The Influx report store is used only when both hold: its eligibility check for this
        // instance, range, report type and bin duration passes, and it has the required data for
        // the start time.
        if (InfluxReportStoreUtils.canUseInfluxStoreRecords(flowStore.getInstanceName(), endTime, startTime, reportType, flowBinDuration)
            && influxReportStore.hasRequiredData(reportType, startTime)) {

            flowRecordsIterator = influxReportStore.query(reportType, startTime, endTime, filter, flexFilterEvaluator,
                    flexSearchString, deviceToInterfaceInfoMapForFilter, false);
        }
        else {
            // Otherwise each query location becomes its own flow store query, restricted by the
            // template and time filters, and FlowStoreUtils.flatMap chains them into one iterator.
            flowRecordsIterator = FlowStoreUtils.flatMap(
                    queryLocations,
                    queryLocation -> flowStore.queryFlowRecords(new FlowStoreQueryParams()
                            .setDataSource(queryLocation.getDataSource())
                            .setQueryPath(queryLocation.getQueryPath())
                            .setTimeRange(queryLocation.getTimeRange())
                            .setTemplateFilter(templateFilter)
                            .setTimeFilter(timeFilter))
            );
        }

        try {
            return aggregateImpl(nodeId,
                    flowRecordsIterator,
                    isUsingLongTermStore,
                    isOnlyUnknown,
                    startTime,
                    endTime,
                    filter,
                    deviceToInterfaceInfoMapForFilter,
                    reportDefinition,
                    flexKeyMakerFilterPairs,
                    isAndProcessing,
                    flexAggregationDefinition,
                    sortByInfoElementId,
                    flowSamplerMap,
                    appGroupProperties,
                    topReturnSize,
                    runProcess);
        } finally {
            // Closes the iterator even when aggregateImpl throws; aggregateImpl also closes it
            // once reading ends.
            IoUtils.tryClose(flowRecordsIterator);
        }
    }

    /**
     * Being static, it depends only on its arguments: it consumes and closes the iterator, waits
     * for all submitted tasks and converts the raw results. The output holds one map per key-maker
     * index, plus a trailing running-total map whenever the combined result supplies one.
     */
    public static FlexKeyAggregatorResult aggregateImpl(NodeId nodeId,
                                                        ResourceIterator<DataRecord> flowRecordsIterator,
                                                        boolean isUsingLongTermStore,
                                                        boolean isOnlyUnknown,
                                                        long startTime,
                                                        long endTime,
                                                        Filter filter,
                                                        DeviceToInterfaceInfoMapForFilter deviceToInterfaceInfoMapForFilter,
                                                        ReportDefinition reportDefinition,
                                                        FlexKeyMakerFilterPairs flexKeyMakerFilterPairs,
                                                        boolean isAndProcessing,
                                                        FlexAggregationAlgorithmDefinition flexAggregationDefinition,
                                                        InfoElementId sortByInfoElementId,
                                                        ImmutableMap<FlowSampler, FlowSamplerResolver.SamplerRatios> flowSamplerMap,
                                                        KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties,
                                                        Integer topReturnSize,
                                                        AtomicBoolean runProcess) {

        ValidationUtils.checkNull(nodeId);

        final boolean useReportFlowValidator = !isUsingLongTermStore;

        final FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory = FlexIntervalDataInstanceFactory
                .makeFactory(appGroupProperties, flexAggregationDefinition, reportDefinition.useFastAggregation());

        // Supplied to the task factory; each call returns a new interval data instance of the
        // report's configured type.
        final Supplier<FlexIntervalData> flexIntervalDataFactory = () -> flexIntervalDataInstanceFactory
                .makeNew(reportDefinition.getFlexIntervalDataType(), USE_CONCURRENT_AGGREGATION_RESULT);

        // Map count handed to each result. Under AND processing it is the number of key makers
        // (three key makers give 3); otherwise it is 1.
        final int aggregateDataArrayIndexes = isAndProcessing ? flexKeyMakerFilterPairs.getFlexKeyMakers().length : 1;

        // The task factory is given a function that returns these same expanded key makers for
        // every context, together with the filters paired with them.
        final List<List<FlexKeyMaker>> datasetKeyMakers = flexKeyMakerFilterPairs.getExpandedFlexKeyMakers();
        final List<Filter> datasetFilters = flexKeyMakerFilterPairs.getFilters();
        final TemplateFilter templateFilter = null;

        final AggregationTaskFactory taskFactory = new AggregationTaskFactory(
                reportDefinition,
                isOnlyUnknown,
                isAndProcessing,
                useReportFlowValidator,
                isUsingLongTermStore,
                startTime,
                endTime,
                templateFilter,
                filter,
                context -> datasetKeyMakers,
                null,
                datasetFilters,
                flowSamplerMap,
                flexIntervalDataFactory,
                deviceToInterfaceInfoMapForFilter);

        final AggregationTaskDispatcher taskDispatcher;
        // With the concurrent flag set, all tasks share one ConcurrentAggregationResultImpl.
        // Otherwise the dispatcher gets a factory, so it can create as many separate
        // non-thread-safe AggregationResultImpl instances as it needs.
        if (USE_CONCURRENT_AGGREGATION_RESULT) {
            final AggregationResult result = new ConcurrentAggregationResultImpl(
                    reportDefinition.isAggregateTotalFromAllKeys(),
                    isAndProcessing,
                    aggregateDataArrayIndexes);
            taskDispatcher = new AggregationTaskDispatcherImpl(
                    AGGREGATION_EXECUTOR,
                    MAX_CONCURRENT_AGGREGATION_TASKS,
                    result);
        }
        else {
            final Supplier<AggregationResult> resultFactory = () -> new AggregationResultImpl(
                    reportDefinition.isAggregateTotalFromAllKeys(),
                    isAndProcessing,
                    aggregateDataArrayIndexes);
            taskDispatcher = new ContentionAvoidingAggregationTaskDispatcher(
                    AGGREGATION_EXECUTOR,
                    MAX_CONCURRENT_AGGREGATION_TASKS,
                    resultFactory);
        }

        // Records are gathered here on the calling thread only, so the iterator is never read by
        // the executor threads.
        List<DataRecord> batchDataRecords = new ArrayList<>(AGGREGATION_BATCH_SIZE);
        long recordCount = 0;
        final long start = System.currentTimeMillis();

        boolean dispatcherWantsMoreTasks = true;

        try {
            // Reading stops at the end of the records, after cancel(), or once submit returns
            // false, which the warning below ties to the aggregation size limit.
            while (dispatcherWantsMoreTasks && runProcess.get() && flowRecordsIterator.hasNext()) {
                final DataRecord dataRecord = flowRecordsIterator.next();
                ++recordCount;
                batchDataRecords.add(dataRecord);
                if (batchDataRecords.size() == AGGREGATION_BATCH_SIZE) {
                    final AggregationTask task = taskFactory.apply(batchDataRecords, null);
                    dispatcherWantsMoreTasks = taskDispatcher.submit(task);
                    // A new list is allocated instead of clearing the old one, so the batch
                    // already handed to the task is not changed afterward.
                    batchDataRecords = new ArrayList<>(AGGREGATION_BATCH_SIZE);
                }
            }
        }
        finally {
            // Closed before waiting on the tasks, so the record source is released as soon as
            // reading stops, even if a submission throws.
            IoUtils.tryClose(flowRecordsIterator);
        }

        // Submits the final partial batch, such as the last 2345 of 12,345 records; after a cancel
        // it holds whatever was read before the flag was seen.
        if (!batchDataRecords.isEmpty()) {
            final AggregationTask task = taskFactory.apply(batchDataRecords, null);
            dispatcherWantsMoreTasks = taskDispatcher.submit(task);
        }

        // Returns the combined result once the dispatcher finishes, so the measured time covers
        // both reading and aggregation.
        final AggregationResult result = taskDispatcher.waitForCompletion();
        final long end = System.currentTimeMillis();
        final long executionTime = end - start;

        // Only a refused submission leads here; the limit named in the message is
        // NFJobUtils.MAX_AGGREGATION_SIZE.
        if (!dispatcherWantsMoreTasks) {
            LOGGER.warn("Aggregated data size reached max size limit of {} for report {} on node {} with start time {} and end time {}; some data may not have been aggregated",
                    NFJobUtils.MAX_AGGREGATION_SIZE,
                    reportDefinition.getReportName(),
                    nodeId,
                    new Date(startTime),
                    new Date(endTime));
        }

        final List<Map<ImmutableByteBuffer, FlexIntervalData>> totalAggregateDataList = result.getAggregateDataList();

        final List<Map<FlexDataEntry, FlexIntervalData>> newTotalAggregateDataList = new ArrayList<>(totalAggregateDataList.size());

        final FlexMetadata metadata = result.getMetadata();
        final Map<ImmutableByteBuffer, FlexIntervalData> runningTotalAggregateData = result.getRunningTotalAggregateData();
        final FlexKeyMaker[] flexKeyMakers = flexKeyMakerFilterPairs.getFlexKeyMakers();

        long aggregatedKeys = 0;

        // Map i is decoded with flexKeyMakers[i], so the map order must match the key maker order.
        // aggregatedKeys counts raw keys before top-N trimming and can exceed the returned entry
        // count.
        for (int flexKeyMakerCount = 0; flexKeyMakerCount < totalAggregateDataList.size(); ++flexKeyMakerCount) {
            final Map<FlexDataEntry, FlexIntervalData> newAggregateData = new LinkedHashMap<>();
            newTotalAggregateDataList.add(newAggregateData);
            final Map<ImmutableByteBuffer, FlexIntervalData> aggregateData = totalAggregateDataList.get(flexKeyMakerCount);

            // When cancelled, an empty map is still added, so later indexes stay aligned with
            // their key makers.
            if (runProcess.get()) {
                buildNewMap(aggregateData, newAggregateData, flexKeyMakers,
                        flexKeyMakerCount, topReturnSize, sortByInfoElementId);
                aggregatedKeys += aggregateData.size();
            }

            // Each index's entries are added into the running total by key; entries with a null
            // value are skipped.
            if (runningTotalAggregateData != null) {
                final Set<Map.Entry<ImmutableByteBuffer, FlexIntervalData>> entrySet = aggregateData.entrySet();

                for (Map.Entry<ImmutableByteBuffer, FlexIntervalData> entry : entrySet) {
                    final FlexIntervalData existingFlexIntervalData = runningTotalAggregateData.get(entry.getKey());
                    final FlexIntervalData flexIntervalData = entry.getValue();
                    // For a key seen first here, a separate object from newInstance() is filled
                    // and stored, so later additions go into that object instead of into this
                    // index's own data.
                    if (existingFlexIntervalData == null && flexIntervalData != null) {
                        final FlexIntervalData newFlexIntervalData = flexIntervalData.newInstance();
                        newFlexIntervalData.aggregateFlexIntervalData(flexIntervalData);
                        runningTotalAggregateData.put(entry.getKey(), newFlexIntervalData);
                    }
                    else if (existingFlexIntervalData != null && flexIntervalData != null) {
                        existingFlexIntervalData.aggregateFlexIntervalData(flexIntervalData);
                    }
                }
            }
        }

        // The running total becomes one extra map after the per-index maps: with 2 key makers
        // those sit at indexes 0 and 1, and the total at index 2.
        if (runningTotalAggregateData != null) {
            final int newIndex = newTotalAggregateDataList.size();

            // buildNewMap picks the key maker by map position, so the array gets one extra slot
            // for newIndex.
            final FlexKeyMaker[] newKeyMakers = new FlexKeyMaker[flexKeyMakers.length + 1];
            System.arraycopy(flexKeyMakers, 0, newKeyMakers, 0, flexKeyMakers.length);
            // the running total is interpreted with the last key maker's template
            newKeyMakers[flexKeyMakers.length] = flexKeyMakers[flexKeyMakers.length - 1];

            final Map<FlexDataEntry, FlexIntervalData> newAggregateData = new LinkedHashMap<>();
            newTotalAggregateDataList.add(newAggregateData);

            // As with the per-index maps, the total is trimmed and decoded only when not
            // cancelled, and its raw key count adds to aggregatedKeys.
            if (runProcess.get()) {
                buildNewMap(runningTotalAggregateData, newAggregateData, newKeyMakers,
                        newIndex, topReturnSize, sortByInfoElementId);
                aggregatedKeys += runningTotalAggregateData.size();
            }
        }

        // recordCount fills both count arguments, and the metadata comes from the combined result.
        return new FlexKeyAggregatorResult(
                nodeId,
                newTotalAggregateDataList,
                null,
                metadata,
                recordCount,
                recordCount,
                aggregatedKeys,
                executionTime);
    }

    /**
     * Ranks raw entries by their interval data using the comparator for comparableInfoElementId
     * and keeps up to topReturnSize of them. Each byte-buffer key is decoded with the key template
     * of flexKeyMakers[keyMakerCount], and the LinkedHashMap keeps the order of the list from
     * toTopList.
     */
    private static void buildNewMap(Map<ImmutableByteBuffer, FlexIntervalData> aggregateData,
                                    Map<FlexDataEntry, FlexIntervalData> newAggregateData,
                                    FlexKeyMaker[] flexKeyMakers, int keyMakerCount, Integer topReturnSize, InfoElementId comparableInfoElementId) {

        // Null means no limit, because Integer.MAX_VALUE exceeds any map size.
        final int topN = topReturnSize != null ? topReturnSize : Integer.MAX_VALUE;

        final List<Map.Entry<ImmutableByteBuffer,FlexIntervalData>> topNEntries = CollectionUtils.toTopList(aggregateData.entrySet(),
                topN,
                Comparator.comparing(Map.Entry::getValue, FlexIntervalDataComparator.comparing(comparableInfoElementId)));

        for (Map.Entry<ImmutableByteBuffer, FlexIntervalData> entry : topNEntries) {
            try {
                // Keys are decoded as records with the all-devices band path and time 0. A key
                // that does not fit its template is logged and left out, so the map can hold fewer
                // than topN entries.
                DataRecord keyDataRecord = DataRecord.interpret(flexKeyMakers[keyMakerCount].getKeyTemplate(),
                        entry.getKey(), ReportingConstants.ALL_DEVICES_BAND_PATH, 0L);
                newAggregateData.put(new FlexDataEntryImpl(keyDataRecord), entry.getValue());
            }
            catch (InvalidDataException e) {
                LOGGER.error("invalid records sizes for the key", e);
            }
        }
    }

    /**
     * Only flips the flag: tasks already submitted still run, and aggregateImpl still waits for
     * them in waitForCompletion.
     */
    @Override
    public void cancel() {
        this.runProcess.set(false);
    }
}
