/*
 * Bundles a data handler's value serializer and fixed value size with band segment data options
 * and reusable scratch buffers, so repeated band segment data work shares one set of settings. Its
 * mutable buffers and array make an instance unfit for concurrent use.
 */
package com.melritix.epic.impl.v4;

import com.melritix.commons.io.buffer.ArrayExpandableByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.commons.io.serializer.Serializer;
import com.melritix.epic.impl.datahandler.DataHandler;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
final class BsdSharedData<V> {
    public final Serializer<V> valueSerializer;
    public final boolean compressTimes;
    public final boolean compressValueLengths;
    public final int fixedValueSize;
    public final byte encodedBsdOptions;
    public final CursorByteBuffer sampleBuffer = new ArrayExpandableByteBuffer();
    public final CursorByteBuffer valueBuffer = new ArrayExpandableByteBuffer();
    public final int[] lengthOut = new int[1];

    public BsdSharedData(DataHandler<?, ?, V, ?> dataHandler, BandSegmentDataOptions options) {
        this.valueSerializer = dataHandler.getValueSerializer();
        this.compressTimes = options.isCompressSampleTimes();
        this.compressValueLengths = options.isCompressSampleValueLengths();
        // getSerializedSize is called on the handler's serializer, so the handler must supply a
        // non-null value serializer.
        this.fixedValueSize = valueSerializer.getSerializedSize();
        this.encodedBsdOptions = EpicStoreUtils.encodeBandSegmentDataOptions(options);
    }
}
