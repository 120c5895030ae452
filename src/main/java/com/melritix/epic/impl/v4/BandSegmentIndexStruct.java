/*
 * Reads, creates and edits one band segment index record held in a byte buffer: a 40-byte fixed
 * part with sample count, start and end offsets, start and end millis and metadata length,
 * followed by that many bytes of serialized metadata. The interpret methods parse a record from a
 * cursor buffer or a DataInput, decode metadata with the data handler's serializer and check that
 * times and offsets strictly increase. create builds a new record around given metadata, after
 * which the setters fill in the fixed fields. Getters and setters read and write the buffer
 * directly, so no field values are cached apart from metadata.
 */
package com.melritix.epic.impl.v4;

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

/**
 * The record bytes do not hold segmentId, dataHandlerId or bandIdentity, so those are kept beside
 * the buffer.
 */
final class BandSegmentIndexStruct<N, B, M> implements BandSegmentIndex<N, B, M> {
    /**
     * Byte positions within the record: an int at 0, four longs at 4, 12, 20 and 28, and an int
     * metadata length at 36, so the fixed part ends at 40, where metadata begins.
     */
    public static final int SAMPLE_COUNT_POSITION = 0;
    public static final int START_OFFSET_POSITION = 4;
    public static final int END_OFFSET_POSITION = 12;
    public static final int START_MILLIS_POSITION = 20;
    public static final int END_MILLIS_POSITION = 28;
    public static final int METADATA_LENGTH_POSITION = 36;
    public static final int FIXED_DATA_END_POSITION = 40;

    private final ByteBuffer buffer;
    private final long segmentId;
    private final int dataHandlerId;
    private final BandIdentity<N, B> bandIdentity;
    /**
     * Decoded metadata, or null when the data handler has no metadata serializer.
     */
    private final M metadata;

    private BandSegmentIndexStruct(ByteBuffer buffer, long segmentId, int dataHandlerId, BandIdentity<N, B> bandIdentity, M metadata) {
        if (buffer == null) throw new IllegalArgumentException("buffer is null");
        if (bandIdentity == null) throw new IllegalArgumentException("bandIdentity is null");
        this.buffer = buffer;
        this.segmentId = segmentId;
        this.dataHandlerId = dataHandlerId;
        this.bandIdentity = bandIdentity;
        this.metadata = metadata;
    }

    /**
     * Parses a record starting at the cursor's current position and leaves the cursor just past
     * it. For example, at position 100 with a metadata length of 12 the record spans 52 bytes, the
     * index covers bytes 100 to 152 and the cursor ends at 152. Any failure, including this
     * method's own InvalidDataException, is rewrapped as an InvalidDataException with the original
     * as cause.
     */
    public static <N, B, M> BandSegmentIndexStruct<N, B, M> interpret(DataHandler<N, B, ?, M> dataHandler, long segmentId, BandIdentity<N, B> bandIdentity, CursorByteBuffer buffer) throws InvalidDataException {
        if (dataHandler == null) throw new IllegalArgumentException("dataHandler is null");
        if (bandIdentity == null) throw new IllegalArgumentException("bandIdentity is null");
        if (buffer == null) throw new IllegalArgumentException("buffer is null");
        try {
            int offset = buffer.position();
            // Absolute reads are used here, so the cursor stays put while the header is examined.
            int metadataLength = buffer.getInt(offset + METADATA_LENGTH_POSITION);
            if (metadataLength < 0) throw new InvalidDataException("invalid metadata length: " + metadataLength);
            int length = FIXED_DATA_END_POSITION + metadataLength;
            M metadata = null;
            Serializer<M> metadataSerializer = dataHandler.getMetadataSerializer();
            // With a serializer, metadata is decoded even when its length is zero; without one,
            // any nonzero length is rejected.
            if (metadataSerializer != null) {
                metadata = metadataSerializer.fromBytes(buffer.view(offset + FIXED_DATA_END_POSITION, metadataLength));
            }
            else if (metadataLength > 0) {
                throw new InvalidDataException(String.format("metadata not supported, but length was %,d", metadataLength));
            }
            ByteBuffer indexBuffer = buffer.view(offset, length);
            BandSegmentIndexStruct<N, B, M> index = new BandSegmentIndexStruct<>(indexBuffer, segmentId, dataHandler.getDataHandlerId(), bandIdentity, metadata);
            // The cursor is moved past the record before validation, so a record that fails
            // validate still leaves the cursor after it.
            buffer.position(offset + length);
            index.validate();
            return index;
        }
        catch (Exception e) {
            throw new InvalidDataException("", e);
        }
    }

    /**
     * Reads exactly the 40 fixed bytes, takes the metadata length from them, reads that many more
     * bytes, then parses the assembled buffer from position 0 through the cursor overload. An
     * InvalidDataException passes through unchanged instead of being wrapped twice; other
     * exceptions are wrapped.
     */
    public static <N, B, M> BandSegmentIndexStruct<N, B, M> interpret(DataHandler<N, B, ?, M> dataHandler, long segmentId, BandIdentity<N, B> bandIdentity, DataInput input) throws InvalidDataException {
        if (dataHandler == null) throw new IllegalArgumentException("dataHandler is null");
        if (bandIdentity == null) throw new IllegalArgumentException("bandIdentity is null");
        if (input == null) throw new IllegalArgumentException("input is null");
        try {
            CursorByteBuffer buffer = new ArrayExpandableByteBuffer();
            buffer.readFrom(0, input, FIXED_DATA_END_POSITION);
            int metadataLength = buffer.getInt(METADATA_LENGTH_POSITION);
            // A negative length is rejected before it is used as a read count.
            if (metadataLength < 0) throw new InvalidDataException("invalid metadata length: " + metadataLength);
            buffer.readFrom(FIXED_DATA_END_POSITION, input, metadataLength);
            return interpret(dataHandler, segmentId, bandIdentity, buffer);
        }
        catch (InvalidDataException ide) {
            throw ide;
        }
        catch (Exception e) {
            throw new InvalidDataException("", e);
        }
    }

    /**
     * Builds a record of 40 bytes plus the serialized metadata size; metadata must be present
     * exactly when the handler has a serializer. Only the metadata length and bytes are written
     * here and validate is not run, so the caller sets sample count, offsets and times through the
     * setters.
     */
    public static <N, B, M> BandSegmentIndexStruct<N, B, M> create(DataHandler<N, B, ?, M> dataHandler, long segmentId, BandIdentity<N, B> bandIdentity, M metadata) throws InvalidDataException {
        if (bandIdentity == null) throw new IllegalArgumentException("bandIdentity is null");
        ByteBuffer metadataData = null;
        Serializer<M> metadataSerializer = dataHandler.getMetadataSerializer();
        if (metadataSerializer != null) {
            if (metadata == null) throw new InvalidDataException("missing metadata");
            metadataData = metadataSerializer.toBytes(metadata);
        }
        else if (metadata != null) {
            throw new InvalidDataException("metadata not supported");
        }
        int bufferLength = FIXED_DATA_END_POSITION;
        if (metadataData != null) bufferLength += metadataData.length();
        CursorByteBuffer indexBuffer = new FixedByteBuffer(bufferLength);
        // Sets the buffer's length to the full record size, so length() reports fixed part plus
        // metadata.
        indexBuffer.length(bufferLength);
        if (metadataData != null) {
            indexBuffer.putInt(METADATA_LENGTH_POSITION, metadataData.length());
            indexBuffer.put(FIXED_DATA_END_POSITION, metadataData);
        }
        return new BandSegmentIndexStruct<>(indexBuffer, segmentId, dataHandler.getDataHandlerId(), bandIdentity, metadata);
    }

    /**
     * Requires start millis strictly before end millis and start offset strictly before end
     * offset; equal values such as start 1000 and end 1000 fail. A BufferUnderflowException from a
     * record too short for its fixed fields becomes an InvalidDataException.
     */
    private void validate() throws InvalidDataException {
        try {
            long startTime = getStartMillis(), endTime = getEndMillis();
            if (startTime >= endTime) {
                throw new InvalidDataException(String.format("start time must be less than end time; %tc > %tc", startTime, endTime));
            }
            long startOffset = getStartOffset(), endOffset = getEndOffset();
            if (startOffset >= endOffset) throw new InvalidDataException("start offset must be less than end offset");
        }
        catch (BufferUnderflowException bue) {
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
    public BandIdentity<N, B> getBandIdentity() {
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
        // The range is built from the stored start and end millis by
        // EpicStoreUtils.createTimeRange.
        return EpicStoreUtils.createTimeRange(getStartMillis(), getEndMillis());
    }

    @Override
    public int length() {
        // Total record size, fixed part plus metadata, for example 52 with 12 metadata bytes.
        return buffer.length();
    }

    @Override
    public int getApproximateSampleCount(long startMillis, long endMillis) {
        long segmentStart = getStartMillis(), segmentEnd = getEndMillis();
        int sampleCount = getSampleCount();
        return EpicCommonUtils.getInterpolatedCount(sampleCount, segmentStart, segmentEnd, startMillis, endMillis);
    }

    public void setSampleCount(int count) {
        // Only the count is checked; the other setters write without checks, so the ordering of
        // times and offsets is enforced only when a record is interpreted.
        if (count < 0) throw new IllegalArgumentException("count is negative");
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
