/*
 * Holds one data handler's value serializer and the band segment data options, with the options
 * encoded into a byte once at construction. It also holds read-write scratch buffers allocated
 * once per instance; as the annotation says, an instance must not be used from several threads at
 * once.
 */
package com.melritix.epic.impl.v3;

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

  // RW shared buffers
  public final CursorByteBuffer sampleBuffer = new ArrayExpandableByteBuffer();
  public final CursorByteBuffer valueBuffer = new ArrayExpandableByteBuffer();
  /**
   * A single-slot int array that a callee can write a length into and the caller can read back,
   * since an int parameter cannot carry a result out.
   */
  public final int[] lengthOut = new int[1];


  public BsdSharedData(final DataHandler<?, ?, V, ?> dataHandler, final BandSegmentDataOptions options) {
    this.valueSerializer = dataHandler.getValueSerializer();
    this.compressTimes = options.isCompressSampleTimes();
    this.compressValueLengths = options.isCompressSampleValueLengths();
    this.fixedValueSize = valueSerializer.getSerializedSize();
    this.encodedBsdOptions = EpicStoreUtils.encodeBandSegmentDataOptions(options);
  }
}
