/*
 * Holds one partial aggregation result: a list of key-to-interval-data maps built by
 * FlexKeyAggregatorUtils, an optional running-total map, the accumulated processing time and a
 * concurrent metadata processor. aggregate folds another result into this one: it checks that both
 * map lists have the same length, adds the other result's time, merges the maps index by index,
 * merges running totals when both sides have them, and finally combines metadata.
 * isAggregationSizeReached lets a caller test whether any map has hit a record limit.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded2;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata.FlexMetadataProcessor;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata.FlexMetadataProcessorConcurrent;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FlexKeyAggregatorUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.ThreadSafe;

/**
 * An {@link AggregationResult} implementation that uses concurrent collections from
 * the {@code java.util.concurrent} package.
 */
@ThreadSafe
final class ConcurrentAggregationResultImpl implements AggregationResult {
    
    private final AtomicLong processingTimeNanos = new AtomicLong();
    private final List<Map<ImmutableByteBuffer, FlexIntervalData>> aggregateDataList;
    private final ConcurrentMap<ImmutableByteBuffer, FlexIntervalData> runningTotalAggregateData;
    private final FlexMetadataProcessorConcurrent flexMetadataProcessor = new FlexMetadataProcessorConcurrent();
    
    public ConcurrentAggregationResultImpl(boolean createRunningTotal, boolean isAndProcessing, int aggregateDataArrayIndexes) {
        this.aggregateDataList = FlexKeyAggregatorUtils.buildAggregateConcurrentMaps(isAndProcessing, aggregateDataArrayIndexes);
        // When createRunningTotal is false the map stays null, so getRunningTotalAggregateData
        // returns null and aggregate skips running totals.
        this.runningTotalAggregateData = (createRunningTotal) ? new ConcurrentHashMap<ImmutableByteBuffer, FlexIntervalData>() : null;
    }

    @Override
    public long getProcessingTimeNanos() {
        return processingTimeNanos.get();
    }

    @Override
    public void addProcessingTimeNanos(long processingTimeNanos) {
        // Negative durations are rejected, so the accumulated total can only grow.
        if (processingTimeNanos < 0) {
            throw new IllegalArgumentException("time must be non-negative; was: " + processingTimeNanos);
        }
        this.processingTimeNanos.addAndGet(processingTimeNanos);
    }

    @Override
    public List<Map<ImmutableByteBuffer, FlexIntervalData>> getAggregateDataList() {
        return aggregateDataList;
    }

    @Override
    public Map<ImmutableByteBuffer, FlexIntervalData> getRunningTotalAggregateData() {
        return runningTotalAggregateData;
    }

    @Override
    public FlexMetadataProcessor getFlexMetadataProcessor() {
        return flexMetadataProcessor;
    }

    @Override
    public FlexMetadata getMetadata() {
        return flexMetadataProcessor.getMetadata();
    }

    @Override
    public void aggregate(AggregationResult result, int maxAggregationSize) {
        ValidationUtils.checkNull(result);
        
        // Maps are paired by list index, so lists of different lengths cannot be merged.
        if (aggregateDataList.size() != result.getAggregateDataList().size())
            throw new IllegalArgumentException("size mismatch for aggregate data lists");
        
        processingTimeNanos.addAndGet(result.getProcessingTimeNanos());
        
        for (int i = 0; i < aggregateDataList.size(); i++) {
            merge(aggregateDataList.get(i), result.getAggregateDataList().get(i), maxAggregationSize);
        }
        
        if (runningTotalAggregateData != null && result.getRunningTotalAggregateData() != null) {
            merge(runningTotalAggregateData, result.getRunningTotalAggregateData(), maxAggregationSize);
        }

        flexMetadataProcessor.aggregate(result.getFlexMetadataProcessor());
    }

    @Override
    public boolean isAggregationSizeReached(int size) {
        for (Map<ImmutableByteBuffer, FlexIntervalData> dataMap : aggregateDataList) {
            // Any single map reaching the limit is enough, and reaching it exactly counts; for
            // example, with size 100 a map holding 100 entries returns true.
            if (dataMap.size() >= size)
                return true;
        }
        return false;
    }

    private static void merge(
            Map<ImmutableByteBuffer, FlexIntervalData> map1,
            Map<ImmutableByteBuffer, FlexIntervalData> map2,
            int maxAggregationSize) {

        ValidationUtils.checkNull(map1);
        ValidationUtils.checkNull(map2);

        // Locking the target map makes the get, the size check and the put one step with respect
        // to other merges into the same map; ConcurrentMap alone does not make that sequence
        // atomic.
        synchronized (map1) {
            for (Map.Entry<ImmutableByteBuffer, FlexIntervalData> entry : map2.entrySet()) {
                ImmutableByteBuffer key = entry.getKey();
                FlexIntervalData newData = entry.getValue();
                FlexIntervalData existingData = map1.get(key);

                if (existingData == null) {
                    // Once map1 holds maxAggregationSize entries, new keys are dropped while
                    // existing keys still accumulate; for example, with a limit of 2, merging {A,
                    // C} into {A, B} updates A and discards C.
                    if (map1.size() < maxAggregationSize) {
                        // The source's own FlexIntervalData object is stored here, not a copy, so
                        // both maps refer to the same object.
                        map1.put(key, newData);
                    }
                } else {
                    // Existing data is updated in place, so the map entry itself is not replaced.
                    existingData.aggregateFlexIntervalData(newData);
                }
            }
        }
    }
}
