/*
 * Defines how per-interval flex aggregate data is handed off for processing and how its datasets,
 * totals and top-N results are read back afterwards; process is a blocking wrapper that waits on
 * processNoBlock's completion callback.
 */
package com.melritix.lanet.server.core.reporting.cache;

import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDatasets;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public interface FlexIntervalProcessing extends AutoCloseable {
   /**
    * Blocks the calling thread, ignoring interrupts, until the implementation runs onCompleted. If
    * processNoBlock never invokes the callback, this call never returns.
    */
   default void process(Map<ImmutableByteBuffer, FlexIntervalData> aggregateData, FlexIntervalData totalData, long intervalEndTime, long intervalLength) {
      final CountDownLatch doneLatch = new CountDownLatch(1);
      processNoBlock(aggregateData, totalData, intervalEndTime, intervalLength,
         () -> doneLatch.countDown());
      ThreadUtils.awaitUninterruptibly(doneLatch);
   }

   /**
    * Implementations signal completion only by running onCompleted.
    */
   void processNoBlock(Map<ImmutableByteBuffer, FlexIntervalData> aggregateData, FlexIntervalData totalData, long intervalEndTime, long intervalLength, Runnable onCompleted);

   FlexAggregatorDatasets getDatasets(List<FlexDataEntry> keyEntries, long intervalWidthMillis);

   Map<Long, FlexDataEntry> getTotalDatasets(long interval, long startTime, long endTime);

   List<FlexDataEntry> getTopNTotalData();

   Integer getRunningTotalResultSize();

   @Override
   void close();

   void clear();
}
