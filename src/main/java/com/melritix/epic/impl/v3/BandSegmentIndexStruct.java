/*
 * Stores a segment index entry as a fixed 40-byte record followed by serialized metadata, reading
 * and writing each numeric field directly at its position in the byte buffer. interpret parses an
 * entry from a cursor buffer, moving its position past the entry, or from a DataInput by first
 * reading the exact bytes into a new buffer. It decodes metadata with the data handler's
 * serializer and then validates the time and offset ranges. create builds a buffer sized for a new
 * entry and its metadata, whose numeric fields are then set through the setters. Segment id, data
 * handler id, band identity and metadata are held beside the buffer, not inside its bytes.
 */
package com.melritix.epic.impl.v3;

import com.melritix.commons.collection.tuple.LongRange;
import com.melritix.commons.io.buffer.ArrayExpandableByteBuffer;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.commons.io.buffer.FixedByteBuffer;
import com.melritix.commons.io.serializer.Serializer;
import com.melritix.epic.InvalidDataException;
import com.melritix.epic.impl.common.EpicCommonUtils;
import com.melritix.epic.impl.datahandler.DataHandler;

import java.io.DataInput;
import java.nio.BufferUnderflowException;

final class BandSegmentIndexStruct<N, B, M> implements BandSegmentIndex<N, B, M> {

  /**
   * Byte layout: sample count int at 0, start offset long at 4, end offset long at 12, start
   * millis long at 20, end millis long at 28, metadata length int at 36, metadata bytes from 40.
   */
  public static final int SAMPLE_COUNT_POSITION = 0;
  public static final int START_OFFSET_POSITION = 4;
  public static final int END_OFFSET_POSITION = START_OFFSET_POSITION + 8;
  public static final int START_MILLIS_POSITION = END_OFFSET_POSITION + 8;
  public static final int END_MILLIS_POSITION = START_MILLIS_POSITION + 8;
  public static final int METADATA_LENGTH_POSITION = END_MILLIS_POSITION + 8;
  public static final int FIXED_DATA_END_POSITION = METADATA_LENGTH_POSITION + 4;

  /**
   * No numeric field is cached, so every getter and setter goes to these bytes.
   */
  private final ByteBuffer buffer;
  private final long segmentId;
  private final int dataHandlerId;
  private final BandIdentity<B> bandIdentity;
  private final M metadata;

  private BandSegmentIndexStruct(ByteBuffer buffer, long segmentId, int dataHandlerId,
                                 BandIdentity<B> bandIdentity, M metadata) {
    if (buffer == null) {
      throw new IllegalArgumentException("buffer is null");
    }
    if (bandIdentity == null) {
      throw new IllegalArgumentException("bandIdentity is null");
    }
    this.buffer = buffer;
    this.segmentId = segmentId;
    this.dataHandlerId = dataHandlerId;
    this.bandIdentity = bandIdentity;
    this.metadata = metadata;
  }

  public static <N, B, M> BandSegmentIndexStruct<N, B, M> interpret(
      DataHandler<N, B, ?, M> dataHandler, long segmentId, BandIdentity<B> bandIdentity,
      CursorByteBuffer buffer) throws InvalidDataException {
    if (dataHandler == null) {
      throw new IllegalArgumentException("dataHandler is null");
    }
    if (bandIdentity == null) {
      throw new IllegalArgumentException("bandIdentity is null");
    }
    if (buffer == null) {
      throw new IllegalArgumentException("buffer is null");
    }
    try {
      // Offsets are taken relative to the cursor, and the length is read without moving it.
      int position = buffer.position();
      int metadataLength = buffer.getInt(position + METADATA_LENGTH_POSITION);
      if (metadataLength < 0) {
        throw new InvalidDataException("invalid metadata length: " + metadataLength);
      }

      // For example, 12 bytes of metadata make the entry 40 + 12 = 52 bytes long.
      int bufferLength = FIXED_DATA_END_POSITION + metadataLength;
      M metadata = null;
      Serializer<M> metadataSerializer = dataHandler.getMetadataSerializer();
      // Without a serializer, metadata stays null and only a length of 0 is accepted.
      if (metadataSerializer != null) {
        metadata = metadataSerializer.fromBytes(buffer.view(position + FIXED_DATA_END_POSITION, metadataLength));
      } else if (metadataLength > 0) {
        throw new InvalidDataException(String.format("metadata not supported, but length was %,d", metadataLength));
      }

      ByteBuffer indexBuffer = buffer.view(position, bufferLength);
      BandSegmentIndexStruct<N, B, M> index = new BandSegmentIndexStruct<>(indexBuffer, segmentId,
          dataHandler.getDataHandlerId(), bandIdentity, metadata);
      // The cursor is moved past the entry before validation, so it has already advanced even when
      // validation then fails.
      buffer.position(position + bufferLength);
      index.validate();
      return index;
    } catch (Exception e) {
      // Every failure, including the InvalidDataExceptions thrown above, is rewrapped as an
      // InvalidDataException with an empty message.
      throw new InvalidDataException("", e);
    }
  }

  public static <N, B, M> BandSegmentIndexStruct<N, B, M> interpret(
      DataHandler<N, B, ?, M> dataHandler, long segmentId, BandIdentity<B> bandIdentity,
      DataInput input) throws InvalidDataException {
    if (dataHandler == null) {
      throw new IllegalArgumentException("dataHandler is null");
    }
    if (bandIdentity == null) {
      throw new IllegalArgumentException("bandIdentity is null");
    }
    if (input == null) {
      throw new IllegalArgumentException("input is null");
    }
    try {
      CursorByteBuffer buffer = new ArrayExpandableByteBuffer();
      // Reads exactly the fixed 40 bytes, then exactly metadataLength more, so the input is left
      // at the start of whatever follows the entry.
      buffer.readFrom(0, input, FIXED_DATA_END_POSITION);
      int metadataLength = buffer.getInt(METADATA_LENGTH_POSITION);
      if (metadataLength < 0) {
        throw new InvalidDataException("invalid metadata length: " + metadataLength);
      }
      buffer.readFrom(FIXED_DATA_END_POSITION, input, metadataLength);
      return interpret(dataHandler, segmentId, bandIdentity, buffer);
    } catch (InvalidDataException ide) {
      // Rethrown as is, so it is not wrapped twice.
      throw ide;
    } catch (Exception e) {
      throw new InvalidDataException("", e);
    }
  }

  public static <N, B, M> BandSegmentIndexStruct<N, B, M> create(
      DataHandler<N, B, ?, M> dataHandler, long segmentId, BandIdentity<B> bandIdentity,
      M metadata) throws InvalidDataException {
    if (bandIdentity == null) {
      throw new IllegalArgumentException("bandIdentity is null");
    }
    ByteBuffer metadataData = null;
    Serializer<M> metadataSerializer = dataHandler.getMetadataSerializer();
    // A handler with a serializer requires metadata, and one without a serializer forbids it.
    if (metadataSerializer != null) {
      if (metadata == null) {
        throw new InvalidDataException("missing metadata");
      }
      metadataData = metadataSerializer.toBytes(metadata);
    } else if (metadata != null) {
      throw new InvalidDataException("metadata not supported");
    }
    int bufferLength = FIXED_DATA_END_POSITION;
    if (metadataData != null) {
      bufferLength += metadataData.length();
    }
    CursorByteBuffer indexBuffer = new FixedByteBuffer(bufferLength);
    // Setting the length to the full size keeps the fixed positions within the buffer for the
    // getters and setters.
    indexBuffer.length(bufferLength);
    if (metadataData != null) {
      indexBuffer.putInt(METADATA_LENGTH_POSITION, metadataData.length());
      indexBuffer.put(FIXED_DATA_END_POSITION, metadataData);
    }
    return new BandSegmentIndexStruct<>(indexBuffer, segmentId,
        dataHandler.getDataHandlerId(), bandIdentity, metadata);
  }

  private void validate() throws InvalidDataException {
    try {
      long startTime = getStartMillis();
      long endTime = getEndMillis();
      // Both checks are strict, so equal values fail: start and end times both at 1000 are
      // rejected. A buffer too short to hold a field turns its underflow into
      // InvalidDataException.
      if (startTime >= endTime) {
        throw new InvalidDataException(String.format(
            "start time must be less than end time; %tc > %tc", startTime, endTime));
      }
      long startOffset = getStartOffset();
      long endOffset = getEndOffset();
      if (startOffset >= endOffset) {
        throw new InvalidDataException("start offset must be less than end offset");
      }
    } catch (BufferUnderflowException bue) {
      throw new InvalidDataException("", bue);
    }
  }

  public ByteBuffer getBuffer() {
    return buffer;
  }

  @Override
  public long getSegmentId() {
    return segmentId;
  }

  @Override
  public int getDataHandlerId() {
    return dataHandlerId;
  }

  @Override
  public BandIdentity<B> getBandIdentity() {
    return bandIdentity;
  }

  @Override
  public M getMetadata() {
    return metadata;
  }

  @Override
  public int getSampleCount() {
    return buffer.getInt(SAMPLE_COUNT_POSITION);
  }

  @Override
  public long getStartOffset() {
    return buffer.getLong(START_OFFSET_POSITION);
  }

  @Override
  public long getEndOffset() {
    return buffer.getLong(END_OFFSET_POSITION);
  }

  @Override
  public long getStartMillis() {
    return buffer.getLong(START_MILLIS_POSITION);
  }

  @Override
  public long getEndMillis() {
    return buffer.getLong(END_MILLIS_POSITION);
  }

  @Override
  public LongRange getRange() {
    // Builds the range from the stored start and end millis.
    return EpicStoreUtils.createTimeRange(getStartMillis(), getEndMillis());
  }

  @Override
  public int length() {
    return buffer.length();
  }

  @Override
  public int getApproximateSampleCount(long startTime, long endTime) {
    long segmentStart = getStartMillis();
    long segmentEnd = getEndMillis();
    int sampleCount = getSampleCount();
    // Estimates from the stored count and time span rather than counting samples.
    return EpicCommonUtils.getInterpolatedCount(sampleCount, segmentStart, segmentEnd, 
        startTime, endTime);
  }

  public void setSampleCount(int count) {
    // Only the count is range-checked. The other setters can store values that validate would
    // reject.
    if (count < 0) {
      throw new IllegalArgumentException("count is negative");
    }
    buffer.putInt(SAMPLE_COUNT_POSITION, count);
  }

  public void setStartOffset(long startOffset) {
    buffer.putLong(START_OFFSET_POSITION, startOffset);
  }

  public void setEndOffset(long endOffset) {
    buffer.putLong(END_OFFSET_POSITION, endOffset);
  }

  public void setStartMillis(long startMillis) {
    buffer.putLong(START_MILLIS_POSITION, startMillis);
  }

  public void setEndMillis(long endMillis) {
    buffer.putLong(END_MILLIS_POSITION, endMillis);
  }
}
