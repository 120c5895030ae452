/*
 * Holds one node's aggregation output: interval data keyed by byte buffers and, optionally, by
 * FlexDataEntry, plus record, filtered and key counts, execution time and metadata. All fields are
 * final and set only in constructors. The lists are kept by reference, so later changes to them
 * show through here. Metadata is never null, because every constructor replaces a null argument
 * with a new empty FlexMetadata.
 */
package com.melritix.lanet.commons.core.nfstore.query.aggregation.flex;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded.FlexKeyAggregatorBinId;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.node.NodeId;

import java.util.List;
import java.util.Map;

public class FlexKeyAggregatorResult implements FlexKeyAggregatorPostResult, NodeResult {

    private final NodeId nodeId;

    private final List<Map<ImmutableByteBuffer, FlexIntervalData>> aggregateDataList;
    /**
     * Null when the result is built with the constructor that takes only byte-buffer maps.
     */
    private final List<Map<FlexDataEntry, FlexIntervalData>> aggregateDataListFlexDataEntry;

    private final FlexMetadata metadata;
    private final long recordCount;
    private final long filteredData;
    /**
     * Boxed, so it may be null, and getAggreatedKeys returns it unchanged.
     */
    private final Long aggreatedKeys;
    private final long executionTime;

    public FlexKeyAggregatorResult(NodeId nodeId, List<Map<ImmutableByteBuffer, FlexIntervalData>> aggregateDataList,
            FlexMetadata metadata, long recordCount, long filteredData, Long aggreatedKeys, Long executionTime) {

        // Passes null for the FlexDataEntry list, so getAggregateDataListFlexDataEntry returns
        // null for results built this way.
        this(nodeId, null, aggregateDataList, metadata, recordCount, filteredData, aggreatedKeys, executionTime);
    }

    public FlexKeyAggregatorResult(NodeId nodeId, List<Map<FlexDataEntry, FlexIntervalData>> aggregateDataListFlexDataEntry,
            List<Map<ImmutableByteBuffer, FlexIntervalData>> aggregateDataList, FlexMetadata metadata, long recordCount,
            long filteredData, Long aggreatedKeys, Long executionTime) {

        this.nodeId = nodeId;
        this.aggregateDataListFlexDataEntry = aggregateDataListFlexDataEntry;
        this.aggregateDataList = aggregateDataList;
        this.recordCount = recordCount;
        this.filteredData = filteredData;
        this.aggreatedKeys = aggreatedKeys;
        // Unboxes executionTime, so a null argument throws NullPointerException here and it must
        // not be null.
        this.executionTime = executionTime;
        this.metadata = metadata != null ? metadata : new FlexMetadata();
    }

    /**
     * Copy constructor
     *
     * @param metadata This metadata replaces the metadata in the source object.
     * @param result The previous object that we'd like to clone.
     */
    public FlexKeyAggregatorResult(FlexMetadata metadata, FlexKeyAggregatorResult result) {
        // The result argument is checked for null before its fields are read. The copy shares its
        // lists and keeps its counts; only the metadata changes.
        ValidationUtils.checkNull(result);

        this.nodeId = result.nodeId;
        this.aggregateDataListFlexDataEntry = result.aggregateDataListFlexDataEntry;
        this.aggregateDataList = result.aggregateDataList;
        this.recordCount = result.recordCount;
        this.filteredData = result.filteredData;
        this.aggreatedKeys = result.aggreatedKeys;
        this.executionTime = result.executionTime;
        this.metadata = metadata != null ? metadata : new FlexMetadata();
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    @Override
    public List<Map<ImmutableByteBuffer, FlexIntervalData>> getAggregateDataList() {
        return aggregateDataList;
    }

    public List<Map<FlexDataEntry, FlexIntervalData>> getAggregateDataListFlexDataEntry() {
        return aggregateDataListFlexDataEntry;
    }

    public long getRecordCount() {
        return recordCount;
    }

    public long getFilteredData() {
        return filteredData;
    }

    public Long getAggreatedKeys() {
        return aggreatedKeys;
    }

    public long getExecutionTime() {
        return executionTime;
    }

    @Override
    public FlexMetadata getMetadata() {
        return metadata;
    }

    @Override
    public FlexKeyAggregatorBinId getBinId() {
        // Always null for this type, so code that reads bin ids through
        // FlexKeyAggregatorPostResult must allow for null.
        return null;
    }
}
