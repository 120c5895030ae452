/*
 * Walks one band's band segment index records lazily from a byte buffer, forwards or backwards,
 * yielding only those whose time range overlaps a query window. Each record starts with an 8-byte
 * segment id followed by fixed-width header fields and metadata, and ends with its own total
 * length so it can be walked backwards. A matching record goes to BandSegmentIndexStruct.interpret
 * with the cursor at its segment id; a non-matching one is skipped by arithmetic on its header.
 */
package com.melritix.epic.impl.v3;

import com.melritix.commons.collection.AbstractIterator;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.collection.tuple.LongRange;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.epic.InvalidDataException;
import com.melritix.epic.TimeFilter;
import com.melritix.epic.impl.datahandler.DataHandler;

import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class BandUnitIndexStruct<N, B, M> implements BandUnitIndex<N, B, M> {
  private static final Logger LOGGER = LogManager.getLogger();

  private final BandIdentity<B> bandIdentity;
  private final DataHandler<N, B, ?, M> dataHandler;
  private final ByteBuffer buffer;

  private BandUnitIndexStruct(final BandIdentity<B> bandIdentity, final DataHandler<N, B, ?, M> dataHandler, final ByteBuffer buffer) {
    if (bandIdentity == null) {
      throw new IllegalArgumentException("bandIdentity is null");
    }
    
    if (dataHandler == null) {
      throw new IllegalArgumentException("dataHandler is null");
    }
    
    if (buffer == null) {
      throw new IllegalArgumentException("buffer is null");
    }
    
    this.bandIdentity = bandIdentity;
    this.dataHandler = dataHandler;
    this.buffer = buffer;
  }

  public static <N, B, M> BandUnitIndexStruct<N, B, M> interpret(final BandIdentity<B> bandIdentity, final DataHandler<N, B, ?, M> dataHandler, final ByteBuffer buffer) throws InvalidDataException {
    if (bandIdentity == null) {
      throw new IllegalArgumentException("bandIdentity is null");
    }

    if (dataHandler == null) {
      throw new IllegalArgumentException("dataHandler is null");
    }

    if (buffer == null) {
      throw new IllegalArgumentException("buffer is null");
    }

    final BandUnitIndexStruct<N, B, M> bandUnitIndex = new BandUnitIndexStruct<N, B, M>(bandIdentity, dataHandler, buffer);
    bandUnitIndex.validate();
    return bandUnitIndex;
  }

  private void validate() throws InvalidDataException {
    // nothing for now
  }

  @Override
  public BandIdentity<B> getBandIdentity() {
    return bandIdentity;
  }

  @Override
  public Iterable<BandSegmentIndex<N, B, M>> getBandSegmentIndexes(final long startMillis, final long endMillis, final boolean reverse, final TimeFilter timeFilter) {
    return new Iterable<BandSegmentIndex<N, B, M>>() {
      @Override
      public Iterator<BandSegmentIndex<N, B, M>> iterator() {
        // Each iterator() call gets a fresh cursor, so iterations are independent and the returned
        // Iterable can be traversed more than once.
        final CursorByteBuffer cursor = buffer.cursor();
        if (reverse) {
          cursor.position(cursor.length());
        }

        return new AbstractIterator<BandSegmentIndex<N, B, M>>() {
          @Override
          protected ImmutableSingleton<BandSegmentIndex<N, B, M>> fetchNext() {
            while (true) {
              // Returning null ends the iteration once the cursor reaches the start (reverse) or
              // the end (forward) of the buffer.
              if (reverse ? cursor.position() == 0 : cursor.position() == cursor.length()) {
                return null;
              }

              try {
                int bsiStart = 0;
                if (reverse) {
                  final int pos = cursor.position();
                  // In reverse the cursor sits just past a record, so its last 4 bytes give that
                  // record's total length; for example, at position 300 with a stored length of
                  // 120, the record starts at 180.
                  final int bsiLength = cursor.getInt(pos - 4);
                  if (bsiLength < 48) {
                    throw new InvalidDataException("invalid band segment index length: " + bsiLength);
                  }

                  bsiStart = pos - bsiLength;
                  cursor.position(bsiStart);
                }

                // segment start/end times, read at fixed offsets after the segment id
                final int pos = cursor.position();
                // Times are read at absolute offsets 28 and 36 from the record start without
                // moving the cursor, so the cursor is still at the segment id when the record
                // matches.
                final long bsiStartMillis = cursor.getLong(pos + 8 + 4 * 5);
                final long bsiEndMillis = cursor.getLong(pos + 8 + 4 * 7);

                if (LongRange.overlaps(startMillis, endMillis, false, true, bsiStartMillis, bsiEndMillis, false, true)) {
                  final long segmentId = cursor.getLong();
                  final BandSegmentIndex<N, B, M> bandSegmentIndex = BandSegmentIndexStruct.interpret(dataHandler, segmentId, bandIdentity, cursor);

                  // Reverse mode returns to the record start so the next step reads the preceding
                  // record's trailing length; forward mode skips the 4 bytes that follow what
                  // interpret consumed.
                  if (reverse) {
                    cursor.position(bsiStart);
                  }
                  else {
                    cursor.advance(4);
                  }

                  // The filter is checked only after the cursor has moved past the record, so a
                  // rejected record is simply skipped and the loop goes on to the next one.
                  if (timeFilter != null) {
                    if (!timeFilter.accept(bsiStartMillis, bsiEndMillis)) {
                      continue;
                    }
                  }

                  return new ImmutableSingleton<BandSegmentIndex<N, B, M>>(bandSegmentIndex);
                }
                else if (reverse) {
                  cursor.position(bsiStart);
                }
                else {
                  // Forward skip is 52 header bytes plus the metadata length stored at offset 44;
                  // for example, a metadata length of 100 advances the cursor 152 bytes.
                  final int metadataDataLength = cursor.getInt(pos + 8 + 4 * 9);
                  cursor.advance(4 * 13 + metadataDataLength);  // headerLength + metadataDataLength
                }
              }
              catch (final Exception e) {
                // Any failure, including a stored length under 48, stops the walk: the cursor
                // moves to the end it was heading for, so later calls return null, while records
                // already returned stay usable.
                LOGGER.warn(String.format("invalid band segment index data; ignoring remainder of index (reverse = %s)", reverse), e);
                cursor.position(reverse ? 0 : cursor.length());
                return null;
              }
            }
          }
        };
      }
    };
  }
}
