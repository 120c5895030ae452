/*
 * Collects aggregation results from producer threads through a bounded queue and, on its own
 * thread, counts how many batches of each time bin have arrived. Producers fetch per-bin aggregate
 * maps and totals through the getters, which build them on first use, and hand each finished
 * result to fill. Once a bin's last batch and all its other batches are in, run removes that bin's
 * data and submits its interval processing to a shared CPU-bound executor. Each result gives back
 * one semaphore permit, which for a completing bin is delayed until all of its processing
 * callbacks have fired, and terminate queues a sentinel that ends run.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.MutableInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyAggregatorPostResult;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded.FlexKeyAggregatorBinId;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataInstanceFactory;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata.FlexMetadataProcessor;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata.FlexMetadataProcessorConcurrent;
import com.melritix.lanet.server.core.reporting.cache.FlexIntervalProcessing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexKeyAggregatorResultConcurrentProcessorTimeSeriesThread extends Thread implements FlexKeyAggregatorResultProcessor {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Sized one above the concurrent aggregation task limit. Each element wraps a result in a
     * singleton because a BlockingQueue rejects null, so a wrapped null can serve as the stop
     * sentinel.
     */
    private final BlockingQueue<ImmutableSingleton<FlexKeyAggregatorPostResult>> resultQueue = new ArrayBlockingQueue<>(FlexKeyAggregatorTimeSeriesNodeProcess.MAX_CONCURRENT_AGGREGATION_TASKS + 1);

    private final ExecutorService executorService = ThreadManagement.getSharedCpuBoundExecutorService();
    /**
     * Shared with the producers. run releases one permit per received result, either at once or,
     * for a result that completes a bin, after all of that bin's processing callbacks.
     */
    private final Semaphore taskPermits;

    private final AtomicBoolean isTerminateRequested = new AtomicBoolean(false);

    private final FlexIntervalProcessing[] flexIntervalProcessings;
    private final FlexIntervalProcessing totalFlexIntervalProcessing;
    private final long intervalMilliseconds;

    private final boolean isAndProcessing;

    private final int aggregateDataArrayIndexes;

    /**
     * Keyed by bin number. Producer threads fill these entries and run removes them, so the maps
     * must be concurrent.
     */
    private final Map<Integer, List<FlexIntervalData>> binTotalAggregateDataMap = new ConcurrentHashMap<>();
    private final Map<Integer, List<Map<ImmutableByteBuffer, FlexIntervalData>>> binAggregateDataMap = new ConcurrentHashMap<>();

    private final Supplier<FlexIntervalData> flexIntervalDataFactory;
    private final List<Map<ImmutableByteBuffer, FlexIntervalData>> overallAggregateDataList;

    private final FlexMetadataProcessor flexMetadataProcessor = new FlexMetadataProcessorConcurrent();

    final AtomicInteger processingNoBlockCount = new AtomicInteger();
    final AtomicInteger processingCount = new AtomicInteger();

    public FlexKeyAggregatorResultConcurrentProcessorTimeSeriesThread(FlexIntervalProcessing[] flexIntervalProcessing, FlexIntervalProcessing totalFlexIntervalProcessing, long intervalMilliseconds, boolean isAndProcessing, int aggregateDataArrayIndexes, FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory, FlexIntervalDataType flexIntervalDataType, Semaphore taskPermits) {
        ValidationUtils.checkNull(flexIntervalProcessing);
        ValidationUtils.checkNull(flexIntervalDataInstanceFactory);
        ValidationUtils.checkNull(flexIntervalDataType);
        ValidationUtils.checkNull(taskPermits);

        this.setName(this.getClass().getSimpleName());

        this.flexIntervalProcessings = flexIntervalProcessing;
        this.totalFlexIntervalProcessing = totalFlexIntervalProcessing;
        this.intervalMilliseconds = intervalMilliseconds;
        this.isAndProcessing = isAndProcessing;
        this.aggregateDataArrayIndexes = aggregateDataArrayIndexes;
        this.taskPermits = taskPermits;

        overallAggregateDataList = FlexKeyAggregatorUtils.buildAggregateConcurrentMaps(isAndProcessing, aggregateDataArrayIndexes);

        // Each call builds a new interval data instance of the configured type, used when a bin's
        // totals list is created.
        flexIntervalDataFactory = () -> flexIntervalDataInstanceFactory.makeNew(flexIntervalDataType, true);
    }

    @Override
    public List<Map<ImmutableByteBuffer, FlexIntervalData>> getOverallAggregateDataList() {
        return overallAggregateDataList;
    }

    @Override
    public List<FlexIntervalData> getBinTotalAggregateDataList(FlexKeyAggregatorBinId flexKeyAggregatorBinId) {
        int bin = flexKeyAggregatorBinId.getBin();
        // computeIfAbsent on the concurrent map makes callers racing on one bin share the same
        // list. After run removes a completed bin, a later call for that bin number builds a fresh
        // list.
        return binTotalAggregateDataMap.computeIfAbsent(bin, k -> FlexKeyAggregatorUtils.buildAggregateStructures(flexIntervalDataFactory, isAndProcessing, aggregateDataArrayIndexes));
    }

    @Override
    public List<Map<ImmutableByteBuffer, FlexIntervalData>> getBinAggregateDataList(FlexKeyAggregatorBinId flexKeyAggregatorBinId) {
        int bin = flexKeyAggregatorBinId.getBin();
        return binAggregateDataMap.computeIfAbsent(bin, k -> FlexKeyAggregatorUtils.buildAggregateConcurrentMaps(isAndProcessing, aggregateDataArrayIndexes));
    }

    @Override
    public FlexMetadataProcessor getFlexMetadataProcessor() {
        return flexMetadataProcessor;
    }

    @Override
    public void fill(FlexKeyAggregatorPostResult entry) {
        // The producer waits here while the queue is full, which holds producers to the pace at
        // which run takes results.
        ThreadUtils.putUninterruptibly(resultQueue, new ImmutableSingleton<>(entry));
    }

    @Override
    public void terminate() {
        // Only the first call queues the sentinel, so repeated calls add no extra entries to the
        // bounded queue.
        if (isTerminateRequested.compareAndSet(false, true)) {
            ThreadUtils.putUninterruptibly(resultQueue, new ImmutableSingleton<>((FlexKeyAggregatorPostResult) null));
        }
    }

    @Override
    public FlexMetadata getMetadata() {
        return flexMetadataProcessor.getMetadata();
    }

    @Override
    public void run() {

        // Plain maps are enough because only this thread uses them.
        Map<Integer, MutableInteger> binToReceivedBatchCountMap = new HashMap<>();
        Map<Integer, Integer> binToTotalBatchCountMap = new HashMap<>();

        boolean receivedTerminateSignal = false;

        try {
            FlexKeyAggregatorPostResult result;
            // The loop ends when it takes the wrapped null queued by terminate.
            while ((result = ThreadUtils.takeUninterruptibly(resultQueue).get()) != null) {
                // Set to false only when the permit release is handed to the asynchronous bin
                // processing.
                boolean shouldReleasePermit = true;

                try {
                    FlexKeyAggregatorBinId binId = result.getBinId();

                    int binNumber = binId.getBin();
                    int batchNumber = binId.getBatchNum();

                    binToReceivedBatchCountMap.computeIfAbsent(binNumber, k -> new MutableInteger()).increment();
                    if (binId.isLastBatch()) {
                        // The last batch's number is taken as the count of batches expected for
                        // the bin. Batches may arrive in any order: if batch 3, marked last, comes
                        // first, the total is 3 and the bin completes when the third result
                        // arrives.
                        binToTotalBatchCountMap.put(binNumber, batchNumber);
                    }

                    Integer totalBatchCount = binToTotalBatchCountMap.get(binNumber);

                    // The received count already includes this result, so whichever batch brings
                    // the count up to a known total completes the bin.
                    boolean completedBin = (totalBatchCount != null && (totalBatchCount == binToReceivedBatchCountMap.get(binNumber).get()));
                    if (completedBin) {
                        // Removing the bin's structures hands them to the executor task, so the
                        // maps keep no finished bins.
                        List<Map<ImmutableByteBuffer, FlexIntervalData>> aggregateDataList = binAggregateDataMap.remove(binId.getBin());
                        List<FlexIntervalData> binTotalData = binTotalAggregateDataMap.remove(binId.getBin());

                        // Processing runs off this thread so the loop keeps draining the queue,
                        // and the task releases the permit when its countdown reaches zero.
                        executorService.submit(() -> processFinishedBinNoBlock(binId, aggregateDataList, binTotalData, () -> taskPermits.release()));
                        shouldReleasePermit = false;
                    }
                } catch (Exception e) {
                    LOGGER.error("exception in result processing", e);
                } finally {
                    if (shouldReleasePermit) {
                        taskPermits.release();
                    }
                }
            }

            // Reached only when the loop ends normally on the sentinel.
            receivedTerminateSignal = true;
        } finally {
            // When an exception ended the loop, remaining results are taken and dropped until the
            // sentinel arrives, so producers blocked on a full queue in fill or terminate can
            // finish.
            if (!receivedTerminateSignal) {
                // absorb messages in case of exception to un-stuck operation
                do {
                    try {
                        FlexKeyAggregatorPostResult result = resultQueue.take().get();
                        if (result == null) {
                            break;
                        }
                    } catch (Throwable t) {
                        LOGGER.error("", t);
                    }
                } while (true);
            }
        }

        // The count covers every bin that received at least one result, whether or not it
        // completed.
        LOGGER.info("total number of bins processed: " + binToReceivedBatchCountMap.size());
    }

    /**
     * Starts one non-blocking processing per list index, plus one more per index when a total
     * processing is set, all on the bin's end time and sharing one countdown callback. Index i
     * must line up across the aggregate maps, the totals and flexIntervalProcessings.
     */
    private void processFinishedBinNoBlock(FlexKeyAggregatorBinId binId, List<Map<ImmutableByteBuffer, FlexIntervalData>> aggregateDataMap, List<FlexIntervalData> totalList, Runnable onCompleted) {
        // One callback is expected from each interval processing, plus one from the total
        // processing for each entry when it is set. onCompleted runs exactly once, when the count
        // reaches zero.
        AtomicInteger remainingProcessings = new AtomicInteger(aggregateDataMap.size() * (totalFlexIntervalProcessing != null ? 2 : 1));

        // With three lists and a total processing, the count starts at 6 and onCompleted runs on
        // the sixth callback, from whichever thread delivers it.
        Runnable onProcessingCompleted = () -> {
            if (remainingProcessings.decrementAndGet() == 0) {
                onCompleted.run();
            }
        };

        for (int i = 0; i < aggregateDataMap.size(); i++) {
            Map<ImmutableByteBuffer, FlexIntervalData> aggregateData = aggregateDataMap.get(i);
            FlexIntervalData totalData = totalList.get(i);

            flexIntervalProcessings[i].processNoBlock(aggregateData, totalData, binId.getEndTime(), intervalMilliseconds, onProcessingCompleted);

            if (totalFlexIntervalProcessing != null) {
                // Receives the same map and total as the interval processing for this index.
                totalFlexIntervalProcessing.processNoBlock(aggregateData, totalData, binId.getEndTime(), intervalMilliseconds, onProcessingCompleted);
            }
        }
    }

    @Override
    public Map<ImmutableByteBuffer, FlexIntervalData> getRunningToalAggregateData() {
        // No running total is kept by this processor, so it returns null.
        return null;
    }

    @Override
    public List<Map<ImmutableByteBuffer, FlexIntervalData>> getTotalAggregateDataList() {
        // No combined totals list is kept here either, so it returns null.
        return null;
    }
}
