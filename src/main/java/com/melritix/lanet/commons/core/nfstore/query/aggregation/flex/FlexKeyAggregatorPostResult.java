/*
 * Exposes the output of a key aggregation pass: a list of maps from byte-buffer keys to interval
 * data, plus its metadata and a bin id.
 */
package com.melritix.lanet.commons.core.nfstore.query.aggregation.flex;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded.FlexKeyAggregatorBinId;

import java.util.List;
import java.util.Map;

public interface FlexKeyAggregatorPostResult {
    List<Map<ImmutableByteBuffer, FlexIntervalData>> getAggregateDataList();

    FlexMetadata getMetadata();

    FlexKeyAggregatorBinId getBinId();
}
