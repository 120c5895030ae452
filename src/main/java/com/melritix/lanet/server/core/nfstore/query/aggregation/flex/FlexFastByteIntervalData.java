/*
 * Declares the counter hooks that fast byte interval types implement and uses them to merge
 * another interval into this one, adding its entry count, bytes and packets.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;

public abstract class FlexFastByteIntervalData implements FlexIntervalData {
    protected abstract void aggregateBytes(long value);

    protected abstract void aggregatePackets(long value);

    protected abstract void aggregateEntryCount(long value);

    public abstract long getBytes();

    public abstract long getPackets();

    @Override
    public void aggregateFlexIntervalData(FlexIntervalData flexIntervalData) {
        // Any other FlexIntervalData type is ignored without error; the source is only read
        // through its getters.
        if (!(flexIntervalData instanceof FlexFastByteIntervalData)) {
            return;
        }

        FlexFastByteIntervalData fastByte = (FlexFastByteIntervalData) flexIntervalData;
        aggregateEntryCount(fastByte.getEntryCount());
        aggregateBytes(fastByte.getBytes());
        aggregatePackets(fastByte.getPackets());
    }
}
