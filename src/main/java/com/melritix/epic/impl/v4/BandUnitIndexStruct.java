/*
 * Walks a buffer of back-to-back index entries lazily, forward or backward, where each entry is a
 * segment id, a band segment index record and a trailing entry length. Each entry's start and end
 * millis are read straight from the record and tested against the query window before the record
 * is parsed. Entries outside the window are skipped by length, and entries inside it must also
 * pass the optional time filter. Corrupt data ends the iteration with a logged warning instead of
 * an exception.
 */
package com.melritix.epic.impl.v4;

import com.melritix.commons.collection.AbstractIterator;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.collection.tuple.LongRange;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.epic.InvalidDataException;
import com.melritix.epic.TimeFilter;
import com.melritix.epic.impl.datahandler.DataHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class BandUnitIndexStruct<N, B, M> implements BandUnitIndex<N, B, M> {
    private static final Logger LOGGER = LogManager.getLogger();

    private final String instanceName;
    private final BandIdentity<N, B> bandIdentity;
    private final DataHandler<N, B, ?, M> dataHandler;
    private final ByteBuffer buffer;

    private BandUnitIndexStruct(String instanceName, BandIdentity<N, B> bandIdentity, DataHandler<N, B, ?, M> dataHandler, ByteBuffer buffer) {
        if (instanceName == null) throw new IllegalArgumentException("instanceName is null");
        if (bandIdentity == null) throw new IllegalArgumentException("bandIdentity is null");
        if (dataHandler == null) throw new IllegalArgumentException("dataHandler is null");
        if (buffer == null) throw new IllegalArgumentException("buffer is null");
        this.instanceName = instanceName;
        this.bandIdentity = bandIdentity;
        this.dataHandler = dataHandler;
        this.buffer = buffer;
    }

    public static <N, B, M> BandUnitIndexStruct<N, B, M> interpret(String instanceName, BandIdentity<N, B> bandIdentity, DataHandler<N, B, ?, M> dataHandler, ByteBuffer buffer) throws InvalidDataException {
        if (instanceName == null) throw new IllegalArgumentException("instanceName is null");
        if (bandIdentity == null) throw new IllegalArgumentException("bandIdentity is null");
        if (dataHandler == null) throw new IllegalArgumentException("dataHandler is null");
        if (buffer == null) throw new IllegalArgumentException("buffer is null");
        BandUnitIndexStruct<N, B, M> bandUnitIndex = new BandUnitIndexStruct<>(instanceName, bandIdentity, dataHandler, buffer);
        bandUnitIndex.validate();
        return bandUnitIndex;
    }

    private void validate() throws InvalidDataException {
    }

    @Override
    public BandIdentity<N, B> getBandIdentity() {
        return bandIdentity;
    }

    @Override
    public Iterable<BandSegmentIndex<N, B, M>> getBandSegmentIndexes(long startMillis, long endMillis, boolean reverse, TimeFilter timeFilter) {
        // Each call to iterator() takes a fresh cursor, so the Iterable can be walked more than
        // once.
        return () -> {
            CursorByteBuffer cursor = buffer.cursor();
            // Reverse iteration starts at the end and steps back using each entry's trailing
            // length.
            if (reverse) cursor.position(cursor.length());
            return new AbstractIterator<BandSegmentIndex<N, B, M>>() {
                // each entry: segment id (8 bytes), band segment index, entry length (4 bytes)
                @Override
                protected ImmutableSingleton<BandSegmentIndex<N, B, M>> fetchNext() {
                    // Loops until an entry lies in the window and passes the filter, or the buffer
                    // is used up; returning null ends the iteration.
                    for (;;) {
                        if (reverse) {
                            if (cursor.position() == 0) return null;
                        }
                        else {
                            if (cursor.position() == cursor.length()) return null;
                        }
                        try {
                            int bsiStart = 0;
                            if (reverse) {
                                // The trailer gives the whole entry's length, so the start is
                                // found by subtracting it; for example at position 104 with a
                                // trailer of 52 the entry starts at 52.
                                int pos = cursor.position();
                                int bsiLength = cursor.getInt(pos - 4);
                                if (bsiLength < 48) throw new InvalidDataException("invalid band segment index length: " + bsiLength);
                                bsiStart = pos - bsiLength;
                                cursor.position(bsiStart);
                            }
                            int pos = cursor.position();
                            // The added 8 skips the segment id to reach the record's fields.
                            long bsiStartMillis = cursor.getLong(pos + 8 + BandSegmentIndexStruct.START_MILLIS_POSITION);
                            long bsiEndMillis = cursor.getLong(pos + 8 + BandSegmentIndexStruct.END_MILLIS_POSITION);
                            if (LongRange.overlaps(startMillis, endMillis, false, true, bsiStartMillis, bsiEndMillis, false, true)) {
                                // The relative read of the id advances 8 bytes, and interpret then
                                // moves the cursor past the record, leaving it at the trailer.
                                long segmentId = cursor.getLong();
                                BandSegmentIndex<N, B, M> bandSegmentIndex = BandSegmentIndexStruct.interpret(dataHandler, segmentId, bandIdentity, cursor);
                                // Forward skips the 4-byte trailer; reverse returns to the entry
                                // start so the next pass reads the previous entry's trailer.
                                if (reverse) cursor.position(bsiStart);
                                else cursor.advance(4);
                                // An entry the filter rejects loops on to the next one, because
                                // the cursor has already moved.
                                if (timeFilter == null || timeFilter.accept(bsiStartMillis, bsiEndMillis)) {
                                    return new ImmutableSingleton<>(bandSegmentIndex);
                                }
                            }
                            else {
                                if (reverse) cursor.position(bsiStart);
                                else {
                                    // The forward skip covers id, fixed part, metadata and
                                    // trailer: with no metadata, 8 + 40 + 0 + 4 = 52 bytes.
                                    int metadataDataLength = cursor.getInt(pos + 8 + BandSegmentIndexStruct.METADATA_LENGTH_POSITION);
                                    cursor.advance(8 + BandSegmentIndexStruct.FIXED_DATA_END_POSITION + metadataDataLength + 4);
                                }
                            }
                        }
                        catch (Exception e) {
                            LOGGER.warn(String.format("[%s] invalid band segment index data; ignoring remainder of index (reverse = %s)", instanceName, reverse), e);
                            // Parking the cursor at the finishing edge makes every later call
                            // return null, so the rest of the index is dropped.
                            cursor.position(reverse ? 0 : cursor.length());
                            return null;
                        }
                    }
                }
            };
        };
    }
}
