/*
 * Views a buffer of fixed 12-byte entries, each a band id followed by that band's start and end
 * data offsets. A band's entry is found by binary search over the ids, so the ids must be stored
 * in ascending order.
 */
package com.melritix.epic.impl.v3;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.epic.InvalidDataException;

import java.util.AbstractList;
import java.util.List;

final class BandUnitIndexTable {
  private final ByteBuffer buffer;

  private BandUnitIndexTable(final ByteBuffer buffer) {
    if (buffer == null) {
      throw new IllegalArgumentException("buffer is null");
    }

    this.buffer = buffer;
  }

  public static BandUnitIndexTable interpret(final ByteBuffer buffer) throws InvalidDataException {
    final BandUnitIndexTable table = new BandUnitIndexTable(buffer);
    table.validate();
    return table;
  }

  private void validate() throws InvalidDataException {
    // A partial trailing entry is rejected here, so later reads at multiples of 12 always fall
    // within whole entries.
    if (buffer.length() % 12 != 0) {
      throw new InvalidDataException("invalid band unit index table size: " + buffer.length());
    }
  }

  public ByteBuffer getBuffer() {
    return buffer;
  }

  public List<Integer> getBandIds() {
    // A live read-only view over the buffer: each get reads the id at index times 12, and nothing
    // is copied.
    return new AbstractList<Integer>() {
      @Override
      public Integer get(final int index) {
        return buffer.getInt(index * 12);
      }

      @Override
      public int size() {
        return buffer.length() / 12;
      }
    };
  }

  public ImmutablePair<Integer, Integer> getDataStartEndOffsets(final int bandId) {
    final int index = getBandIndex(bandId);
    if (index < 0) {
      // A band id that is not in the table yields null rather than an exception.
      return null;
    }

    // For example, a band found at index 2 has its entry at byte 24, its start offset at 28 and
    // its end offset at 32.
    final int position = 12 * index;
    final int startOffset = buffer.getInt(position + 4);
    final int endOffset = buffer.getInt(position + 8);
    return new ImmutablePair<Integer, Integer>(startOffset, endOffset);
  }

  private int getBandIndex(final int bandId) {
    final int size = buffer.length() / 12;
    int low = 0;
    int high = size - 1;

    while (low <= high) {
      final int mid = (low + high) >>> 1;
      final int midValue = buffer.getInt(mid * 12);
      final int compare = midValue - bandId;

      if (compare < 0) {
        low = mid + 1;
      }
      else if (compare > 0) {
        high = mid - 1;
      }
      else {
        return mid;
      }
    }

    return -1;
  }
}
