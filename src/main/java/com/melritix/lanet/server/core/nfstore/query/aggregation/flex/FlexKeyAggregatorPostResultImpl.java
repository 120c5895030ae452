/*
 * Carries one bin's aggregation output: a list of per-key interval maps together with the bin id
 * it came from, both fixed at construction and handed back by the getters.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyAggregatorPostResult;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded.FlexKeyAggregatorBinId;

import java.util.List;
import java.util.Map;

public class FlexKeyAggregatorPostResultImpl implements FlexKeyAggregatorPostResult {

    /**
     * Each map goes from a key's bytes to that key's aggregated interval data; the list reference
     * is kept as given, so later changes made by the caller show through.
     */
    private final List<Map<ImmutableByteBuffer, FlexIntervalData>> aggregateDataList;
    private final FlexKeyAggregatorBinId binId;

    public FlexKeyAggregatorPostResultImpl(final List<Map<ImmutableByteBuffer, FlexIntervalData>> aggregateDataList, final FlexKeyAggregatorBinId binId) {
        this.aggregateDataList = aggregateDataList;
        this.binId = binId;
    }

    public FlexMetadata getMetadata() {
        return null;
    }

    @Override
    public FlexKeyAggregatorBinId getBinId() {
        return binId;
    }

    public List<Map<ImmutableByteBuffer, FlexIntervalData>> getAggregateDataList() {
        return aggregateDataList;
    }

}
