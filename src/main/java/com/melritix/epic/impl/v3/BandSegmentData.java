/*
 * Builds one band's segment as a block-compressed byte stream in memory. The constructor writes a
 * header holding the encoded options byte, the segment start time and the fixed value size. Each
 * addSample appends a record made of the time delta from the previous accepted sample and the
 * serialized value. A record is assembled in scratch buffers taken from sharedData and then
 * written through a DataOutputStream into the recorder. It is published after each write so that
 * getSamples, which reads only published data, can see it. writeTo emits the whole segment,
 * recompressing it when the recorder holds more compression blocks than its minimum.
 */
package com.melritix.epic.impl.v3;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.epic.Sample;
import com.melritix.epic.TimeFilter;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.epic.impl.compressor.Compressor;
import com.melritix.epic.impl.util.PublishingBlockCompressorRecorder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@NotThreadSafe
final class BandSegmentData<N, B, V> {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Starting size of the recorder's expandable storage.
   */
  private static final int INITIAL_BUFFER_CAPACITY = 1024;

  private final UnitOptions unitOptions;
  private final PublishingBlockCompressorRecorder recorder;
  private final DataOutputStream out;
  /**
   * Time of the last accepted sample, starting at the segment start. Records store deltas from it,
   * so sample times must not decrease.
   */
  private long lastSampleTime;
  private final BsdSharedData<V> sharedData;
  private final Compressor compressor;

  public BandSegmentData(BsdSharedData<V> sharedData, long segmentStartTime, Compressor compressor, UnitOptions unitOptions) {
    if (sharedData == null) {
      throw new IllegalArgumentException("sharedData is null");
    }
    if (compressor == null) {
      throw new IllegalArgumentException("compressor is null");
    }
    if (unitOptions == null) {
      throw new IllegalArgumentException("unitOptions is null");
    }
    try {
      this.unitOptions = unitOptions;
      this.sharedData = sharedData;
      this.compressor = compressor;
      recorder = PublishingBlockCompressorRecorder.newInstanceWithArrayExpandableStorage(compressor.getBlockCompressor(), INITIAL_BUFFER_CAPACITY);
      out = new DataOutputStream(recorder.getOutputStream());
      // The header is written and published at once, so even a segment with no samples reads back
      // a header.
      out.writeByte(sharedData.encodedBsdOptions);
      out.writeLong(segmentStartTime);
      out.writeInt(sharedData.fixedValueSize);
      recorder.publish();
      lastSampleTime = segmentStartTime;
    } catch (IOException ioe) {
      throw new RuntimeException("", ioe);
    }
  }

  public ResourceIterator<Sample<N, B, V>> getSamples(BandPath<N, B> bandPath, TimeFilter timeFilter) {
    if (bandPath == null) {
      throw new IllegalArgumentException("bandPath is null");
    }
    // The two long bounds are left at their extremes, so only timeFilter narrows what is returned.
    return EpicStoreFileOps.readSamples(recorder.getPublishedInputStream(), bandPath, sharedData.valueSerializer,
        Long.MIN_VALUE, Long.MAX_VALUE,
        timeFilter, unitOptions.isRecovered());
  }

  /**
   * Write errors here are logged and swallowed rather than thrown.
   */
  public void flush() {
    try {
      out.flush();
      recorder.publish();
    } catch (IOException ioe) {
      LOGGER.error("error while flushing", ioe);
    }
  }

  public long getUncompressedSize() {
    return recorder.length();
  }

  public int getCompressedSize() {
    return recorder.compressedLength();
  }

  public int getPendingSize() {
    return recorder.pendingLength();
  }

  public InputStream getPublishedCompressedInputStream() {
    return recorder.getPublishedCompressedInputStream();
  }

  public void writeTo(OutputStream out) throws IOException {
    if (out == null) {
      throw new IllegalArgumentException("out is null");
    }
    // Flush and publish first, so the last record is included in what gets copied.
    this.out.flush();
    recorder.publish();
    // For example, 5 blocks where 3 would suffice leaves an excess of 2. The uncompressed data is
    // then recompressed into out. With no excess, the already compressed bytes are copied as they
    // are.
    int excessCompressionBlocks = recorder.getCompressionBlocks() - recorder.getMinimalCompressionBlocks();
    if (excessCompressionBlocks > 0) {
      try (InputStream in = recorder.getInputStream();
           OutputStream cout = compressor.wrapOutputStream(out)) {
        IoUtils.copyStream(in, cout);
      }
    } else {
      try (InputStream in = recorder.getCompressedInputStream()) {
        IoUtils.copyStream(in, out);
      }
    }
  }

  /**
   * Returns false instead of throwing when a sample is out of order or cannot be encoded.
   */
  public boolean addSample(final Sample<N, B, V> sample) {
    if (sample == null) {
      throw new IllegalArgumentException("sample is null");
    }
    long sampleTime = sample.getTime();
    // With lastSampleTime 1000, a sample at 1000 gives a delta of 0 and is accepted, while one at
    // 990 gives -10 and is rejected.
    long relativeTime = sampleTime - lastSampleTime;
    if (relativeTime < 0) {
      LOGGER.warn("ignoring out-of-order sample");
      return false;
    }

    CursorByteBuffer sampleBuffer = sharedData.sampleBuffer;
    // The scratch buffer is reused for every record, so it is reset before each one.
    sampleBuffer.clear();
    sampleBuffer.position(0);
    try {
      // The delta is written either as a variable-length unsigned quantity or as a plain 8-byte
      // long.
      if (sharedData.compressTimes) {
        sampleBuffer.putUnsignedVlqLong(relativeTime, sharedData.lengthOut);
      } else {
        sampleBuffer.putLong(relativeTime);
      }
      // A fixedValueSize of 0 means values vary in length, so each record stores its value's
      // length.
      if (sharedData.fixedValueSize == 0) {
        if (sharedData.compressValueLengths) {
          V value = sample.getValue();
          int expectedSize = sharedData.valueSerializer.getSerializedSize(value);
          // A serialized size of 0 means the size is not known in advance. The value is serialized
          // into a second scratch buffer to measure it, then its length is written and the bytes
          // are copied after it.
          if (expectedSize == 0) {
            CursorByteBuffer valueBuffer = sharedData.valueBuffer;
            valueBuffer.position(0);
            sharedData.valueSerializer.toBytes(valueBuffer, value);
            int valueLength = valueBuffer.position();
            sampleBuffer.putUnsignedVlqInt(valueLength, sharedData.lengthOut);
            valueBuffer.putTo(0, sampleBuffer, sampleBuffer.position(), valueLength);
            sampleBuffer.advance(valueLength);
          } else {
            // The length is known up front, so it is written first and the value is serialized
            // directly after it. A mismatch between the two rejects the sample.
            sampleBuffer.putUnsignedVlqInt(expectedSize, sharedData.lengthOut);
            long start = sampleBuffer.position();
            sharedData.valueSerializer.toBytes(sampleBuffer, value);
            long actualSize = sampleBuffer.position() - start;
            if (expectedSize != actualSize) {
              throw new Exception(String.format("invalid sample value length; required %d but was %s",
                  expectedSize, actualSize));
            }
          }
        } else {
          // Reserves 4 bytes for the length, serializes the value, then writes the length back.
          // With an 8-byte time, the length goes at 8 and the value starts at 12. A 12-byte value
          // ends at 24, giving valueLength 12.
          int lengthPosition = sampleBuffer.position();
          int valuePosition = lengthPosition + 4;
          sampleBuffer.advance(4);
          sharedData.valueSerializer.toBytes(sampleBuffer, sample.getValue());
          int valueLength = sampleBuffer.position() - valuePosition;
          sampleBuffer.putInt(lengthPosition, valueLength);
        }
      } else {
        // With a fixed size no length is stored, and a value of any other size rejects the sample.
        int start = sampleBuffer.position();
        sharedData.valueSerializer.toBytes(sampleBuffer, sample.getValue());
        int valueLength = sampleBuffer.position() - start;
        if (valueLength != sharedData.fixedValueSize) {
          throw new Exception(String.format("invalid sample value length; required %d but was %s",
              sharedData.fixedValueSize, valueLength));
        }
      }
    } catch (Exception e) {
      LOGGER.warn("failed to write sample", e);
      return false;
    }

    try {
      sampleBuffer.writeTo(out);
      recorder.publish();
      // Updated only after the record is written, so the next delta is taken from the last sample
      // actually stored.
      lastSampleTime = sampleTime;
      return true;
    } catch (Exception e) {
      // Failing here may leave part of a record already written.
      LOGGER.warn("unexpected error writing sample record; stream may be corrupted", e);
      return false;
    }
  }

}
