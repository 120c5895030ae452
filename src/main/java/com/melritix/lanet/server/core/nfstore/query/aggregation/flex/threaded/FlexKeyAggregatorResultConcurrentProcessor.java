/*
 * Result processor that aggregates straight into concurrent maps rather than collecting posted
 * results: workers write into the shared per-index maps returned by getOverallAggregateDataList,
 * and fill ignores posted results. The running total map exists only when requested at
 * construction. After terminate is called, getTotalAggregateDataList copies the shared maps into
 * the total list it returns, and metadata is gathered by a concurrent metadata processor.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyAggregatorPostResult;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded.FlexKeyAggregatorBinId;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata.FlexMetadataProcessor;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata.FlexMetadataProcessorConcurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexKeyAggregatorResultConcurrentProcessor implements FlexKeyAggregatorResultProcessor {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Gates the copy into the total list in getTotalAggregateDataList.
     */
    private final AtomicBoolean isTerminateRequested = new AtomicBoolean(false);

    /**
     * Number of aggregate maps, used as the size passed to the map builder and as the total list's
     * initial capacity.
     */
    private final int aggregateDataArrayIndexes;

    /**
     * Empty until getTotalAggregateDataList runs after terminate; it then holds the same map
     * objects as aggregateDataList, not copies of their contents.
     */
    private final List<Map<ImmutableByteBuffer, FlexIntervalData>> totalAggregateDataList;
    /**
     * Null when no running total is requested, so callers of getRunningToalAggregateData must
     * handle null.
     */
    private final Map<ImmutableByteBuffer, FlexIntervalData> runningTotalAggregateData;
    private final List<Map<ImmutableByteBuffer, FlexIntervalData>> aggregateDataList;

    private final FlexMetadataProcessor flexMetadataProcessor = new FlexMetadataProcessorConcurrent();

    public FlexKeyAggregatorResultConcurrentProcessor(final boolean createRunningTotal,
                                                      final boolean isAndProcessing,
                                                      final int aggregateDataArrayIndexes) {
        if (createRunningTotal) {
            runningTotalAggregateData = new ConcurrentHashMap<>();
        } else {
            runningTotalAggregateData = null;
        }

        this.aggregateDataArrayIndexes = aggregateDataArrayIndexes;
        this.totalAggregateDataList = new ArrayList<>(aggregateDataArrayIndexes);
        // The shared maps that workers aggregate into; how they are built depends on
        // isAndProcessing and the requested count.
        this.aggregateDataList = FlexKeyAggregatorUtils.buildAggregateConcurrentMaps(isAndProcessing, aggregateDataArrayIndexes);
    }

    @Override
    public List<Map<ImmutableByteBuffer, FlexIntervalData>> getOverallAggregateDataList() {
        return aggregateDataList;
    }

    @Override
    public List<FlexIntervalData> getBinTotalAggregateDataList(FlexKeyAggregatorBinId flexKeyAggregatorBinId) {
        return null;
    }

    @Override
    public List<Map<ImmutableByteBuffer, FlexIntervalData>> getBinAggregateDataList(FlexKeyAggregatorBinId flexKeyAggregatorBinId) {
        return null;
    }

    @Override
    public FlexMetadataProcessor getFlexMetadataProcessor() {
        return flexMetadataProcessor;
    }

    @Override
    public void fill(FlexKeyAggregatorPostResult flexKeyAggregatorPostResult) {
        // does nothing;
    }

    @Override
    public void terminate() {
        isTerminateRequested.set(true);
    }

    @Override
    public List<Map<ImmutableByteBuffer, FlexIntervalData>> getTotalAggregateDataList() {
        // Before terminate, this returns the empty list; after it, the list holds the shared maps
        // as they stand at the time of the call.
        if (isTerminateRequested.get()) {
            totalAggregateDataList.addAll(aggregateDataList);
        }
        return totalAggregateDataList;
    }

    @Override
    public Map<ImmutableByteBuffer, FlexIntervalData> getRunningToalAggregateData() {
        return runningTotalAggregateData;
    }

    @Override
    public FlexMetadata getMetadata() {
        // Metadata is delegated entirely to the concurrent metadata processor created with this
        // instance.
        return flexMetadataProcessor.getMetadata();
    }

}
