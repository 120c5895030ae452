package com.melritix.epic.impl.v4;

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

/**
 * Persist samples observed within a band for a range of time.  Samples persisted to this object must be ordered
 * chronologically.
 *
 * @param <B> type of band node representing the instance being stored, such as a device or device interface
 * @param <V> type of sample value
 */
@NotThreadSafe
final class BandSegmentData<N, B, V> {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Block size passed to the expandable block storage of the recorder.
   */
  private static final int STORAGE_BLOCK_SIZE = 4096;

  private final String instanceName;
  private final UnitOptions unitOptions;

  private final PublishingBlockCompressorRecorder recorder;
  private final DataOutputStream out;

  private long lastSampleTime;

  private final BsdSharedData<V> sharedData;
  private final Compressor compressor;

  public BandSegmentData(String instanceName, BsdSharedData<V> sharedData, long segmentStartTime, Compressor compressor, UnitOptions unitOptions) {
    if (instanceName == null) {
      throw new IllegalArgumentException("instanceName is null");
    }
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
      this.instanceName = instanceName;
      this.unitOptions = unitOptions;
      this.sharedData = sharedData;
      this.compressor = compressor;

      // create a new recorder using block compression with expandable block storage
      this.recorder = PublishingBlockCompressorRecorder.newInstanceWithBlockExpandableStorage(compressor.getBlockCompressor(), STORAGE_BLOCK_SIZE);
      this.out = new DataOutputStream(recorder.getOutputStream());

      // write the band segment data options followed by the start time and fixed value size
      this.out.writeByte(sharedData.encodedBsdOptions);
      this.out.writeLong(segmentStartTime);
      this.out.writeInt(sharedData.fixedValueSize);

      // we must publish before this returns
      recorder.publish();

      // this time used for 'most-recent' sample time when adding new samples later
      lastSampleTime = segmentStartTime;

    } catch (IOException ioe) {
      // I/O failures during construction are rethrown unchecked with an empty message.
      throw new RuntimeException("", ioe);
    }
  }

  /**
   * Gets the samples in this segment data for a particular band path.
   *
   * @param bandPath the band path to get samples for
   */
  public ResourceIterator<Sample<N, B, V>> getSamples(BandPath<N, B> bandPath, TimeFilter timeFilter) {
    if (bandPath == null) {
      throw new IllegalArgumentException("bandPath is null");
    }
    // Reads only published data over the full time range. Narrowing is left to timeFilter.
    return EpicStoreFileOps.readSamples(
      instanceName, recorder.getPublishedInputStream(), bandPath, sharedData.valueSerializer,
      Long.MIN_VALUE, Long.MAX_VALUE, timeFilter, unitOptions.isRecovered()
    );
  }

  public void flush() {
    try {
      out.flush();
      recorder.publish();
    } catch (IOException ioe) {
      // Flush errors are logged and not thrown, so callers are not told of failure.
      LOGGER.error(String.format("[%s] error while flushing", instanceName), ioe);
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

  /**
   * Gets an input stream of the underlying compressed data that can be read at any time, regardless of flush or
   * finalization status.
   */
  public InputStream getPublishedCompressedInputStream() {
    return recorder.getPublishedCompressedInputStream();
  }

  /**
   * Writes this band segment data to an output stream, recompressing if there are more compression blocks than
   * needed. It also flushes this instance.
   */
  public void writeTo(OutputStream out) throws IOException {
    if (out == null) {
      throw new IllegalArgumentException("out is null");
    }
    // Flush and publish first so the copy includes every sample added so far.
    this.out.flush();
    recorder.publish();

    // When the recorder holds more blocks than needed, it re-reads the uncompressed data and
    // compresses it as one stream. Otherwise the existing compressed bytes are copied as they are.
    final int excessCompressionBlocks = recorder.getCompressionBlocks() - recorder.getMinimalCompressionBlocks();
    if (excessCompressionBlocks > 0) {
      // more compression blocks than needed so recompress by reading from the uncompressed stream
      try (InputStream in = recorder.getInputStream(); OutputStream cout = compressor.wrapOutputStream(out);) {
        IoUtils.copyStream(in, cout);
      }
    } else {
      // just copy the already compressed data
      try (InputStream in = recorder.getCompressedInputStream()) {
        IoUtils.copyStream(in, out);
      }
    }
  }

  /**
   * Adds a sample to data file.  If sample time is out-of-order, then it will be ignored.
   *
   * @param sample the sample to add
   * @return true if the sample was added and false otherwise
   */
  public boolean addSample(Sample<N, B, V> sample) {
    if (sample == null) {
      throw new IllegalArgumentException("sample is null");
    }

    final long sampleTime = sample.getTime();
    // Times are stored as deltas from the previous stored sample, or from the segment start. A
    // delta of 0 is accepted. For example, a last time of 1000 and a sample at 1250 store 250.
    final long relativeTime = sampleTime - lastSampleTime;
    if (relativeTime < 0) {
      LOGGER.warn(String.format("[%s] ignoring out-of-order sample", instanceName));
      return false;
    }

    // This buffer is shared through sharedData and reused for every sample. It is reset here so
    // that no bytes from the previous sample remain.
    CursorByteBuffer sampleBuffer = sharedData.sampleBuffer;
    sampleBuffer.clear();
    sampleBuffer.position(0);

    try {
      // write time
      if (sharedData.compressTimes) {
        sampleBuffer.putUnsignedVlqLong(relativeTime, sharedData.lengthOut);
      } else {
        sampleBuffer.putLong(relativeTime);
      }

      // A fixedValueSize of 0 means values are variable length.
      if (sharedData.fixedValueSize == 0) {
        // value length is not fixed so the value length is written before the value

        if (sharedData.compressValueLengths) {
          final V value = sample.getValue();
          final int expectedSize = sharedData.valueSerializer.getSerializedSize(value);

          // A serialized size of 0 means the serializer cannot predict the size.
          if (expectedSize == 0) {
            // size not known in advance so serialize to temp buffer to determine the value length first
            CursorByteBuffer valueBuffer = sharedData.valueBuffer;
            valueBuffer.position(0);
            sharedData.valueSerializer.toBytes(valueBuffer, value);
            int valueLength = valueBuffer.position();

            sampleBuffer.putUnsignedVlqInt(valueLength, sharedData.lengthOut);
            valueBuffer.putTo(0, sampleBuffer, sampleBuffer.position(), valueLength);
            sampleBuffer.advance(valueLength);
          } else {
            sampleBuffer.putUnsignedVlqInt(expectedSize, sharedData.lengthOut);
            long start = sampleBuffer.position();
            sharedData.valueSerializer.toBytes(sampleBuffer, value);
            long actualSize = (sampleBuffer.position() - start);
            if (expectedSize != actualSize) {
              throw new Exception(String.format("invalid sample value length; required %d but was %s", expectedSize, actualSize));
            }
          }
        } else {
          int sampleBufferPosition = sampleBuffer.position();
          // Reserves a 4-byte placeholder and fills in the length after serializing. For example,
          // starting at position 9 with a 12-byte value, the checkpoint is 13, the value ends at
          // 25, and 12 is written at 9.
          int checkpoint = sampleBufferPosition + 4;
          sampleBuffer.advance(4); // leave room for the value length
          sharedData.valueSerializer.toBytes(sampleBuffer, sample.getValue());
          int valueLength = sampleBuffer.position() - checkpoint;
          sampleBuffer.putInt(sampleBufferPosition, valueLength);
        }

      } else {
        // write fixed value size
        int start = sampleBuffer.position();
        sharedData.valueSerializer.toBytes(sampleBuffer, sample.getValue());
        int valueLength = sampleBuffer.position() - start;
        if (valueLength != sharedData.fixedValueSize) {
          throw new Exception(String.format(
            "invalid sample value length; required %d but was %s", sharedData.fixedValueSize, valueLength
          ));
        }
      }
    } catch (Exception e) {
      // Encoding failures happen before anything reaches out, so the stream and lastSampleTime
      // stay unchanged.
      LOGGER.warn(String.format("[%s] failed to write sample", instanceName), e);
      return false;
    }

    try {
      sampleBuffer.writeTo(out);
      // bump to the published location after each complete write of a sample
      recorder.publish();
    } catch (Exception e) {
      // A partial record may already be written here. lastSampleTime is not advanced.
      LOGGER.warn(String.format(
        "[%s] unexpected error writing sample record; stream may be corrupted", instanceName
      ), e);
      return false;
    }

    // Updated only after a successful write, so the next delta is measured from the last stored
    // sample.
    lastSampleTime = sampleTime;
    return true;
  }
}
