/*
 * Sets out the contract between aggregation producers and a result processor. Producers get
 * overall and per-bin aggregate structures and a metadata processor, push each finished result
 * through fill, and call terminate to end processing. The per-bin getters take a bin id, so each
 * time bin gets its own structures, and getMetadata exposes the gathered metadata.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyAggregatorPostResult;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded.FlexKeyAggregatorBinId;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata.FlexMetadataProcessor;

import java.util.List;
import java.util.Map;

public interface FlexKeyAggregatorResultProcessor {

    List<Map<ImmutableByteBuffer, FlexIntervalData>> getOverallAggregateDataList();

    List<FlexIntervalData> getBinTotalAggregateDataList(FlexKeyAggregatorBinId flexKeyAggregatorBinId);

    List<Map<ImmutableByteBuffer, FlexIntervalData>> getBinAggregateDataList(FlexKeyAggregatorBinId flexKeyAggregatorBinId);

    FlexMetadataProcessor getFlexMetadataProcessor();

    void fill(FlexKeyAggregatorPostResult result);

    void terminate();

    Map<ImmutableByteBuffer, FlexIntervalData> getRunningToalAggregateData();

    List<Map<ImmutableByteBuffer, FlexIntervalData>> getTotalAggregateDataList();

    FlexMetadata getMetadata();
}
