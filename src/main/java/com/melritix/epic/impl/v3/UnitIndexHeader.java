/*
 * Parses and checks the fixed header at the start of a unit index file. interpret first runs the
 * parsing constructor, which reads each field at an absolute offset from zero in a fixed order.
 * The constructor rejects a wrong file magic number, a file version other than 3, or a data magic
 * number that differs from the data manager's. interpret then runs validate, which requires
 * ordered segment ids and times. The resulting object is immutable and only exposes the decoded
 * fields.
 */
package com.melritix.epic.impl.v3;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.epic.InvalidDataException;
import com.melritix.epic.impl.datahandler.DataManager;

import java.nio.BufferUnderflowException;

final class UnitIndexHeader {
    // magic number of unit index file
    private static final int UNIT_INDEX_MAGIC_NUMBER = 0x47730CA0;

    private final int unitIndexLength;
    private final int dataHandlerId;
    private final int compressionTypeId;
    private final UnitOptions unitOptions;
    private final long startSegmentId;
    private final long endSegmentId;
    private final long startTimeMillis;
    private final long endTimeMillis;

    /**
     * The offsets are fixed: the three checked ints sit at 0, 4 and 8, then come unit index length
     * at 12, data handler id at 16, compression type at 20 and option flags at 24. The start and
     * end segment ids sit at 28 and 36, and the start and end times at 44 and 52, so the header
     * spans 60 bytes.
     */
    private UnitIndexHeader(DataManager<?, ?, ?, ?> dataManager, ByteBuffer buffer) throws InvalidDataException {
        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager is null");
        }
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }

        // A buffer too short for any of these reads raises BufferUnderflowException, which is
        // reported as InvalidDataException, so callers handle short files like other bad data.
        try {
            int ofs = 0;

            // magic number
            {
                int magicNumber = buffer.getInt(ofs);
                if (magicNumber != UNIT_INDEX_MAGIC_NUMBER) {
                    throw new InvalidDataException("not an index file");
                }
                ofs += Integer.BYTES;
            }
            // file version
            {
                int fileVersion = buffer.getInt(ofs);
                // Only the version 3 layout below is understood; any other version stops parsing
                // before the later fields are read.
                if (fileVersion != 3) {
                    throw new InvalidDataException("unsupported file format version: " + fileVersion);
                }
                ofs += Integer.BYTES;
            }
            // data magic number
            {
                int dataMagicNumber = buffer.getInt(ofs);
                if (dataMagicNumber != dataManager.getDataMagicNumber()) {
                    throw new InvalidDataException(String.format("invalid data magic number: %08x", dataMagicNumber));
                }
                ofs += Integer.BYTES;
            }
            // unit index length
            unitIndexLength = buffer.getInt(ofs); ofs += Integer.BYTES;
            dataHandlerId = buffer.getInt(ofs); ofs += Integer.BYTES;
            compressionTypeId = buffer.getInt(ofs); ofs += Integer.BYTES;
            // unit info
            int unitOptionsFlags = buffer.getInt(ofs); ofs += Integer.BYTES;
            // The raw flags are decoded once here into a UnitOptions object.
            unitOptions = EpicStoreUtils.decodeUnitOptions(unitOptionsFlags);
            // startSegmetId
            startSegmentId = buffer.getLong(ofs); ofs += Long.BYTES;
            // endSegmentId
            endSegmentId = buffer.getLong(ofs); ofs += Long.BYTES;
            // startTimeMillis
            startTimeMillis = buffer.getLong(ofs); ofs += Long.BYTES;
            // endTimeMillis
            endTimeMillis = buffer.getLong(ofs);
        } catch (BufferUnderflowException bue) {
            throw new InvalidDataException("", bue);
        }
    }

    /**
     * Reports the unit index header by interpreting the bytes in the buffer.
     *
     * <p> On entry, the buffer is expected to be at offset 0 of the index file.
     *
     * @param dataManager   data manager
     * @param buffer        byte buffer which contains the unit index file
     * @return Index header; not null
     * @throws InvalidDataException if the header is malformed or inconsistent
     */
    public static UnitIndexHeader interpret(DataManager<?, ?, ?, ?> dataManager, ByteBuffer buffer) throws InvalidDataException {
        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager is null");
        }
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }

        UnitIndexHeader unitIndexHeader = new UnitIndexHeader(dataManager, buffer);
        // Construction checks the magic numbers and version, and validate then checks ordering, so
        // a header is returned only if both pass.
        unitIndexHeader.validate();
        return unitIndexHeader;
    }

    private void validate() throws InvalidDataException {
        // Equal start and end values pass, so a unit may cover a single segment id or a single
        // instant.
        if (startSegmentId > endSegmentId) {
            throw new InvalidDataException("start segment id is greater than than end segment id");
        }
        if (startTimeMillis > endTimeMillis) {
            throw new InvalidDataException("start time is greater than end time");
        }
    }

    public int getUnitIndexLength() {
        return unitIndexLength;
    }

    public int getDataHandlerId() {
        return dataHandlerId;
    }

    public int getCompressionTypeId() {
        return compressionTypeId;
    }

    public UnitOptions getUnitOptions() {
        return unitOptions;
    }

    public long getStartSegmentId() {
        return startSegmentId;
    }

    public long getEndSegmentId() {
        return endSegmentId;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public long getEndTimeMillis() {
        return endTimeMillis;
    }
}
