package com.melritix.epic.impl.v4;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.epic.InvalidDataException;
import com.melritix.epic.impl.datahandler.DataManager;

import java.nio.BufferUnderflowException;

/**
 * Interprets the unit index header data structure.
 * <pre>
 *   +-------------+------+--------------------------------------------------+
 *   | Name        | Type | Description                                      |
 *   +-------------+------+--------------------------------------------------+
 *   | MAGIC       |  i32 | Magic number. 0x47730CA0.                        |
 *   | VERSION     |  i32 | Data file version: 4.                            |
 *   | DATA MAGIC  |  i32 | Magic number for the data format.                |
 *   | INDEX LEN   |  i32 | Length in bytes of the index data.               |
 *   | DATA HAN ID |  i32 | The data handler id.                             |
 *   | COMPRESS    |  i32 | The compression type id.                         |
 *   | OPTIONS     |  i32 | The unit options.                                |
 *   | START SEG   |  i64 | The start segment id.                            |
 *   | END SEG     |  i64 | The end segment id.                              |
 *   | START TIME  |  i64 | The start time of the unit.                      |
 *   | END TIME    |  i64 | The end time of the unit.                        |
 *   +-------------+------+--------------------------------------------------+
 * </pre>
 */
final class UnitIndexHeader {

    private final int unitIndexLength;
    private final int dataHandlerId;
    private final int compressionTypeId;
    private final UnitOptions unitOptions;
    private final long startSegmentId;
    private final long endSegmentId;
    private final long startTimeMillis;
    private final long endTimeMillis;

    /**
     * The header is 60 bytes: seven ints take offsets 0 to 27, and four longs sit at 28, 36, 44
     * and 52, with the last ending at 60.
     */
    private UnitIndexHeader(DataManager<?, ?, ?, ?> dataManager, ByteBuffer buffer) throws InvalidDataException {
        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager is null");
        }
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }

        try {
            // The checks run in order (magic, version, data magic), and the first mismatch decides
            // the error message.
            int magicNumber = buffer.getInt(0);
            if (magicNumber != 1198722208) {
                throw new InvalidDataException("not an index file");
            }
            int fileVersion = buffer.getInt(4);
            if (fileVersion != 4) {
                throw new InvalidDataException("unsupported file format version: " + fileVersion);
            }
            int dataMagicNumber = buffer.getInt(8);
            // The index must have been written for the same data format the data manager handles.
            if (dataMagicNumber != dataManager.getDataMagicNumber()) {
                throw new InvalidDataException(String.format("invalid data magic number: %08x", dataMagicNumber));
            }
            this.unitIndexLength = buffer.getInt(12);
            this.dataHandlerId = buffer.getInt(16);
            this.compressionTypeId = buffer.getInt(20);
            this.unitOptions = EpicStoreUtils.decodeUnitOptions(buffer.getInt(24));
            this.startSegmentId = buffer.getLong(28);
            this.endSegmentId = buffer.getLong(36);
            this.startTimeMillis = buffer.getLong(44);
            this.endTimeMillis = buffer.getLong(52);
        }
        catch (BufferUnderflowException bue) {
            throw new InvalidDataException("", bue);
        }
    }

    /**
     * The constructor is private, so every instance has been parsed and then passed validate().
     */
    public static UnitIndexHeader interpret(DataManager<?, ?, ?, ?> dataManager, ByteBuffer buffer) throws InvalidDataException {
        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager is null");
        }
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        UnitIndexHeader unitIndexHeader = new UnitIndexHeader(dataManager, buffer);
        unitIndexHeader.validate();
        return unitIndexHeader;
    }

    private void validate() throws InvalidDataException {
        // Equal start and end are accepted for both segment ids and times. Only inverted ranges
        // are rejected, matching SubUnitIndex's own check.
        if (this.startSegmentId > this.endSegmentId) {
            throw new InvalidDataException("start segment id is greater than than end segment id");
        }
        if (this.startTimeMillis > this.endTimeMillis) {
            throw new InvalidDataException("start time is greater than end time");
        }
    }

    public int getUnitIndexLength() {
        return this.unitIndexLength;
    }

    public int getDataHandlerId() {
        return this.dataHandlerId;
    }

    public int getCompressionTypeId() {
        return this.compressionTypeId;
    }

    public UnitOptions getUnitOptions() {
        return this.unitOptions;
    }

    public long getStartSegmentId() {
        return this.startSegmentId;
    }

    public long getEndSegmentId() {
        return this.endSegmentId;
    }

    public long getStartTimeMillis() {
        return this.startTimeMillis;
    }

    public long getEndTimeMillis() {
        return this.endTimeMillis;
    }

}
