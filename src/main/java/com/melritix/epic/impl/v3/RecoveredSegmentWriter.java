package com.melritix.epic.impl.v3;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.epic.InvalidDataException;
import com.melritix.epic.impl.datahandler.DataHandler;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * Holds band segments whose data is already encoded and writes them as an index block followed by
 * a data block. Each band segment is added once and is not replaced.
 */
@NotThreadSafe
final class RecoveredSegmentWriter<N,B,V,M> implements SegmentWriter<B> {
    /** The size of the segment index header.  <em>IMPLEMENTATION DETAIL</em> */
    private static final int SEGMENT_INDEX_HEADER_SIZE = 4;

    private final long segmentId;
    private final DataHandler<N, B, V, M> dataHandler;
    private final long startTimeMillis;
    private long endTimeMillis;
    /**
     * Keyed by band identity, which gives at most one band segment per band. Index size, index
     * writing and data writing each iterate this HashMap, and they rely on it giving the same
     * order while the map is unchanged.
     */
    private final Map<BandIdentity<B>, BandSegmentInfoImpl> bandSegmentMap = new HashMap<>();
    private final UnitOptions unitOptions;

    /**
     * Construct a segment writer.
     *
     * @param segmentId The segment id.
     * @param dataHandler The data handler for the unit.
     * @param startTimeMillis The start time of the segment, in milliseconds.
     * @param unitOptions The unit options.
     */
    public RecoveredSegmentWriter(long segmentId, DataHandler<N, B, V, M> dataHandler, long startTimeMillis, UnitOptions unitOptions) {
        if (dataHandler == null) {
            throw new IllegalArgumentException("dataHandler is null");
        }
        if (unitOptions == null) {
            throw new IllegalArgumentException("unitOptions is null");
        }
        this.segmentId = segmentId;
        this.startTimeMillis = startTimeMillis;
        // Starting one past the start keeps the end after the start even while the segment is
        // empty. With a start of 1000 the end is 1001 until a band segment ending later raises it.
        this.endTimeMillis = startTimeMillis + 1;
        this.dataHandler = dataHandler;
        this.unitOptions = unitOptions;
    }

    public DataHandler<N, B, V, M> getDataHandler() {
        return this.dataHandler;
    }

    public UnitOptions getUnitOptions() {
        return this.unitOptions;
    }

    /**
     * Add a band segment.  Only one band segment can exist within the segment for a given band.
     *
     * @param bandIdentity The band identity.
     * @param bandSymbol The encoded band symbol.
     * @param sampleCount The sample count for the band segment.
     * @param startTimeMillis The start time of the band segment, in milliseconds.
     * @param endTimeMillis The end time of the band segment, in milliseconds.
     * @param metadata The metadata.
     * @param bandSegmentData The band segment data.
     * @throws InvalidDataException If the data is not valid.
     */
    public void addBandSegment(
            final BandIdentity<B> bandIdentity,
            final ImmutableByteBuffer bandSymbol,
            final int sampleCount,
            final long startTimeMillis,
            final long endTimeMillis,
            final M metadata,
            final ImmutableByteBuffer bandSegmentData)
            throws InvalidDataException {
        if (bandIdentity == null) {
            throw new IllegalArgumentException("bandIdentity is null");
        }
        if (bandSymbol == null) {
            throw new IllegalArgumentException("bandSymbol is null");
        }
        if (bandSegmentData == null) {
            throw new IllegalArgumentException("bandSegmentData is null");
        }
        if (sampleCount < 0) {
            throw new IllegalArgumentException("sampleCount is negative: " + sampleCount);
        }
        if (startTimeMillis >= endTimeMillis) {
            throw new IllegalArgumentException(String.format("startTimeMillis must be less than endTimeMillis; %,d >= %,d", startTimeMillis, endTimeMillis));
        }
        if (bandSegmentMap.containsKey(bandIdentity)) {
            throw new IllegalArgumentException("duplicate band segment for band: " + bandIdentity);
        }
        // Only the start is bounded by the segment. A band segment may end past the current end,
        // and the segment end then grows to cover it.
        if (startTimeMillis < this.startTimeMillis) {
            throw new IllegalArgumentException("band segment out of range");
        }

        // The band info is built before any field changes, so a throw here, including
        // InvalidDataException, leaves the writer unchanged.
        final BandSegmentInfoImpl bandSegmentInfo = new BandSegmentInfoImpl(bandIdentity, bandSymbol, sampleCount, startTimeMillis, endTimeMillis, metadata, bandSegmentData);
        // The end only moves forward: it is the largest end of any band segment, and never less
        // than start + 1.
        this.endTimeMillis = Math.max(this.endTimeMillis, endTimeMillis);
        this.bandSegmentMap.put(bandIdentity,  bandSegmentInfo);
    }

    @Override
    public long getSegmentId() {
        return this.segmentId;
    }

    @Override
    public long getStartTimeMillis() {
        return this.startTimeMillis;
    }

    @Override
    public long getEndTimeMillis() {
        return this.endTimeMillis;
    }

    @Override
    public boolean isEmpty() {
        return this.bandSegmentMap.isEmpty();
    }

    @Override
    public List<BandIdentity<B>> getBands() {
        // An immutable copy of the band identities in map order, so later additions do not show up
        // in the returned list.
        return CollectionUtils.toImmutableList(this.bandSegmentMap.keySet());
    }

    @Override
    public int getSampleCount() {
        int count = 0;
        final Collection<BandSegmentInfoImpl> bandSegmentInfos = this.bandSegmentMap.values();
        for (final BandSegmentInfoImpl bandSegmentInfo : bandSegmentInfos) {
            count += bandSegmentInfo.getBandSegmentIndex().getSampleCount();
        }
        return count;
    }

    @Override
    public int getProcessedIndexSize() throws InvalidDataException, IOException {
        // This must equal the bytes writeSegmentIndex emits: a 4-byte band count plus, for each
        // band, 8 bytes of id and symbol size, then the symbol and index bytes. One band with a
        // 6-byte symbol and a 40-byte index gives 4 + 8 + 6 + 40 = 58.
        int indexSize = SEGMENT_INDEX_HEADER_SIZE;
        final Collection<BandSegmentInfoImpl> bands = this.bandSegmentMap.values();
        for (final BandSegmentInfoImpl band : bands) {
            // band id       4 bytes
            // symbol size   4 bytes
            // symbol        symbol size bytes
            // index         index length bytes
            indexSize += 8 + band.getBandSymbol().length() + band.getBandSegmentIndex().length();
        }
        return indexSize;
    }

    @Override
    public int getProcessedDataSize() throws IOException {
        final Collection<BandSegmentInfoImpl> bands = this.bandSegmentMap.values();
        int processedSize = 0;
        for (BandSegmentInfoImpl band : bands) {
            processedSize += band.bandSegmentData.length();
        }
        return processedSize;
    }

    @Override
    public void writeSegmentIndex(final DataOutput out, final long dataOffset) throws InvalidDataException, IOException {
        if (out == null) {
            throw new IllegalArgumentException("out is null");
        }

        // Write segment index header.  This consists of:
        // band count   4 bytes
        out.writeInt(this.bandSegmentMap.size());

        // Iterate over the bands.
        final Collection<BandSegmentInfoImpl> bandSegments = this.bandSegmentMap.values();
        long startOffset = dataOffset;
        // Offsets are absolute and packed back to back in the same map order that writeSegmentData
        // uses, so the data must follow the index with nothing in between. With dataOffset 100 and
        // bands of 30 and 20 bytes, the bands get [100, 130) and [130, 150).
        for (BandSegmentInfoImpl bandSegment : bandSegments) {
            final int processedDataSize = bandSegment.bandSegmentData.length();
            final long endOffset = startOffset + processedDataSize;
            bandSegment.setStartOffset(startOffset);
            bandSegment.setEndOffset(endOffset);

            bandSegment.writeBandIndex(out);

            startOffset = endOffset;
        }
    }

    @Override
    public void writeSegmentData(final DataOutput out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("out is null");
        }

        // Data must be written in the same map iteration as writeSegmentIndex, or the offsets
        // recorded there would point at the wrong band's bytes. No band may be added between the
        // two calls.
        final Collection<BandSegmentInfoImpl> bands = this.bandSegmentMap.values();
        for (BandSegmentInfoImpl band : bands) {
            band.bandSegmentData.writeTo(out);
        }
    }

    @Override
    public Collection<? extends BandSegmentInfo<B>> getBandSegments() {
        // The map's live values view, so band segments added later appear in it.
        return this.bandSegmentMap.values();
    }

    private class BandSegmentInfoImpl implements BandSegmentInfo<B> {
        private final BandIdentity<B> bandIdentity;
        private final ImmutableByteBuffer bandSymbol;
        private final BandSegmentIndexStruct<N,B,M> bandSegmentIndex;
        private final ImmutableByteBuffer bandSegmentData;

        /**
         * Construct a band information.
         *
         * @param bandIdentity The band identity.
         * @param bandSymbol The encoded band symbol.
         * @param sampleCount The sample count for the band segment.
         * @param startTimeMillis The start time of the band segment, in milliseconds.
         * @param endTimeMillis The end time of the band segment, in milliseconds.
         * @param metadata The metadata.
         * @param bandSegmentData The band segment data.
         * @throws InvalidDataException If the data is not valid.
         */
        public BandSegmentInfoImpl(
                final BandIdentity<B> bandIdentity,
                final ImmutableByteBuffer bandSymbol,
                final int sampleCount,
                final long startTimeMillis,
                final long endTimeMillis,
                final M metadata,
                final ImmutableByteBuffer bandSegmentData)
                throws InvalidDataException {
            // The same checks as addBandSegment, repeated because this class can be constructed on
            // its own.
            if (bandIdentity == null) {
                throw new IllegalArgumentException("bandIdentity is null");
            }
            if (bandSymbol == null) {
                throw new IllegalArgumentException("bandSymbol is null");
            }
            if (bandSegmentData == null) {
                throw new IllegalArgumentException("bandSegmentData is null");
            }
            if (sampleCount < 0) {
                throw new IllegalArgumentException("sampleCount is negative: " + sampleCount);
            }
            if (startTimeMillis >= endTimeMillis) {
                throw new IllegalArgumentException(String.format("startTimeMillis must be less than endTimeMillis; %,d >= %,d", startTimeMillis, endTimeMillis));
            }

            this.bandIdentity = bandIdentity;
            this.bandSymbol = bandSymbol;

            // The index uses the enclosing writer's data handler and segment id, which is why this
            // is an inner class and not a static one.
            this.bandSegmentIndex = BandSegmentIndexStruct.create(RecoveredSegmentWriter.this.dataHandler, RecoveredSegmentWriter.this.segmentId, bandIdentity, metadata);
            this.bandSegmentIndex.setSampleCount(sampleCount);
            this.bandSegmentIndex.setStartMillis(startTimeMillis);
            this.bandSegmentIndex.setEndMillis(endTimeMillis);

            this.bandSegmentData = bandSegmentData;
        }

        @Override
        public BandIdentity<B> getBandIdentity() {
            return this.bandIdentity;
        }

        @Override
        public ByteBuffer getBandSymbol() {
            return this.bandSymbol;
        }

        /**
         * Set the absolute data offset for the band in the segment.
         *
         * @param startOffset The data offset.
         * @throws IOException If an I/O error occurs.
         */
        public void setStartOffset(final long startOffset) throws IOException {
            this.bandSegmentIndex.setStartOffset(startOffset);
        }

        /**
         * Set the absolute data end offset for the band in the segment.
         *
         * @param endOffset The data end offset.
         * @throws IOException If an I/O error occurs.
         */
        public void setEndOffset(final long endOffset) throws IOException {
            this.bandSegmentIndex.setEndOffset(endOffset);
        }

        /**
         * Get the band segment index.
         *
         * @return The band segment index.
         */
        public BandSegmentIndexStruct<N,B,M> getBandSegmentIndex() {
            return this.bandSegmentIndex;
        }

        /**
         * Write the band index to an output stream.
         *
         * @param out The output stream.
         * @throws IOException If an I/O error occurs.
         */
        public void writeBandIndex(final DataOutput out) throws IOException {
            if (out == null) {
                throw new IllegalArgumentException("out is null");
            }

            // Write the band header.  This consists of:
            // band id       4 bytes
            // symbol size   4 bytes
            // symbol        symbol size bytes
            // index         index buffer bytes
            out.writeInt(this.bandIdentity.getBandId());
            // The symbol is prefixed with its length, so a reader can find where the index bytes
            // begin.
            out.writeInt(this.bandSymbol.length());
            this.bandSymbol.writeTo(out);
            // This buffer holds whatever offsets were last set, so it should be written only after
            // setStartOffset and setEndOffset.
            this.bandSegmentIndex.getBuffer().writeTo(out);
        }

        @Override
        public ByteBuffer getBandSegmentIndexData() throws InvalidDataException {
            return this.bandSegmentIndex.getBuffer();
        }
    }
}
