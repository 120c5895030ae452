/*
 * Aggregation state passed between tasks and dispatchers. It holds one byte-buffer-keyed interval
 * data map per key-maker index, an optional running-total map that is null when absent, metadata,
 * and summed processing time. aggregate folds another result in under a key cap, and
 * isAggregationSizeReached tests the maps against a limit.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded2;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata.FlexMetadataProcessor;

import java.util.List;
import java.util.Map;

interface AggregationResult {

    long getProcessingTimeNanos();

    void addProcessingTimeNanos(long processingTimeNanos);

    List<Map<ImmutableByteBuffer, FlexIntervalData>> getAggregateDataList();

    Map<ImmutableByteBuffer, FlexIntervalData> getRunningTotalAggregateData();

    FlexMetadataProcessor getFlexMetadataProcessor();

    FlexMetadata getMetadata();

    void aggregate(AggregationResult result, int maxAggregationSize);

    boolean isAggregationSizeReached(int size);
}
