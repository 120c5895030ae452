/*
 * Holds aggregation state for use by one thread at a time: a list of key-to-interval-data maps, an
 * optional running-total map, a metadata processor and a processing-time counter. aggregate
 * combines another result into this one by merging maps position by position under a key cap.
 * isAggregationSizeReached lets callers test whether any per-index map has hit a limit.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded2;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata.FlexMetadataProcessor;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata.FlexMetadataProcessorImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.FlexKeyAggregatorUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
final class AggregationResultImpl implements AggregationResult {

    /**
     * Sum of the nanoseconds added directly and those taken from merged results.
     */
    private long processingTimeNanos;
    private final List<Map<ImmutableByteBuffer, FlexIntervalData>> aggregateDataList;
    private final Map<ImmutableByteBuffer, FlexIntervalData> runningTotalAggregateData;
    private final FlexMetadataProcessor flexMetadataProcessor;

    public AggregationResultImpl(boolean createRunningTotal,
                                 boolean isAndProcessing,
                                 int aggregateDataArrayIndexes) {
        this.flexMetadataProcessor = new FlexMetadataProcessorImpl();
        this.aggregateDataList = FlexKeyAggregatorUtils.buildAggregateMaps(isAndProcessing, aggregateDataArrayIndexes);
        // Null when no running total is wanted; aggregate then ignores any running total in the
        // other result.
        this.runningTotalAggregateData = createRunningTotal ? new HashMap<>() : null;
    }

    @Override
    public long getProcessingTimeNanos() {
        return processingTimeNanos;
    }

    @Override
    public void addProcessingTimeNanos(long processingTimeNanos) {
        // Negative values are rejected, so the total can only grow.
        if (processingTimeNanos < 0) {
            throw new IllegalArgumentException("time must be non-negative; was: " + processingTimeNanos);
        }
        this.processingTimeNanos += processingTimeNanos;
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

    /**
     * Both results must hold the same number of maps, since maps are merged by position. Values
     * from the other result can be stored here by reference, so later changes to them also show up
     * in this result.
     */
    @Override
    public void aggregate(AggregationResult result, int maxAggregationSize) {
        ValidationUtils.checkNull(result);
        if (aggregateDataList.size() != result.getAggregateDataList().size()) {
            throw new IllegalArgumentException("size mismatch for aggregate data lists");
        }

        this.processingTimeNanos += result.getProcessingTimeNanos();

        for (int i = 0; i < aggregateDataList.size(); ++i) {
            merge(aggregateDataList.get(i), result.getAggregateDataList().get(i), maxAggregationSize);
        }

        if (runningTotalAggregateData != null && result.getRunningTotalAggregateData() != null) {
            merge(runningTotalAggregateData, result.getRunningTotalAggregateData(), maxAggregationSize);
        }

        // Metadata is combined in full; the key cap does not limit it.
        this.flexMetadataProcessor.aggregate(result.getFlexMetadataProcessor());
    }

    @Override
    public boolean isAggregationSizeReached(int size) {
        Iterator<Map<ImmutableByteBuffer, FlexIntervalData>> iter = aggregateDataList.iterator();
        while (iter.hasNext()) {
            Map<ImmutableByteBuffer, FlexIntervalData> dataMap = iter.next();
            if (dataMap.size() >= size) {
                return true;
            }
        }

        return false;
    }

    /**
     * Folds map2 into map1. Values for shared keys are combined in place, while new keys are
     * inserted only while map1 has fewer than maxAggregationSize entries and are dropped
     * otherwise. With a cap of 3 and map1 already holding 3 keys, a shared key still combines but
     * a new key is lost.
     */
    private static void merge(Map<ImmutableByteBuffer, FlexIntervalData> map1,
                              Map<ImmutableByteBuffer, FlexIntervalData> map2,
                              int maxAggregationSize) {
        ValidationUtils.checkNull(map1);
        ValidationUtils.checkNull(map2);

        Iterator<Map.Entry<ImmutableByteBuffer, FlexIntervalData>> iter = map2.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<ImmutableByteBuffer, FlexIntervalData> entry = iter.next();

            ImmutableByteBuffer key = entry.getKey();
            FlexIntervalData newData = entry.getValue();

            FlexIntervalData existingData = map1.get(key);

            if (existingData == null) {
                if (map1.size() < maxAggregationSize) {
                    // The value object from map2 is stored as is, not copied.
                    map1.put(key, newData);
                }
            }
            else {
                existingData.aggregateFlexIntervalData(newData);
            }
        }
    }
}
