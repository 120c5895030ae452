/*
 * Reads a table of fixed 28-byte band records held in a byte buffer and sorted by band id, each
 * with the id, an int start and end offset, and long start and end millis. interpret checks only
 * that the buffer holds a whole number of records. getBandIds exposes the ids as a read-only list
 * view, and getBandRecord finds one band by binary search and returns an accessor over its record.
 */
package com.melritix.epic.impl.v4;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.epic.InvalidDataException;

import java.util.AbstractList;
import java.util.List;

final class BandTable {
    private static final int BAND_ID_OFFSET = 0;
    private static final int BAND_UNIT_INDEX_START_OFFSET  = 4;
    private static final int BAND_UNIT_INDEX_END_OFFSET    = 8;
    private static final int START_MILLIS_OFFSET           = 12;
    private static final int END_MILLIS_OFFSET             = 20;
    private static final int BAND_RECORD_LENGTH            = 28;

    private final ByteBuffer buffer;

    private BandTable(ByteBuffer buffer) {
        if (buffer == null) throw new IllegalArgumentException("buffer is null");
        this.buffer = buffer;
    }

    public static BandTable interpret(ByteBuffer buffer) throws InvalidDataException {
        BandTable table = new BandTable(buffer);
        table.validate();
        return table;
    }

    private void validate() throws InvalidDataException {
        // For example 56 bytes is two records, while 60 is rejected.
        if ((buffer.length() % BAND_RECORD_LENGTH) != 0) {
            throw new InvalidDataException("invalid band table size: " + buffer.length());
        }
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public List<Integer> getBandIds() {
        // The list reads ids from the buffer on each get, so it follows the buffer's current
        // contents; its size is length divided by 28.
        return new AbstractList<Integer>() {
            @Override
            public Integer get(int index) {
                return buffer.getInt(index*BAND_RECORD_LENGTH + BAND_ID_OFFSET);
            }

            @Override
            public int size() {
                return buffer.length() / BAND_RECORD_LENGTH;
            }
        };
    }

    public BandRecord getBandRecord(int bandId) {
        // Returns null when the id is absent; otherwise the base is the record's byte start, for
        // example index 2 gives 56.
        int index = getBandIndex(bandId);
        return index >= 0 ? new BandRecord(index * BAND_RECORD_LENGTH) : null;
    }

    // binary search over records sorted by band id
    private int getBandIndex(int bandId) {
        int size = buffer.length() / BAND_RECORD_LENGTH;
        int low = 0;
        int high = size - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int midValue = buffer.getInt(mid*BAND_RECORD_LENGTH + BAND_ID_OFFSET);
            // Tracing ids 3, 7, 9 and a search for 9: mid 1 holds 7, so low becomes 2, then mid 2
            // matches and 2 is returned.
            int compare = midValue - bandId;
            if (compare < 0) {
                low = mid + 1;
            } else if (compare > 0) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -1;
    }

    /**
     * Accessor for one record, reading each field from the shared table buffer at base plus the
     * field offset on every call.
     */
    public final class BandRecord {
        private final int base;

        private BandRecord(int base) {
            this.base = base;
        }

        public int getBandId() {
            return buffer.getInt(base + BAND_ID_OFFSET);
        }

        public int getStartOffset() {
            return buffer.getInt(base + BAND_UNIT_INDEX_START_OFFSET);
        }

        public int getEndOffset() {
            return buffer.getInt(base + BAND_UNIT_INDEX_END_OFFSET);
        }

        public long getStartMillis() {
            return buffer.getLong(base + START_MILLIS_OFFSET);
        }

        public long getEndMillis() {
            return buffer.getLong(base + END_MILLIS_OFFSET);
        }
    }
}
