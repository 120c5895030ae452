/*
 * Writes one numbered data file of segments, plus a companion index file, and exposes the open
 * file as a queryable unit. The constructor opens both writers and writes a checksummed file
 * header. writeSegment appends a checksummed segment header, a checksummed index and the data for
 * each non-empty segment, then records band index entries in the IndexFileWriter and advances the
 * end segment id, end time and band set. getUnits builds a unit view from a snapshot of that
 * state, memoized until the next segment is written. close closes the data writer first and then
 * writes the index file.
 */
package com.melritix.epic.impl.v3;

import com.melritix.commons.collection.ConcurrentHashSet;
import com.melritix.commons.concurrent.MemoizingSupplier;
import com.melritix.epic.EpicQueryTracer;
import com.melritix.epic.InvalidDataException;
import com.melritix.epic.impl.common.FileWriter;
import com.melritix.epic.impl.datahandler.DataHandler;
import com.melritix.epic.impl.datahandler.DataManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@NotThreadSafe
final class DataFileWriter<N, B, V, M> implements AutoCloseable {

    private static final Logger LOGGER = LogManager.getLogger();

    // segmentId, length, indexLength, dataLength and checksum
    public static final int DATA_SEGMENT_HEADER_SIZE = 36;

    /**
     * Fixed settings passed to the FileWriter builder; the buffer is 16 MiB.
     */
    private static final boolean ENABLE_BUFFERING = true;
    private static final boolean ENABLE_SYNC = true;
    private static final boolean ENABLE_THREADED_WRITE = false;
    private static final int BUFFER_SIZE_BYTES = 16 * 1024 * 1024;

    private final File dbDir;
    private final DataManager<N, B, V, M> dataManager;
    private final DataHandler<N, B, V, M> dataHandler;
    private final int compressionTypeId;
    private final UnitOptions unitOptions;

    private final int fileId;
    private final File dataFile;
    private final File indexFile;
    private final FileWriter dataWriter;
    private final IndexFileWriter<N, B, M> indexFileWriter;
    /**
     * Holds every band identity seen in a written segment, and is read by hasBand and by each unit
     * snapshot.
     */
    private final Set<BandIdentity<B>> bands = new ConcurrentHashSet<>(16, 0.75f, 1);

    /**
     * Volatile so that a supplier replaced by writeSegment is visible to threads calling getUnits.
     */
    private volatile Supplier<Collection<Unit<N, B, V, M>>> cachedUnits = createCachedUnitsFactory();

    private final long startSegmentId;
    private long endSegmentId;
    private final long startTimeMillis;
    private long endTimeMillis;

    public DataFileWriter(DataManager<N, B, V, M> dataManager,
                          DataHandler<N, B, V, M> dataHandler,
                          File dbDir,
                          int fileId,
                          long startSegmentId,
                          long startTimeMillis,
                          int compressionTypeId,
                          UnitOptions unitOptions)
            throws IOException {

        if (dataManager == null) throw new IllegalArgumentException("dataManager is null");
        if (dataHandler == null) throw new IllegalArgumentException("dataHandler is null");
        if (dbDir == null) throw new IllegalArgumentException("dbDir is null");
        if (unitOptions == null) throw new IllegalArgumentException("unitOptions is null");

        this.dataManager = dataManager;
        this.dataHandler = dataHandler;
        this.dbDir = dbDir;
        this.fileId = fileId;
        // The end values start equal to the start values, so the first segment needs an id of at
        // least startSegmentId and a start time no earlier than startTimeMillis - 1.
        this.startSegmentId = this.endSegmentId = startSegmentId;
        this.startTimeMillis = this.endTimeMillis = startTimeMillis;
        this.compressionTypeId = compressionTypeId;
        this.unitOptions = unitOptions;

        dataFile = EpicStoreUtils.getDataFile(dbDir, fileId);
        indexFile = EpicStoreUtils.getIndexFile(dbDir, fileId);

        indexFileWriter = new IndexFileWriter<>(
            indexFile,
            dataManager.getDataMagicNumber(),
            dataHandler,
            compressionTypeId,
            unitOptions);

        dataWriter = new FileWriter.Builder(dataFile)
            .setChecksumFactory(EpicStoreUtils.getChecksumFactory())
            .setEnableWriteCount(true)
            .setEnableBuffering(ENABLE_BUFFERING)
            .setEnableThreadedWrite(ENABLE_THREADED_WRITE)
            .setBufferSizeBytes(BUFFER_SIZE_BYTES)
            .setSyncOnClose(ENABLE_SYNC)
            .build();

        // File header
        dataWriter.startChecksum();
        dataWriter.writeInt(1136146375); // magic number
        dataWriter.writeInt(3); // format version
        dataWriter.writeInt(dataManager.getDataMagicNumber());
        dataWriter.writeInt(dataHandler.getDataHandlerId());
        dataWriter.writeInt(compressionTypeId);
        dataWriter.writeInt(EpicStoreUtils.encodeUnitOptions(unitOptions));
        // Closes the checksum opened above, which covers the six header ints (24 bytes).
        dataWriter.writeChecksum();
    }

    public File getDataFile() {
        return dataFile;
    }

    public File getIndexFile() {
        return indexFile;
    }

    public int getIndexFileId() {
        return fileId;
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

    public void writeSegment(SegmentWriter<B> segmentWriter) throws InvalidDataException, IOException {

        if (segmentWriter == null) throw new IllegalArgumentException("segmentWriter is null");

        // Validate segment id and time order
        long segmentId = segmentWriter.getSegmentId();
        // After a write endSegmentId is the last id plus one, so written ids must strictly
        // increase; for example, after segment 7, id 7 is rejected and id 8 is accepted.
        if (segmentId < endSegmentId) {
            throw new IllegalArgumentException(
                String.format("out of order segment id: %s < %s", segmentId, endSegmentId));
        }
        // Allows one millisecond of overlap: if the previous segment ended at 1000, a start of 999
        // passes but 998 throws.
        if (segmentWriter.getStartTimeMillis() + 1 < endTimeMillis) {
            throw new IllegalArgumentException(
                String.format("out of order segment time: %s + 1 < %s", segmentWriter.getStartTimeMillis(), endTimeMillis));
        }

        // Returning here leaves the end id, end time and bands unchanged, so a later segment may
        // still use the same id.
        if (segmentWriter.isEmpty()) {
            return; // nothing to write
        }

        // NB: Once you start writing to dataWriter, you must finish writing the segment!
        // Otherwise, the file will be left in an odd state.
        // Also, only attempt to mutate objects after successfully writing the data, to ensure consistent state.

        long segmentStartOffset = dataWriter.getBytesWritten();

        // Sizes
        int indexSize = segmentWriter.getProcessedIndexSize();
        int dataSize = segmentWriter.getProcessedDataSize();
        // Example: indexSize 100 and dataSize 400 give segmentSize 536; at segmentStartOffset
        // 1000, dataStartOffset is 1000 + 36 + 100 = 1136.
        int segmentSize = DATA_SEGMENT_HEADER_SIZE + indexSize + dataSize;
        long dataStartOffset = segmentStartOffset + DATA_SEGMENT_HEADER_SIZE + indexSize;

        // Segment header
        dataWriter.startChecksum();
        dataWriter.writeLong(segmentId);
        // This length counts the header itself as well as the index and data.
        dataWriter.writeInt(segmentSize);
        dataWriter.writeInt(indexSize);
        dataWriter.writeInt(dataSize);
        dataWriter.writeChecksum();

        // Segment index
        dataWriter.startChecksum();
        // The index writer receives the absolute file offset where the data section will begin,
        // computed before any data is written.
        segmentWriter.writeSegmentIndex(dataWriter, dataStartOffset);
        dataWriter.writeChecksum();

        // Segment data
        segmentWriter.writeSegmentData(dataWriter);

        // Verify segment length
        if (segmentStartOffset + segmentSize != dataWriter.getPosition()) {
            throw new RuntimeException(String.format(
                "unexpected segment length (%,d + %,d != %,d)", segmentStartOffset, segmentSize, dataWriter.getPosition()));
        }

        // Flushing happens before the segment is registered in the index writer or reflected in
        // unit state.
        dataWriter.flush();

        // Write band indexes
        for (SegmentWriter.BandSegmentInfo<B> bsi : segmentWriter.getBandSegments()) {
            // One index entry per band segment, keyed by this segment's id.
            indexFileWriter.addBandSegment(bsi.getBandIdentity(), bsi.getBandSymbol(), segmentId, bsi.getBandSegmentIndexData());
        }

        // Mutate
        endSegmentId = segmentId + 1;
        endTimeMillis = segmentWriter.getEndTimeMillis();
        bands.addAll(segmentWriter.getBands());
        // A fresh memoizing supplier drops the unit cached for the previous state, so the next
        // getUnits call rebuilds it.
        cachedUnits = createCachedUnitsFactory();
    }

    // Get size in bytes
    public long getLength() {
        // This count includes the file header and all segment bytes written so far.
        return dataWriter.getBytesWritten();
    }

    public boolean hasBand(BandIdentity<B> band) {
        if (band == null) throw new IllegalArgumentException("band is null");
        return bands.contains(band);
    }

    /*
     * Caches Unit within Supplier, to avoid rebuilding it until the next segment is written.
     */
    private Supplier<Collection<Unit<N, B, V, M>>> createCachedUnitsFactory() {
        // The first get() builds the unit; any exception is logged and yields an empty collection
        // instead of propagating.
        return new MemoizingSupplier<>(() -> {
            try {
                return Arrays.asList(readUnit());
            } catch (Exception e) {
                LOGGER.error("failed to parse in-memory unit index; ignoring", e);
                return Collections.emptyList();
            }
        });
    }

    public Collection<Unit<N, B, V, M>> getUnits() {
        // Repeated calls between segment writes reuse the current supplier.
        return cachedUnits.get();
    }

    private Unit<N, B, V, M> readUnit() throws InvalidDataException {
        return new UnitImpl<>(dataManager, readUnitIndex(), dbDir);
    }

    private UnitIndex<N, B, M> readUnitIndex() throws InvalidDataException {
        // Copies the end time and bands now, so a returned index keeps the state from when it was
        // built even after later writes change these fields.
        long endTimeMillis = this.endTimeMillis;
        List<BandIdentity<B>> bands = new ArrayList<>(this.bands);
        return new UnitIndex<N, B, M>() {
            @Override
            public File getDataFile() {
                return DataFileWriter.this.dataFile;
            }

            @Override
            public int getDataHandlerId() {
                return DataFileWriter.this.dataHandler.getDataHandlerId();
            }

            @Override
            public int getCompressionTypeId() {
                return DataFileWriter.this.compressionTypeId;
            }

            @Override
            public UnitOptions getUnitOptions() {
                return DataFileWriter.this.unitOptions;
            }

            @Override
            public long getStartTimeMillis() {
                return DataFileWriter.this.startTimeMillis;
            }

            @Override
            public long getEndTimeMillis() {
                return endTimeMillis;
            }


            @Override
            public List<BandIdentity<B>> getBandIdentities() {
                return bands;
            }

            @Override
            public BandUnitIndex<N, B, M> getBandUnitIndex(BandIdentity<B> bandIdentity, EpicQueryTracer queryTracer) {
                // The tracer is not used, and this reads the index writer's current state rather
                // than the snapshot taken above.
                return indexFileWriter.getBandUnitIndex(bandIdentity);
            }
        };
    }

    @Override
    public void close() throws IOException {
        // The index file is written only after the data writer closes, syncing on close; if that
        // close throws, the index file is not written.
        dataWriter.close();
        indexFileWriter.write();
    }
}
